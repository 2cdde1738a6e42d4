/*
 * Action labelled to terminate all profile sessions. The constructor sets text, tooltip and icons
 * from debug UI resources, and run ignores any selection and delegates to
 * ProcessView.suspendTargets, whose behaviour decides what happens to the targets.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.jface.action.Action;

/**
 * Terminates all profile sessions.
 */
public final class TerminateAllAction extends Action {

	/**
	 * Constructor.
	 */
	public TerminateAllAction(final ProcessView view) {
		super();
		setText(ActionMessages.TerminateAllAction_2);
		setToolTipText(ActionMessages.TerminateAllAction_3);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_ELCL_TERMINATE_ALL"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_TERMINATE_ALL"));
	}

	/**
	 * Performs termination of all targets.
	 */
	public void run() {
		ProcessView.suspendTargets();
	}
}
