/*
 * Shows an import failure in an error dialog on the active shell; the job's file name is bound
 * into the localized import-error text and the error text is appended. ImportDataJob runs it
 * through runSync.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

class ImportErrorNotifier implements Runnable {
	final ImportDataJob job;
	private final String errorText;

	ImportErrorNotifier(ImportDataJob job, 
		String errorText) {

		this.job = job;
		this.errorText = errorText;
	}

	public void run() {
		MessageDialog
            .openError(
                ProfilerUIPlugin.getActiveShell(), 
                NLSMessages.messageTitle, 
                new StringBuffer(
                    NLS.bind(NLSMessages.importError, 
                        ImportDataJob.getFileName(job)))
                    .append(errorText).toString());
	}
}
