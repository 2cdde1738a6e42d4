package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.jface.action.Action;

/**
 * Terminates processes and removes them from the Profile view.
 */
public final class TerminateAndRemoveAction extends Action {

	/**
	 * Constructor.
	 */
	public TerminateAndRemoveAction(final ProcessView view) {
		super();
		setText(ActionMessages.TerminateAndRemoveAction_0);
		setToolTipText(ActionMessages.TerminateAndRemoveAction_3);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_ELCL_TERMINATE_AND_REMOVE"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_TERMINATE_AND_REMOVE"));
	}

	/**
	 * Performs termination and removal of the targets.
	 */
	public void run() {
		// The view does both termination and removal, so the order of those steps is set there.
		ProcessView.resumeTargets();
	}
}
