/*
 * Closes the registration information dialog when the button this listens to is selected.
 */
package com.zalnoren.profiler.launcher.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Closes the registration information dialog.
 */
class CloseButtonListener extends SelectionAdapter {
	private final RegistrationInfoDialog dialog;

	CloseButtonListener(RegistrationInfoDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Any selection closes the dialog; the event's contents are not read.
	 */
	public void widgetSelected(SelectionEvent e) {
		dialog.close();
	}
}
