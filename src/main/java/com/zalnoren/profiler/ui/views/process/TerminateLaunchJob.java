/*
 * Stops an element in the background, then the profiler target tied to its launch and, if that is
 * not enough, the launch itself. After stopping, one follow-up is taken. With waitForTermination
 * set, the job polls until the launch ends and starts its configuration again in the same mode.
 * Otherwise, with removeLaunch set, it removes the launch from the launch manager. Failures are
 * reported through ProfilerUtils.error, and a launch that never ends gives a cancel status.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.ProfilerTarget;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ITerminate;

/**
 * A job that terminates an element and its launch, then optionally re-launches or removes the launch.
 */
class TerminateLaunchJob extends Job {

    private final ITerminate terminatable;
    /**
     * If both flags are true, only the wait-and-relaunch path runs and the launch is never
     * removed.
     */
    private final boolean waitForTermination, removeLaunch;

    TerminateLaunchJob(final String name, final ITerminate terminatable, final boolean waitForTermination,
                       final boolean removeLaunch) {
        super(name);
        this.terminatable = terminatable;
        this.waitForTermination = waitForTermination;
        this.removeLaunch = removeLaunch;
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        monitor.beginTask("Terminate System Job", 1);
        try {
            // Always done first; if it throws DebugException, none of the steps below run.
            terminatable.terminate();

            // find the launch of the terminated element
            ILaunch launch = ProcessView.getLaunchFor(terminatable);
            // With no launch found, the job only terminated the element and reports OK.
            if (launch != null) {
                ProfilerTarget sourceProcess = ProcessView.findProfileTarget(launch);
                // Only a target that exists and can be terminated is stopped; the forced launch
                // termination below is limited to this case too.
                if (sourceProcess != null && sourceProcess.canTerminate()) {
                    sourceProcess.terminate();

                    // forcefully termination
                    if (!launch.isTerminated()) {
                        try {
                            // Gives the launch half a second to end on its own before it is
                            // terminated directly.
                            Thread.sleep(500);
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                        launch.terminate();
                    }
                }

                if (waitForTermination) {
                    boolean terminated = false;

                    // Bounds the polling loop to 100 checks with a 100 ms sleep after each failed
                    // one, so the wait gives up after about ten seconds.
                    final int maxDelay = 100; // 100 * 100 = 10000 ms = 10 sec
                    for (int delay = 0; delay < maxDelay; delay++) {
                        // launch is terminated
                        if (launch.isTerminated()) {
                            terminated = true;
                            break;
                        }
                        else {
                            try {
                                Thread.sleep(100);
                            } catch (final InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                    if (!terminated) {
                        ProfilerUtils.error("ProcessView.terminate", "Could not terminate launch", null);
                        monitor.done();
                        // A launch still running after the wait is not started again, and the job
                        // result is cancel instead of OK.
                        return Status.CANCEL_STATUS;
                    }

                    // preparing to re-launch the latest configuration
                    ILaunchConfiguration config = launch.getLaunchConfiguration();
                    // A launch without a configuration cannot be started again, so it is simply
                    // left ended.
                    if (config != null) {
                        // The new launch reuses the old launch's mode and is passed to
                        // ProfilerUIPlugin.runSync for the UI thread.
                        final String mode = launch.getLaunchMode();

                        // re-launch the latest configuration
                        ProfilerUIPlugin.runSync(new RelaunchConfigRunnable(config, mode));
                    }

                }
                else if (removeLaunch) {
                    ILaunchManager launchManager = ProfilerUIPlugin.getLaunchManager();
                    // If no launch manager is available, the launch stays registered.
                    if (launchManager != null) {
                        launchManager.removeLaunches(new ILaunch[]{launch});
                    }
                }

            }
        } catch (final DebugException e) {
            // canceled
            if (Status.CANCEL_STATUS.equals(e.getStatus())) {
                // A cancel status from the debug layer is returned as the job result without
                // logging.
                return Status.CANCEL_STATUS;
            }

            // Any other debug failure is logged, yet the job still ends with OK status.
            ProfilerUtils.error("ProcessView.terminate", "Exception occurred while attempting to terminate", e);
        }
        monitor.done();
        return Status.OK_STATUS;
    }
}
