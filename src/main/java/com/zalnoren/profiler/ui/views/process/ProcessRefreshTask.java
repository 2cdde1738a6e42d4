/*
 * Runnable that refreshes the row of one process and then the whole view, in that order, through
 * ProcessTreeViewer.
 */
package com.zalnoren.profiler.ui.views.process;

import org.eclipse.debug.core.model.IProcess;

class ProcessRefreshTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final IProcess process;

	ProcessRefreshTask(ProcessTreeViewer viewer, IProcess process) {
		super();
		this.viewer= viewer;
		this.process= process;
	}

	public void run() {
		ProcessTreeViewer.updateProcessItem(viewer, process);
		ProcessTreeViewer.updateView(viewer);
	}
}
