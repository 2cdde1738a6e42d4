package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ui.ExportTarget;

/**
 * Puts the item of a target whose data was loaded from disk under its launch and selects it.
 */
class ApplicationRemoveTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ExportTarget target;

	ApplicationRemoveTask(ProcessTreeViewer viewer, ExportTarget target) {
		super();
		this.viewer= viewer;
		this.target= target;
	}

	public void run() {
		// All of the work is done by ProcessTreeViewer; this task only carries the viewer and
		// target until run.
		ProcessTreeViewer.addImportedApplication(viewer, target);
	}
}
