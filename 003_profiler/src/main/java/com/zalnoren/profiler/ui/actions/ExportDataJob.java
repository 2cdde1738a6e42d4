/*
 * Runs the text export of one ExportTarget as an Eclipse background job. exportText returns null
 * on success or an error message; a message is shown through ExportErrorNotifier on the UI thread
 * and the job ends cancelled.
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

public final class ExportDataJob extends Job {

    private final PrintOptions source;
    private final ExportTarget data;

    public ExportDataJob(PrintOptions source, ExportTarget data) {
        super(NLSMessages.messageTitle);
        
        this.source = source;
        this.data = data;
    }

    public IStatus run(IProgressMonitor monitor) {
        // The message goes into a one-element array, the form ExportErrorNotifier reads it from.
        final String[] errors = {data.exportText(source, monitor)};
        
        if (errors[0] != null) {
            ProfilerUIPlugin.runSync(
                new ExportErrorNotifier(this, errors));
            
            return Status.CANCEL_STATUS;
        }
        
        return Status.OK_STATUS;
    }

}
