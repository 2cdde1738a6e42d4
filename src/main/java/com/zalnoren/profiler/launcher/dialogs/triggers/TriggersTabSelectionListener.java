/*
 * When its widget is selected, removes the tab's selected entries through
 * TriggersTab.removeSelectedOf.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TriggersTabSelectionListener extends SelectionAdapter {
	final TriggersTab tab;

	TriggersTabSelectionListener(final TriggersTab tab) {
		this.tab = tab;
	}

	public void widgetSelected(final SelectionEvent e) {
		TriggersTab.removeSelectedOf(tab);
	}
}
