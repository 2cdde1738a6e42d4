package com.zalnoren.profiler.ui;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

// Registers the perspective manager as perspective listener of the active workbench window
class ManagerInitTask implements Runnable {
	private final PerspectiveManager manager;

	ManagerInitTask(final PerspectiveManager manager) {
		this.manager = manager;
	}

	/**
	 * Queued by the PerspectiveManager constructor, so the active window is read when the UI
	 * thread runs this.
	 */
	public void run() {
		// Without an active window no listener is added, and perspective changes are not seen.
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			window.addPerspectiveListener(manager);
		}
	}
}
