package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.ui.ProfilerTarget;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that exports the snapshot of a target; a returned message is shown as an export error.
 */

public final class ThreadExportJob extends Job {
	/**
	 * Private fields.
	 */

	private final ProfilerTarget item;
	private final PrintOptions source;

	public ThreadExportJob(final PrintOptions source, final ProfilerTarget item) {
		super(NLSMessages.messageTitle);

		this.source = source;
		this.item = item;
	}

	/**
	 * Runs on a job worker thread, so the error dialog is handed to the UI thread through runSync.
	 */
	public IStatus run(final IProgressMonitor monitor) {

		final String[] errors = new String[1];
		// A null result means the export succeeded; any non-null string is the error message.
		errors[0] = item.exportXml(source, monitor);
		if (errors[0] != null) {
			ProfilerUIPlugin.runSync(new ThreadExportErrorReporter(this,
					errors));
			// A failure reports CANCEL_STATUS, so only this reporter's dialog shows the error, not
			// a second framework error.
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}
}
