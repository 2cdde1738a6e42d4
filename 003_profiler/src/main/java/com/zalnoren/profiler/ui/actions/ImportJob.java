/*
 * Runs an import as a background job. run asks the handler to import data into the given options,
 * using the job's progress monitor, and treats a non-null returned string as an error message. On
 * error it passes an ImportErrorRunnable to ProfilerUIPlugin.runSync to show an error dialog and
 * returns a cancel status; otherwise it returns OK.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.ui.ExportTarget;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class ImportJob extends Job {
    /**
     * The options
     */
    private final PrintOptions profile;

    /**
     * The handler
     */
    private final ExportTarget handler;

    /**
     * Create job
     *
     * @param profile
     *            the options
     * @param handler
     *            the handler
     */
    public ImportJob(final PrintOptions profile,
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
        // the error during the operation
        final String[] errorMsg = {
                this.handler.importData(this.profile, monitor)
        };
        // A null result means success; any other value, even an empty string, is taken as the
        // error text.
        if (errorMsg[0] != null) {
            ProfilerUIPlugin.runSync(new ImportErrorRunnable(this, errorMsg));
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }
}
