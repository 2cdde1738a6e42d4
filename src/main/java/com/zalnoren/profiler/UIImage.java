/*
 * Maps icon constants to SWT images and image descriptors for the profiler UI. Each public ICON_
 * constant is either a path relative to the plug-in bundle root or a key with the prefix
 * org.eclipse.ui., org.eclipse.jdt.ui. or org.eclipse.debug.ui., and the prefix picks a platform
 * image source. registerIcons runs when ProfilerUIPlugin's image registry is first built. It uses
 * reflection to register a descriptor under each constant's value, so a new icon needs only a new
 * public static String field named ICON_. getImage and getImageDescriptor send prefixed keys to
 * the platform and look up every other key in that registry.
 */
package com.zalnoren.profiler;

import java.lang.reflect.Field;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Contains keys and utility methods pertinent image resources.
 *
 */
public final class UIImage {
	// Used to instantiate Class objects lazily.
	static Class uiImageClass, stringClass;
	
	// Generic icons
	public static final String	ICON_EMPTY = "icons/empty.gif";
	public static final String	ICON_PROFILER = "icons/profiler.gif";
	public static final String	ICON_LOCK = "icons/lock.gif";
	public static final String	ICON_SORT_DOWN = "icons/sort_down.gif";
	public static final String	ICON_SORT_UP = "icons/sort_up.gif";
	public static final String	ICON_SORT2_DOWN = "icons/sort2_down.gif";
	public static final String	ICON_SORT2_UP = "icons/sort2_up.gif";

	// UI toolbar icons

	// Profile perspective session operations
	public static final String	ICON_DUMP_HEAP = "icons/etool16/dump_heap.gif";
	public static final String	ICON_DUMP_MON = "icons/etool16/dump_monitors.gif";
	public static final String	ICON_SESN_START = "icons/etool16/session_start.gif";
	/**
	 * Each _D constant uses the same file name under dtool16 as its partner does under etool16.
	 */
	public static final String	ICON_SESN_START_D = "icons/dtool16/session_start.gif";
	public static final String	ICON_SESN_CONT = "icons/etool16/session_continue.gif";
	public static final String	ICON_SESN_CONT_D = "icons/dtool16/session_continue.gif";
	public static final String	ICON_SESN_END = "icons/etool16/session_end.gif";
	public static final String	ICON_SESN_END_D = "icons/dtool16/session_end.gif";
	public static final String	ICON_SESN_START_MEM = "icons/etool16/session_start_mem.gif";
	// Profile perspective mark operations
	public static final String	ICON_MARK_START = "icons/etool16/mark_start.gif";
	public static final String	ICON_MARK_START_D = "icons/dtool16/mark_start.gif";
	public static final String	ICON_MARK_CONT = "icons/etool16/mark_continue.gif";
	public static final String	ICON_MARK_CONT_D = "icons/dtool16/mark_continue.gif";
	public static final String	ICON_MARK_END = "icons/etool16/mark_end.gif";
	public static final String	ICON_MARK_END_D = "icons/dtool16/mark_end.gif";
	public static final String	ICON_MARK_RESET = "icons/etool16/mark_reset.gif";
	public static final String	ICON_MARK_RESET_D = "icons/dtool16/mark_reset.gif";
	// Profile perspective filters
	public static final String	ICON_FILTER_LIVE = "icons/etool16/filter_live.gif";
	public static final String	ICON_FILTER_TEMPS = "icons/etool16/filter_temps.gif";
	public static final String	ICON_FILTER_MARK_LIVE = "icons/etool16/filter_mark_live.gif";
	public static final String	ICON_FILTER_MARK_TEMPS = "icons/etool16/filter_mark_temps.gif";
	// Global profiling restriction actions
	public static final String	ICON_TEMPS_KEEP = "icons/etool16/temps_keep.gif";
	public static final String	ICON_TEMPS_KEEP_D = "icons/dtool16/temps_keep.gif";
	public static final String	ICON_TEMPS_CLEAR = "icons/etool16/temps_clear.gif";
	public static final String	ICON_TEMPS_CLEAR_D = "icons/dtool16/temps_clear.gif";
	public static final String	ICON_CLEAR_FILTER = "icons/etool16/clear_filter.gif";
	public static final String	ICON_CLEAR_FILTER_D = "icons/dtool16/clear_filter.gif";
	public static final String	ICON_RELAUNCH = "icons/etool16/runlast_co.gif";
	public static final String	ICON_RELAUNCH_D = "icons/dtool16/runlast_co.gif";
	public static final String	ICON_REFRESH = "icons/etool16/refresh.gif";
	public static final String	ICON_REFRESH_D = "icons/dtool16/refresh.gif";

	// Menu icons

