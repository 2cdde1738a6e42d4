/*
 * Forwards a click on the duplicate button to its tab, which copies the first selected trigger row
 * into a new selected row.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DuplicateButtonListener extends SelectionAdapter {

	final TriggersTab tab;

	DuplicateButtonListener(TriggersTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		TriggersTab.duplicateTriggerOf(tab);
	}
}
