/*
 * Action that relaunches every launch selected in ProcessView, reusing each launch's own
 * configuration and mode through the debug UI's relaunch helper; the constructor only sets the
 * label and icons from plugin resources.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.actions.RelaunchActionDelegate;
import org.eclipse.jface.action.Action;

/**
 * Performs launch configuration re-launch.
 */
public final class RelaunchAction extends Action {

	/**
	 * Constructor.
	 */
	public RelaunchAction(final ProcessView view) {
		super();
		setText(NLSMessages.relaunchActionLabel);
		setToolTipText(NLSMessages.relaunchActionLabel);
		setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/runlast_co.gif"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/runlast_co.gif"));
	}

	/**
	 * Performs launch re-launching.
	 */
	public void run() {
		final ILaunch[] selectedLaunch = ProcessView.getSelectedLaunchArray();
		for (int i = 0; i < selectedLaunch.length; i++) {
			ILaunch launch = selectedLaunch[i];
			// Null entries in the selection array are skipped, an empty selection relaunches
			// nothing, and launches are relaunched in array order.
			if (launch != null) {
				RelaunchActionDelegate.relaunch(launch.getLaunchConfiguration(), launch
					.getLaunchMode());
			}
		}
	}

}
