package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Shows the export or import error in a dialog and has to run on the UI thread; the text is the
 * shared export error prefix followed by the first array entry.
 */
class ExportErrorRunnable implements Runnable {
    /**
     * The parent job
     */
    final ExportJob job;
    /**
     * The error message
     */
    private final String[] messages;
    /**
     * 
     * @param job the parent job
     * @param errorMsg the error messages to show
     */
    ExportErrorRunnable(final ExportJob job, final String[] errorMsg) {
        this.job = job;
        this.messages = errorMsg;
    }
    /**
     * 
     * {@inheritDoc}
     */
    public void run() {
        // Only messages[0] is read; the array has to hold at least one element, and a null entry
        // shows as "null" after the prefix.
        MessageDialog
                .openError(ProfilerUIPlugin.getActiveShell(),
                        NLSMessages.messageTitle,
                        NLSMessages.exportError
                        + this.messages[0]);
    }
}
