/*
 * Starts a launch configuration again in a given launch mode through the Debug UI;
 * TerminateLaunchJob hands it to ProfilerUIPlugin.runSync once the old launch has ended.
 */
package com.zalnoren.profiler.ui.views.process;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.DebugUITools;

/**
 * An UI action to re-launch a launch configuration.
 */
class RelaunchConfigRunnable implements Runnable {

    private final ILaunchConfiguration configuration;
    private final String mode;

    RelaunchConfigRunnable(final ILaunchConfiguration configuration, final String mode) {
        this.configuration = configuration;
        this.mode = mode;
    }
    @Override
    public void run() {
        DebugUITools.launch(configuration, mode);
    }
}
