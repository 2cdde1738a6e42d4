/*
 * Action that opens the workbench preference dialog on the active shell with the filters page
 * selected.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceDialog;

class OpenFiltersPreferencesAction extends Action
{
    OpenFiltersPreferencesAction(final String text, final int style)
    {
        super(text, style);
    }

    public void run()
    {
        final WorkbenchPreferenceDialog dialog = WorkbenchPreferenceDialog.createDialogOn(ProfilerUIPlugin.getActiveShell(),
            "com.zalnoren.profiler.ui.preferences.filtersPage");

        // Limits the dialog's page tree to that single filters page before opening it.
        dialog.showOnly(new String[]{"com.zalnoren.profiler.ui.preferences.filtersPage"});
        dialog.open();
    }
}
