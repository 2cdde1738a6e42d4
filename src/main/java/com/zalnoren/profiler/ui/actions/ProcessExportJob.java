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
 * Job that prints the snapshot of a target; a returned message is shown as an export error.
 */

public final class ProcessExportJob extends Job {
	/**
	 * Private fields.
	 */

	private final ProfilerTarget item;
	private final PrintOptions source;

	public ProcessExportJob(final PrintOptions source, final ProfilerTarget item) {
		super(NLSMessages.messageTitle);

		this.source = source;
		this.item = item;
	}

	/**
	 * Runs on a job worker thread, so the error dialog is handed to the UI thread through runSync
	 * instead of being opened here.
	 */
	public IStatus run(final IProgressMonitor monitor) {

		final String[] errors = new String[1];
		// A null result means the print succeeded; any non-null string is an error message to
		// show.
		errors[0] = item.exportText(source, monitor);
		if (errors[0] != null) {
			ProfilerUIPlugin.runSync(new ProcessExportErrorReporter(this,
					errors));
			// A failure reports CANCEL_STATUS rather than an error status, so the job framework
			// does not show its own error dialog on top of the one already shown.
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}
}
