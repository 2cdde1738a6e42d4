/*
 * Runnable that, when activate is set, brings the process view's part to the front of its
 * workbench page and then passes the target and the flag to ProcessTreeViewer.activateTarget.
 * Without the flag, only that last call runs.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ui.ProfilerTarget;

import org.eclipse.ui.IWorkbenchPartSite;

class LaunchActivateTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ProfilerTarget target;
	private final boolean activate;

	LaunchActivateTask(ProcessTreeViewer viewer, boolean activate, ProfilerTarget target) {
		super();
		this.viewer= viewer;
		this.activate= activate;
		this.target= target;
	}

	public void run() {
		if (activate) {
			// bring the view's part to the front
			IWorkbenchPartSite site= ProcessTreeViewer.getView(viewer).getSite();
			site.getPage().activate(site.getPart());
		}
		ProcessTreeViewer.activateTarget(viewer, target, activate);
	}
}
