package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.ui.ExportTarget;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the export handler off the UI thread; a non-null result from exportData is an error
 * message, and null means success.
 */
public final class ExportJob extends Job {
    /**
     * The export options
     */
    private final PrintOptions profile;

    /**
     * The export handler
     */
    private final ExportTarget handler;

    /**
     * Create job for exporting
     *
     * @param profile
     *            the export options
     * @param handler
     *            the export handler
     */
    public ExportJob(final PrintOptions profile,
            final ExportTarget handler) {
        // job title
        super(NLSMessages.messageTitle);
        this.profile = profile;
        this.handler = handler;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public IStatus run(final IProgressMonitor monitor) {
        // the error during export
        final String[] errorMsg = {
            this.handler.exportData(this.profile, monitor)
        };
        if (errorMsg[0] != null) {
            // The dialog has to open on the UI thread, so the error is handed to a runnable there
            // and the job ends with CANCEL_STATUS instead of an error status.
            ProfilerUIPlugin.runSync(new ExportErrorRunnable(this, errorMsg));
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }
}
