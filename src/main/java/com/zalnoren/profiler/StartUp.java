package com.zalnoren.profiler;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Responsible for showing the action set when the profiler plugin
 * is started for the first time.
 *
 */
public final class StartUp implements IStartup {
	
	/**
	 * Creates a new StartUp listener.
	 */
	public StartUp() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
	}
	
	/**
	 * Shows the profiler action set in the menu and toolbar.
	 */
	static void showProfilerActionSet() {
		// This only works when it runs on a thread where the workbench windows can be read. The
		// action set itself is shown through runSync.
		showActionSetOnActivePage();
	}
	
	// Shows the profiler action set on the active page of the first workbench window.
	private static void showActionSetOnActivePage() {
		final IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		// When there is no window yet, or no active page, nothing is shown, and the first-run flag
		// is already set, so this is not attempted again.
		if (windows != null && windows.length > 0) {
			final IWorkbenchPage page = windows[0].getActivePage();
			if (page != null) {
				ProfilerUIPlugin.runSync(new ShowActionSetTask(page));
			}
		}
	}
}
