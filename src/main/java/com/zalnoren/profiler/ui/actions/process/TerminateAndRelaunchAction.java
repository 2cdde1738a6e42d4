/*
 * Action labelled as terminate-and-relaunch that hands each launch selected in ProcessView to
 * ProcessView.scheduleTerminate; the constructor only sets the label, tooltip and icons.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.List;

import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.jface.action.Action;

/**
 * Terminates running profile sessions before re-launching them.
 */
public final class TerminateAndRelaunchAction extends Action {

	/**
	 * Constructor.
	 */
	public TerminateAndRelaunchAction(final ProcessView view) {
		super();
		setText(ActionMessages.TerminateAndRelaunchAction_3);
		setToolTipText(ActionMessages.TerminateAndRelaunchAction_4);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_ELCL_TERMINATE_AND_RELAUNCH"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_ELCL_TERMINATE_AND_RELAUNCH"));
	}

	/**
	 * Performs termination and re-launching of the selected processes.
	 */
	public void run() {
		List/* ITerminate */launches = ProcessView.getSelectedLaunches();
		for (int i = 0; i < launches.size(); i++) {
			// The two boolean arguments are always true then false, so every selected launch is
			// scheduled the same way; their meaning is fixed by scheduleTerminate itself.
			ProcessView.scheduleTerminate((ITerminate) launches.get(i), true, false);
		}
	}
}
