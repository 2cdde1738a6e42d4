package com.zalnoren.profiler;

import com.zalnoren.profiler.ui.PerspectiveManager;
import com.zalnoren.profiler.ui.preferences.ProfilerFiltersPreferencePage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Eclipse Plugin class. Handles initialization
 * and contains misc. utility methods.
 *
 */
public final class ProfilerUIPlugin extends AbstractUIPlugin {
	// Instance
	private static ProfilerUIPlugin instance;
	// Java.io.File representing the profiler directory
	private static File profilerDir;
	// Launch listener registered with the launch manager
	private ILaunchListener launchListener;
	
	/**
	 * Instantiates the only ProfilerUIPlugin instance.
	 */
	public ProfilerUIPlugin() {
		// The constructor publishes the singleton, so every static helper that goes through
		// getInstance or instance depends on the framework having created this plugin first.
		instance = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		
		final Bundle bundle = getBundle();
		// The bundle root entry is resolved to a local URL so that profilerDir names a real
		// directory on disk; getProfilerDir returns its absolute path.
		final URL url = bundle.getEntry("/");
		final URL localURL = FileLocator.resolve(url);
		profilerDir = new File(localURL.getFile());
		
		// The perspective manager is kept in a field so that stop can unregister this same
		// listener instance.
		launchListener = new PerspectiveManager();
		// getLaunchManager returns null when the Debug plugin is unavailable, and this call does
		// not check for that.
		getLaunchManager().addLaunchListener(launchListener);			
		
		final IPreferenceStore store = getPreferenceStore();
		// The "isInitialized" flag is stored in the preference store, so the first-run steps below
		// run once per preference store rather than once per start.
		if (!store.getBoolean("isInitialized")) {
			// The flag is set before the first-run steps, so if one of them throws, they are not
			// retried on a later start.
			store.setValue("isInitialized", true);
			
			//enable the menu with actions for the profiler
			StartUp.showProfilerActionSet();

			//add the profiler perspective to the debug framework
			addProfilerPerspective();

			//initialize filters' default preferences
			ProfilerFiltersPreferencePage.saveDefaultFilters();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(final BundleContext context) throws Exception {
		super.stop(context);

		// This removes the listener that start registered, so a plugin instance restarted later
		// does not get launch events twice.
		getLaunchManager().removeLaunchListener(launchListener);
		
		ProcessView.disconnectAll();
		
		// Colors are disposed last. Any UI code that uses a color from b after this point gets a
		// disposed Color.
		b.disposeColors();
	}

	/**
	 * Returns the only instance of this class.
	 *
	 * @return the only instance of this class
	 */
	public static ProfilerUIPlugin getInstance() {
		return instance;
	}
	

	/**
	 * Returns the ID of this plugin.
	 *
	 * @return the ID of this plugin
	 */
	public static String getSymbolicName2() {
		// This fails with a NullPointerException if it is called before the plugin has been
		// constructed.
		return getInstance().getBundle().getSymbolicName();
	}
	
	/**
	 * Returns the absolute file system path to the profiler
	 * directory that is otherwise available by resolving the result
	 * of <code>getBundle().getEntry("/")</code>.
	 *
	 * @return the absolute file system path to the profiler directory
	 */
	public static String getProfilerDir() {
		// This fails with a NullPointerException if it is called before start has set profilerDir.
		return profilerDir.getAbsolutePath();
	}

	/**
	 * Adds an entry to the profiler plugin status log.
	 *
	 * @param msg message to include in entry
	 */
	public static void log(final IStatus msg) {
		// Outside Eclipse (the headless server) no plug-in instance exists: the message goes to the console.
		if (instance == null) {
			System.err.println(msg.getMessage());
			return;
		}
		instance.getLog().log(msg);
	}

	/**
	 * Returns the display of the workbench.
	 *
	 * @return the display of the workbench
	 */
	public static Display getDisplay2() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/**
	 * Performs the given action in the UI thread blocking
	 * until finished.
	 *
	 * @param action runnable to perform
	 */
	public static void runSync(final Runnable action) {
		final Display display = getDisplay2();
		// The action is dropped silently when there is no usable display, so callers cannot assume
		// it has run.
		if (display != null && !display.isDisposed()) {
			display.syncExec(action);
		}
	}

	/**
	 * Performs the given action in the UI thread
	 * asynchronously.
	 *
	 * @param action runnable to perform
	 */
	public static void runAsync(final Runnable action) {
		final Display display = getDisplay2();
		// As in runSync, the action is dropped silently when the display is missing or disposed.
		if (display != null && !display.isDisposed()) {
			display.asyncExec(action);
		}
	}
	/**
	 * Schedules UI thread runnable to be executed
	 * after the specified interval.
	 *
	 * @param after amount of milliseconds to wait
	 * @param action runnable to execute
	 */
	public static void runAfter(final int after, final Runnable action) {
		final Display display = getDisplay2();
		if (display != null && !display.isDisposed()) {
			// The delay is in milliseconds. Like runSync, nothing runs when the display is missing
			// or disposed.
			display.timerExec(after, action);
		}
	}

	/**
	 * Returns an SWT shell that is active. May return
	 * <code>null</code> if no shell is active.
	 *
	 * @return an SWT shell that is active
	 */
	public static Shell getActiveShell() {
		final Display display = ProfilerUIPlugin.getDisplay2();
		if (display != null && !display.isDisposed()) {
			return display.getActiveShell();
		}
		return null;
	}

	/**
	 * Returns the preference store of the Debug UI plugin.
	 *
	 * @return the preference store of the Debug UI plugin
	 */
	public static IPreferenceStore getDebugPreferenceStore() {
		// This reaches into a Debug UI internal class to get its preference store.
		return DebugUIPlugin.getDefault().getPreferenceStore();
	}
	
	/**
	 * Returns the ILaunchManager of the Debug plugin.
	 *
	 * @return the ILaunchManager of the Debug plugin or
	 * 		   null if the Debug plugin is not available.
	 */
	public static ILaunchManager getLaunchManager() {
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		if (debugPlugin != null) {
			return debugPlugin.getLaunchManager();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
	 */
    protected void initializeImageRegistry(final ImageRegistry registry) {
    	UIImage.registerIcons(registry);
    }


	/**
	 * Appends the profiler perspective to the debug UI's list of
	 * perspectives with managed views, unless it is already there
	 * or the list still has its default value.
	 */
	private static void addProfilerPerspective() {
		final IPreferenceStore store = getDebugPreferenceStore();
		final String value = store.getString("org.eclipse.debug.ui.manage_view_perspectives");
		// The trailing comma matters. It is the separator appended into the comma-separated list,
		// and it is part of the indexOf search string.
		final String name = "com.zalnoren.profiler.ui.profilerPerspective,";
		// The entry is added only when the list is missing it and has been changed from its
		// default. A list still at its default value is left untouched.
		if (value.indexOf(name) == -1 &&
			!value.equals(store.getDefaultString("org.eclipse.debug.ui.manage_view_perspectives"))) {
			store.setValue("org.eclipse.debug.ui.manage_view_perspectives", value + name);
		}
	}
}
