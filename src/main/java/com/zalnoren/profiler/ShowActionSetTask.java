package com.zalnoren.profiler;

import org.eclipse.ui.IWorkbenchPage;

// Responsible for showing the profiler action set
class ShowActionSetTask implements Runnable {
	private final IWorkbenchPage  page;

	ShowActionSetTask(final IWorkbenchPage page) {
		super();
		this.page = page;
	}

	public void run() {
		// The page is captured when the task is created, so the action set is shown on that page
		// even if a different page is active by the time this runs.
		this.page.showActionSet("org.eclipse.debug.ui.profileActionSet");
	}
}
