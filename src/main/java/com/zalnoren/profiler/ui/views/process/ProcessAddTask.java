/*
 * Runnable that holds a launch, one of its processes and a select flag until run, then adds the
 * process row through ProcessTreeViewer.addProcess.
 */
package com.zalnoren.profiler.ui.views.process;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

class ProcessAddTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ILaunch launch;
	private final IProcess process;
	private final boolean select;

	ProcessAddTask(ProcessTreeViewer viewer, ILaunch launch, IProcess process, boolean select) {
		super();
		this.viewer= viewer;
		this.launch= launch;
		this.process= process;
		this.select= select;
	}

	public void run() {
		ProcessTreeViewer.addProcess(viewer, launch, process, select);
	}
}
