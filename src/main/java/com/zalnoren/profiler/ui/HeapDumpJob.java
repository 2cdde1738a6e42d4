/*
 * Background job that tracks a heap dump in two polling phases, both running only while the target
 * reports it is dumping. The first phase polls every 100 ms until an exit code arrives. The second
 * polls while the data is read. setExitCode, called from another thread, ends the first phase and,
 * outside macOS, becomes the total work of the second; scheduleTick queues a WorkedTicker that
 * adds one unit. Cancelling clears the monitor, which isCancelled checks before progress is
 * reported.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Reports the progress of a heap dump request.
 */
final class HeapDumpJob extends Job {

    private final ProfilerTarget target;
    /**
     * Stays -1 until setExitCode runs; volatile so the polling loop sees a value written on
     * another thread.
     */
    private volatile int exitCode = -1;
    private IProgressMonitor monitor;

    HeapDumpJob(final ProfilerTarget target) {
        super(NLSMessages.messageTitle);
        this.target = target;
    }

    public IStatus run(final IProgressMonitor monitor) {
        this.monitor = monitor;
        monitor.beginTask(NLSMessages.heapDumpViewProgressMain, -1);
        monitor.subTask(NLSMessages.heapDumpViewProgressRequest);
        // Ends when a code arrives or when the target stops dumping; in the latter case exitCode
        // may still be -1.
        while (exitCode == -1 && waitWhileLoading()) {
            if (monitor.isCanceled()) {
                this.monitor = null;
                return Status.CANCEL_STATUS;
            }
        }
        
        if (!ProfilerUtils.isMacOs()) {
        	monitor.done();
            // Restarts the task with exitCode as its total, so a code of 500 is filled by 500
            // ticks; a code still at -1 keeps the total unknown.
            monitor.beginTask(NLSMessages.heapDumpViewProgressMain, exitCode);
        }

        monitor.subTask(NLSMessages.heapDumpViewProgressRead);
        while (waitWhileLoading()) {
            if (monitor.isCanceled()) {
                this.monitor = null;
                return Status.CANCEL_STATUS;
            }
        }
        monitor.done();
        return Status.OK_STATUS;
    }

    private boolean waitWhileLoading() {
        if (!target.isHeapDumping()) {
            return false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException x) {
        }
        return true;
    }

    /**
     * True when the monitor is gone or cancelled, that is, when no more progress should be
     * reported.
     */
    boolean isCancelled() {
        return monitor == null || monitor.isCanceled();
    }

    void setExitCode(final int code) {
        exitCode = code;
    }

    void scheduleTick() {
        ProfilerUIPlugin.runAsync(new WorkedTicker(this));
    }
    
	static IProgressMonitor monitorOf(HeapDumpJob job) {
		return job.monitor;
	}
}
