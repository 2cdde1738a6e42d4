/*
 * Forwards each selection of the allow-terminate check box to RemoteConnectionTab, which then
 * refreshes the launch configuration dialog.
 */
package com.zalnoren.profiler.launcher;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AllowTerminateListener extends SelectionAdapter {
	private final RemoteConnectionTab tab;

	AllowTerminateListener(RemoteConnectionTab tab) {
		this.tab = tab;
	}

	public void widgetSelected(SelectionEvent e) {
		RemoteConnectionTab.allowTerminateChanged(tab);
	}
}