	// Class operations (reference)
	public static final String	ICON_OPEN_CLASS = "icons/obj16/class_obj.gif";
	public static final String	ICON_OPEN_METHOD = "icons/obj16/method_obj.gif";
	public static final String	ICON_OPEN_FIELD = "icons/obj16/field.gif";
	public static final String	ICON_GOTO_LINE = "icons/etool16/goto.gif";
	// goTo menu operations
	public static final String	ICON_GOTO_CLASS = "icons/eview16/class_view.gif";
	public static final String	ICON_GOTO_OBJECT = "icons/eview16/object_view.gif";
	public static final String	ICON_GOTO_HEAP = "icons/eview16/heap_view.gif";
	public static final String	ICON_GOTO_MEM = "icons/eview16/mem_calltree_view.gif";
	public static final String	ICON_GOTO_MEM_HOT_SPOTS = "icons/eview16/mem_hotspots_view.gif";
	public static final String	ICON_GOTO_CPU = "icons/eview16/cpu_calltree_view.gif";
	public static final String	ICON_GOTO_CPU_HOT_SPOTS = "icons/eview16/cpu_hotspots_view.gif";
	public static final String	ICON_GOTO_THREAD = "icons/eview16/threads_view.gif";
	public static final String	ICON_GOTO_BUNDLES = "icons/eview16/bundles_view.gif";
	public static final String	ICON_GOTO_BUNDLES_CPU = "icons/eview16/bundles_cpu_calltree_view.gif";
	public static final String	ICON_GOTO_BUNDLES_MEM = "icons/eview16/bundles_mem_calltree_view.gif";
	public static final String	ICON_GOTO_MONITORS = "icons/eview16/monitors_view.gif";
	// UI tree viewer alerts
	public static final String	ICON_NO_DATA = "icons/obj16/no_data.gif";
	public static final String	ICON_ERROR = "icons/obj16/error_obj.gif";
	public static final String	ICON_ARROW = "icons/obj16/arrow_se.gif";
	public static final String	ICON_ARROW_BACK = "icons/obj16/arrow_nw.gif";

	// Memory allocations
	public static final String	ICON_ALLOC = "icons/obj16/alloc.gif";
	public static final String	ICON_CONSUME = "icons/obj16/consume.gif";
	// Heap root
	public static final String	ICON_HEAP_ROOT = "icons/obj16/heap_root.gif";
	public static final String	ICON_HEAP_LOOP = "icons/obj16/heap_loop.gif";
	
	// Execution model
	public static final String	ICON_INSTANCE = "icons/obj16/instance.gif";
	public static final String	ICON_BUNDLE = "icons/obj16/bundle_obj.gif";
	/**
	 * This has the same path as ICON_OPEN_CLASS. registerIcons uses the value as the registry key,
	 * so both constants share one registry entry. Whichever field is processed second fails its
	 * put and is only logged. ICON_METHOD and ICON_OPEN_METHOD pair up the same way.
	 */
	public static final String	ICON_CLASS = "icons/obj16/class_obj.gif";
	public static final String	ICON_THREAD = "icons/obj16/thread_obj.gif";
	public static final String	ICON_THREAD_RUN = "icons/obj16/thread_run_obj.gif";
	public static final String	ICON_THREAD_WAIT = "icons/obj16/thread_wait_obj.gif";
	public static final String	ICON_THREAD_GROUP = "icons/obj16/thread_group.gif";
	
	public static final String	ICON_METHOD = "icons/obj16/method_obj.gif";
	public static final String	ICON_STATIC = "icons/obj16/static_co.gif";

	public static final String	ICON_TOSTRING = "icons/obj16/string_obj.gif";
	
	// Thread Monitors
	public static final String	ICON_MON_WAIT_C = "icons/obj16/contended_monitor_obj_c.gif";
	public static final String	ICON_MON_WAIT = "icons/obj16/contended_monitor_obj.gif";
	public static final String	ICON_MON_OWN = "icons/obj16/owned_monitor_obj.gif";

	// Deadlock
	public static final String	ICON_THREAD_LOCK = "icons/obj16/thread_deadlock_obj.gif";
	public static final String	ICON_MON_WAIT_LOCK = "icons/obj16/contended_monitor_deadlock_obj.gif";
	public static final String	ICON_MON_OWN_LOCK = "icons/obj16/owned_monitor_deadlock_obj.gif";
	
	// Triggers
	public static final String	ICON_TRACE = "icons/obj16/stckframe_obj.gif";
	public static final String	ICON_PROF = "icons/obj16/profile_run_obj.gif";
	public static final String	ICON_PROF_SUSP = "icons/obj16/profile_pause_obj.gif";
	public static final String	ICON_PROF_TERM = "icons/obj16/profile_stop_obj.gif";
	public static final String	ICON_PROF_IMPORT = "icons/obj16/profile_import_obj.gif";
	public static final String	ICON_TRIGGERS = "icons/obj16/triggers.gif";
	
