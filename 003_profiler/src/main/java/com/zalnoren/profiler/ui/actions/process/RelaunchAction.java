package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.actions.RelaunchActionDelegate;
import org.eclipse.jface.action.Action;

/**
 * Relaunches the launches currently selected in {@link ProcessView}
 * 
 */
@SuppressWarnings("restriction")
public final class RelaunchAction extends Action {

    /**
     * Creates the relaunch action with text and images
     * 
     * @param viewer
     *            the process view (not used)
     */
    public RelaunchAction(final ProcessView viewer) {
        // The view parameter is not stored; the selection is read from ProcessView statically when
        // the action runs.
        setText(NLSMessages.relaunchActionLabel);
        setToolTipText(NLSMessages.relaunchActionLabel);
        setImageDescriptor(UIImage.getImageDescriptor(
                "icons/etool16/runlast_co.gif")); //$NON-NLS-1$
        setDisabledImageDescriptor(UIImage.getImageDescriptor(
                "icons/dtool16/runlast_co.gif"));  //$NON-NLS-1$
    }

    /**
     * Runs the relaunch action
     */
    @Override
    public void run() {
        // Get selected launches
        final ILaunch[] launches = ProcessView.getSelectedLaunches();

        // Relaunch all selected launches
        for (int i = 0; i < launches.length; i++) {
            // Each selected launch is relaunched with its own configuration and mode; null entries
            // in the array are skipped.
            final ILaunch launch = launches[i];
            
            // Skip empty entries
            if (launch != null) {
                // Relaunch the configuration in its launch mode
                RelaunchActionDelegate.relaunch(launch.getLaunchConfiguration(), launch.getLaunchMode());
            }
        }
    }
}
