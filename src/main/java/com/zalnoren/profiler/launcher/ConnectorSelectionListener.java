/*
 * Forwards each selection in the connector combo to RemoteConnectionTab, which then rebuilds its
 * argument editors for the newly chosen connector.
 */
package com.zalnoren.profiler.launcher;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectorSelectionListener extends SelectionAdapter {
	private final RemoteConnectionTab tab;

	ConnectorSelectionListener(RemoteConnectionTab tab) {
		this.tab = tab;
	}

	public void widgetSelected(SelectionEvent e) {
		RemoteConnectionTab.connectorSelected(tab);
	}
}
