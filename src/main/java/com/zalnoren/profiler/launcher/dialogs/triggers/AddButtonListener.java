/*
 * Forwards a click on the add button to its tab, which appends a new default trigger row and
 * selects it.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddButtonListener extends SelectionAdapter {

	final TriggersTab tab;

	AddButtonListener(TriggersTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		TriggersTab.addTriggerOf(tab);
	}
}
