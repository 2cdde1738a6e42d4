package com.zalnoren.profiler.ui.views.process;

// Removes the terminated launches through the open process view
class RemoveOldLaunchesTask implements Runnable {

	/**
	 * Has no fields, so a single instance can be queued any number of times.
	 */
	public void run() {
		// The view may have been closed since this task was queued; then nothing is removed.
		ProcessTreeViewer viewer = ProcessView.getTreeViewer();
		if (viewer != null) {
			viewer.removeTerminatedLaunches();
		}
	}
}
