package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class ProcessExportErrorReporter implements Runnable {

	private final String[] messages;
	final ProcessExportJob job;
	
	ProcessExportErrorReporter(final ProcessExportJob job, final String[] messages) {
		this.job = job;
		this.messages = messages;
	}
	
	/**
	 * Runs on the UI thread via runSync. Only the first array element is read, and it is appended
	 * directly after the Export_error prefix.
	 */
	public void run() {
		MessageDialog.openError(ProfilerUIPlugin.getActiveShell(),
			NLSMessages.messageTitle, NLSMessages.exportError
				+ messages[0]);
	}
}
