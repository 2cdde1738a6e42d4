/*
 * Mirrors each keystroke in a cell's text editor into the matching table cell and then asks the
 * owning table to schedule validation. Text equal to the localized "browse all methods" label is
 * stored as the wildcard "*" instead.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class CellTextListener implements ModifyListener {
	final TriggerTableBase owner;

	private final Text text;

	private final TableItem item;

	private final int column;

	private final TableEditor editor;

	CellTextListener(final TriggerTableBase owner_, final Text text_, final TableItem item_, final int column_,
			final TableEditor editor_) {
		owner = owner_;
		text = text_;
		item = item_;
		column = column_;
		editor = editor_;
	}

	public void modifyText(ModifyEvent e) {
		String value = text.getText();
		// The browse-all label is swapped for "*" in both the text field and the cell, so the
		// table and any later validation only ever see the wildcard. Calling setText here fires a
		// further modify event on the same listener.
		if (value.equals(NLSMessages.triggersTabBrowseAllMethods)) {
			value = "*"; //$NON-NLS-1$
			text.setText(value);
		}
		item.setText(column, value);
		/*
		 * Schedule an updating of the edited cell after a small delay.
		 */
		owner.scheduleValidation(editor);
	}
}
