/*
 * Action that terminates the launches selected in ProcessView by passing each one to
 * ProcessView.terminateTarget; the constructor only sets the console's terminate label, tooltip
 * and icons.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.List;

import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.debug.internal.ui.views.console.ConsoleMessages;
import org.eclipse.jface.action.Action;

/**
 * Terminates running process.
 */
public final class TerminateAction extends Action {

	/**
	 * Constructor.
	 */
	public TerminateAction(final ProcessView view) {
		super();
		setText(ConsoleMessages.ConsoleTerminateAction_0);
		setToolTipText(ConsoleMessages.ConsoleTerminateAction_1);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_LCL_TERMINATE"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_TERMINATE"));
	}

	/**
	 * Performs termination of the selected process.
	 */
	public void run() {
		// Each list element is cast to ITerminate and handled in list order; an empty selection
		// does nothing.
		List/* ITerminate */launches = ProcessView.getSelectedLaunches();
		for (int i = 0; i < launches.size(); i++) {
			ProcessView.terminateTarget((ITerminate) launches.get(i));
		}
	}
}
