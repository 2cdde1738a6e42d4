package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.widgets.Widget;

/**
 * Supplies values for a TriggerFieldEditor's browse button.
 */
interface BrowseHandler {

    // opens a selection dialog; returns the chosen value or null
    String browse(Widget owner, String filter);
}
