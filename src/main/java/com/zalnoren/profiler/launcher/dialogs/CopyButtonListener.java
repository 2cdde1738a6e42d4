/*
 * Copies the text of the registration dialog's info widget to the system clipboard when its button
 * is selected, creating the clipboard on the parent's display.
 */
package com.zalnoren.profiler.launcher.dialogs;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Copies the registration information shown in the dialog to the clipboard.
 */
class CopyButtonListener extends SelectionAdapter {
	private final RegistrationInfoDialog dialog;
	private final Composite parent;

	CopyButtonListener(RegistrationInfoDialog dialog, Composite parent) {
		this.dialog = dialog;
		this.parent = parent;
	}

	public void widgetSelected(SelectionEvent e) {
		String text = RegistrationInfoDialog.getInfoText(dialog).getText();
		Clipboard clipboard = new Clipboard(parent.getDisplay());
		try {
			// The text goes out as plain text only; the data and transfer arrays are matched by
			// position, so they must stay the same length.
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			// The clipboard holds native resources, so it is disposed even if setContents throws.
			clipboard.dispose();
		}
	}
}
