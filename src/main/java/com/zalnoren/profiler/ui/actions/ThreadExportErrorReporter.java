package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class ThreadExportErrorReporter implements Runnable {

	private final String[] messages;
	final ThreadExportJob job;
	
	ThreadExportErrorReporter(final ThreadExportJob job, final String[] messages) {
		this.job = job;
		this.messages = messages;
	}
	
	/**
	 * Runs on the UI thread via runSync and shows only the first array element after the
	 * Export_error prefix.
	 */
	public void run() {
		MessageDialog.openError(ProfilerUIPlugin.getActiveShell(),
			NLSMessages.messageTitle, NLSMessages.exportError
				+ messages[0]);
	}
}
