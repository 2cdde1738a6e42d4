/*
 * Action labelled to remove all terminated targets. The constructor sets text, tooltip and icons,
 * and run delegates the work to ProcessView.refreshTargets, so what is removed from the view is
 * decided there.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import org.eclipse.debug.internal.ui.views.console.ConsoleMessages;
import org.eclipse.jface.action.Action;

public final class RemoveTerminatedAction extends Action {

	/**
	 * Constructor.
	 */
	public RemoveTerminatedAction(final ProcessView view) {
		super();
		setText(ConsoleMessages.ConsoleRemoveAllTerminatedAction_0);
		setToolTipText(ConsoleMessages.ConsoleRemoveAllTerminatedAction_1);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_LCL_REMOVE_ALL"));
		setDisabledImageDescriptor(UIImage
			.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_REMOVE_ALL"));
	}

	/**
	 * Performs removing of all terminated targets.
	 */
	public void run() {
		ProcessView.refreshTargets();
	}
}
