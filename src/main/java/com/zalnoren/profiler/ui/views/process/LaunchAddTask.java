/*
 * Runnable that holds a launch and its attached data until run, then adds the launch row through
 * ProcessTreeViewer.addLaunch on the calling thread.
 */
package com.zalnoren.profiler.ui.views.process;

import org.eclipse.debug.core.ILaunch;

class LaunchAddTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ILaunch launch;
	private final Object data;

	LaunchAddTask(ProcessTreeViewer viewer, ILaunch launch, Object data) {
		super();
		this.viewer= viewer;
		this.launch= launch;
		this.data= data;
	}

	public void run() {
		ProcessTreeViewer.addLaunch(viewer, launch, data);
	}
}
