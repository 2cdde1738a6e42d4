package com.zalnoren.profiler.ui.views.process;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Runnable that finds the tree row of a launch, binds the launch to that row again and refreshes
 * the view. When the launch has no row, run does nothing.
 */
class LaunchItemUpdateTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ILaunch launch;

	LaunchItemUpdateTask(ProcessTreeViewer viewer, ILaunch launch) {
		super();
		this.viewer= viewer;
		this.launch= launch;
	}

	public void run() {
		TreeItem item= ProcessTreeViewer.findLaunchItem(viewer, launch);
		if (item != null) {
			ProcessTreeViewer.bindLaunchItem(launch, item);

			ProcessTreeViewer.updateView(viewer);
		}
	}
}
