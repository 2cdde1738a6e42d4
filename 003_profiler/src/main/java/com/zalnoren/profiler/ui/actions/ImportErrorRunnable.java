package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class ImportErrorRunnable implements Runnable {
    /**
     * The parent job
     */
    final ImportJob job;
    /**
     * The error message
     */
    private final String[] messages;
    /**
     * 
     * @param job the parent job
     * @param errorMsg the error messages to show
     */
    ImportErrorRunnable(final ImportJob job, final String[] errorMsg) {
        this.job = job;
        this.messages = errorMsg;
    }
    /**
     * 
     * {@inheritDoc}
     */
    public void run() {
        // The export error prefix is also used here for import failures.
        MessageDialog
                .openError(ProfilerUIPlugin.getActiveShell(),
                        NLSMessages.messageTitle,
                        NLSMessages.exportError
                        + this.messages[0]);
    }
}