	// Wizards
	public static final String	ICON_EXPORT_WIZ = "icons/wizban/data_export_wiz.png";
	public static final String	ICON_EXPORT_TEXT_WIZ = "icons/wizban/data_export_text_wiz.png";
	public static final String	ICON_EXPORT_XML_WIZ = "icons/wizban/data_export_xml_wiz.png";
	public static final String	ICON_IMPORT_WIZ = "icons/wizban/data_import_wiz.png";

	// Standard Eclipse icons

	// Clear
	public static final String	ICON_CLEAR = "org.eclipse.ui.IMG_ETOOL_CLEAR";
	/**
	 * Constants like this are not file paths: getImage strips the org.eclipse.ui. prefix, so this
	 * key reaches the workbench shared images as IMG_ETOOL_CLEAR_DISABLED. registerIcons still
	 * visits it and registers a descriptor under it, but getImage never consults that entry,
	 * because the prefix check comes first.
	 */
	public static final String	ICON_CLEAR_D = "org.eclipse.ui.IMG_ETOOL_CLEAR_DISABLED";
	// Collapse all
	public static final String	ICON_COLLAPSE_ALL = "org.eclipse.ui.IMG_ELCL_COLLAPSEALL";
	public static final String	ICON_COLLAPSE_ALL_D = "org.eclipse.ui.IMG_ELCL_COLLAPSEALL_DISABLED";
	
	// Copy
	public static final String	ICON_COPY = "org.eclipse.ui.IMG_TOOL_COPY";
	public static final String	ICON_COPY_D = "org.eclipse.ui.IMG_TOOL_COPY_DISABLED";
	
	// Java package icon
	public static final String	ICON_PACKAGE = "org.eclipse.jdt.ui.package_obj.gif";

	// Debug perspective process icons
	public static final String	ICON_PROC = "org.eclipse.debug.ui.IMG_OBJS_OS_PROCESS";
	public static final String	ICON_PROC_TERM = "org.eclipse.debug.ui.IMG_OBJS_OS_PROCESS_TERMINATED";

	// Toolbar icons
	public static final String	ICON_DISCONNECT = "org.eclipse.debug.ui.IMG_LCL_DISCONNECT";
	public static final String	ICON_DISCONNECT_D = "org.eclipse.debug.ui.IMG_DLCL_DISCONNECT";
	public static final String	ICON_REMOVE_ALL = "org.eclipse.debug.ui.IMG_LCL_REMOVE_ALL";
	public static final String	ICON_REMOVE_ALL_D = "org.eclipse.debug.ui.IMG_DLCL_REMOVE_ALL";
	public static final String	ICON_SUSPEND = "org.eclipse.debug.ui.IMG_ELCL_SUSPEND";
	public static final String	ICON_SUSPEND_D = "org.eclipse.debug.ui.IMG_DLCL_SUSPEND";
	public static final String	ICON_RESUME = "org.eclipse.debug.ui.IMG_ELCL_RESUME";
	public static final String	ICON_RESUME_D = "org.eclipse.debug.ui.IMG_DLCL_RESUME";
	public static final String	ICON_TERMINATE = "org.eclipse.debug.ui.IMG_LCL_TERMINATE";
	public static final String	ICON_TERMINATE_D = "org.eclipse.debug.ui.IMG_DLCL_TERMINATE";
	public static final String	ICON_TERMINATE_ALL = "org.eclipse.debug.ui.IMG_ELCL_TERMINATE_ALL";
	public static final String	ICON_TERMINATE_ALL_D = "org.eclipse.debug.ui.IMG_DLCL_TERMINATE_ALL";
	public static final String	ICON_TERMINATE_RELAUNCH = "org.eclipse.debug.ui.IMG_ELCL_TERMINATE_AND_RELAUNCH";
	public static final String	ICON_TERMINATE_RELAUNCH_D = "org.eclipse.debug.ui.IMG_DLCL_TERMINATE_AND_RELAUNCH";
	public static final String	ICON_TERMINATE_REMOVE = "org.eclipse.debug.ui.IMG_ELCL_TERMINATE_AND_REMOVE";
	public static final String	ICON_TERMINATE_REMOVE_D = "org.eclipse.debug.ui.IMG_DLCL_TERMINATE_AND_REMOVE";

	// Utility class.
	private UIImage() {
	}

