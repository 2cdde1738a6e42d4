package com.zalnoren.profiler.ui.actions.treetable;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Refreshes tree action enabled state with respect to items and focus changes of the TreeView.
 */
class EnabledRefreshListener implements Listener {

	final FindBaseAction action;

	/**
	 * Constructs a listener that recalculates the enabled state of the given
	 * tree action on each event.
	 * @param treeAction the action to refresh.
	 */
	EnabledRefreshListener(FindBaseAction treeAction) {
		action = treeAction;
	}

	/**
	 * Handles a GUI event by recalculating and setting the enabled state of the
	 * referenced action.
	 */
	public void handleEvent(Event event) {
		// The computed value is pushed back through setEnabled so menu and toolbar items are
		// refreshed on every event.
		boolean isEnabled = action.isEnabled();
		action.setEnabled(isEnabled);
	}
}
