/*
 * Runnable that, for one launch, finds a workbench window, asks PerspectiveManager whether to
 * switch under the switch-on-suspend preference, and switches if so. Its finally block leaves the
 * manager's JobQueue, balancing the enter in launchAdded even when a step throws.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchWindow;

class LaunchSwitchTask implements Runnable {

	final PerspectiveManager manager;
	private final String perspectiveId;

	LaunchSwitchTask(PerspectiveManager manager, String perspectiveId) {
		this.manager = manager;
		this.perspectiveId = perspectiveId;
	}

	public void run() {
		try {
			IWorkbenchWindow window = null;
			boolean promptConfirmed = false;
			IPreferenceStore preferenceStore = ProfilerUIPlugin
					.getDebugPreferenceStore();
			String storeKey = "org.eclipse.debug.ui.switch_perspective_"
					+ "on_suspend";

			window = PerspectiveManager.windowFor(perspectiveId);
			// A null id, from a non-profile or private launch, skips the prompt; windowFor still
			// runs with it and matches no perspective.
			if (perspectiveId != null && window != null
					&& PerspectiveManager.shouldSwitch(window, perspectiveId, storeKey,
							preferenceStore)) {
				PerspectiveManager.switchTo(window, perspectiveId);
			}
		} finally {
			JobQueue.leave(PerspectiveManager.jobQueueOf(manager));
		}
	}
}