	/**
	 * Returns an Image for the given key.
	 * @param key the key for the image
	 * @return an Image for the given key
	 */
	public static Image getImage(final String key) {
		// key must not be null. For example, ICON_CLEAR_D loses its 15-character prefix here and
		// is fetched from the workbench shared images.
		if (key.startsWith("org.eclipse.ui.")) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(key.substring("org.eclipse.ui.".length()));
		}
		if (key.startsWith("org.eclipse.jdt.ui.")) {
			// Unlike the other two branches, the JDT key is passed with its prefix intact, e.g.
			// org.eclipse.jdt.ui.package_obj.gif for ICON_PACKAGE.
			return org.eclipse.jdt.ui.JavaUI.getSharedImages().getImage(key);
		}
		if (key.startsWith("org.eclipse.debug.ui.")) {
			// Strips the 21-character prefix, so ICON_SUSPEND reaches DebugUITools as
			// IMG_ELCL_SUSPEND.
			return org.eclipse.debug.ui.DebugUITools.getImage(key.substring("org.eclipse.debug.ui.".length()));
		}
		// Profiler paths are looked up by their full value, the same key registerIcons used. The
		// first call to getImageRegistry builds the registry through initializeImageRegistry. get
		// returns null for a key that was never registered or failed to register. The plug-in
		// instance must already exist.
		return ProfilerUIPlugin.getInstance().getImageRegistry().get(key);
	}

	/**
	 * Returns an ImageDescriptor for the given key.
	 *
	 * @param key the key for which to return the image descriptor
	 * @return the image descriptor associated with the key
	 */
	public static ImageDescriptor getImageDescriptor(final String key) {
		// Uses the same prefix routing and key rewriting as getImage, but returns descriptors
		// instead of shared images.
		if (key.startsWith("org.eclipse.ui.")) {
			return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(key.substring("org.eclipse.ui.".length()));
		}
		if (key.startsWith("org.eclipse.jdt.ui.")) {
			return org.eclipse.jdt.ui.JavaUI.getSharedImages().getImageDescriptor(key);
		}
		if (key.startsWith("org.eclipse.debug.ui.")) {
			return org.eclipse.debug.ui.DebugUITools.getImageDescriptor(key.substring("org.eclipse.debug.ui.".length()));
		}
		// getDescriptor returns null for a key that is not in the registry.
		return ProfilerUIPlugin.getInstance().getImageRegistry().getDescriptor(key);
	}

	// Registers an image descriptor for every String constant whose name starts with "ICON_".
	static void registerIcons(final ImageRegistry registry) {
		// With no bundle, the method returns before registering anything, and getImage then
		// returns null for every profiler path.
		final Bundle bundle = ProfilerUIPlugin.getInstance().getBundle();
		if (bundle == null) {
			return;
		}
		// Bundle-relative icon paths are resolved against this root URL below.
		final URL baseURL = bundle.getEntry("/");
        // The Class object is looked up once and cached in uiImageClass. A lookup failure is
        // rethrown as NoClassDefFoundError, since the name is this very class. Two concurrent
        // first calls would only repeat the same assignment.
        Class lcUIImage = uiImageClass;
        if (lcUIImage == null) {
            try {
                lcUIImage = Class.forName("com.zalnoren.profiler.UIImage");
            } catch (ClassNotFoundException e) {
                throw new java.lang.NoClassDefFoundError(e.getMessage());
            }
            uiImageClass = lcUIImage;
        }
		// getFields returns only public fields, so the package-private cache fields are skipped.
		// The JDK gives no order for this array, and that order decides which of two equal values
		// gets registered first.
		final Field[] fields = lcUIImage.getFields();
		for (int i = 0; i < fields.length; i++) {
			final String fieldName = fields[i].getName();
			if (!fieldName.startsWith("ICON_")) {
				continue;
			}
			final Class fieldType = fields[i].getType();
            // The String class is cached like uiImageClass; it is checked on every ICON_ field but
            // looked up only on the first one.
            Class stringCls = stringClass;
            if (stringCls == null) {
                try {
                    stringCls = Class.forName("java.lang.String");
                } catch (ClassNotFoundException e) {
                    throw new java.lang.NoClassDefFoundError(e.getMessage());
                }
                stringClass = stringCls;
            }
			// ICON_ fields that are not Strings are ignored.
			if (fieldType == stringCls) {
				try {
					// Passing null as the receiver works because every ICON_ field is static.
					final String symbolicName = (String) fields[i].get(null);
					URL url = baseURL;
					String key = symbolicName;
					// Check for bundle separator "#"
					final int index = key.indexOf('#', 1);
					if (index != -1) {
						url = Platform.getBundle(key.substring(0, index)).getEntry("/");
						key = key.substring(index+1);
					}
					// new URL(url, key) resolves the relative path against the bundle root, e.g.
					// the root entry plus icons/empty.gif. The descriptor is stored under the
					// unmodified constant value, which is what getImage looks up.
					final ImageDescriptor imageDescr = ImageDescriptor.createFromURL(new URL(url, key));
					registry.put(symbolicName, imageDescr);
				} catch (final Throwable th) {
					ProfilerUtils.debug("UIImage.initializeImageRegistry", // NOI18N
								  "Could not create image for: " + fieldName, // NOI18N
								  th);
				}
			}
		}		
    }
}
