/*
 * Shows an export failure in an error dialog on the active shell, whose text is the localized
 * export-error prefix followed directly by errors[0]; ExportDataJob runs it through runSync.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class ExportErrorNotifier implements Runnable {
	final ExportDataJob job;
	private final String[] errors;

	ExportErrorNotifier(final ExportDataJob job, 
	    final String[] errors) {
	    
		this.job = job;
		this.errors = errors;
	}

	public void run() {
		MessageDialog.openError(
            ProfilerUIPlugin.getActiveShell(), 
            NLSMessages.messageTitle, 
            new StringBuffer().append(
                NLSMessages.exportError).append(
                    errors[0]).toString());
	}
}
