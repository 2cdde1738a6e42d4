/*
 * Opens the workbench preference dialog on the profiler's main page. It asks that page to
 * highlight the child count limit key and limits the dialog to that page before opening it.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceDialog;

/**
 * Creates and opens the preferences dialog with the profiler preferences
 * selected.
 */
public final class GoToPreferenceAction extends Action {
    
    /**
     * The action
     */
    public GoToPreferenceAction() {
        super(NLSMessages.treeTableGoToPreferenceAction);
    }
    
    
    /**
     * 
     * {@inheritDoc}
     */
    public void run() {
        final WorkbenchPreferenceDialog dialog = 
            WorkbenchPreferenceDialog.createDialogOn(
                    ProfilerUIPlugin.getActiveShell(),
                    "com.zalnoren.profiler.ui.preferences.mainPage"); //$NON-NLS-1$
        final IPreferencePage page = dialog.getCurrentPage();
        // The current page may be of another type or null, so the key is selected only when the
        // page is the profiler page.
        if (page instanceof ProfilerPreferencePage) {
            ((ProfilerPreferencePage) page).selectPreferenceKey(
                    "limit.child_count"); //$NON-NLS-1$
        }
        // showOnly is called before open, so the dialog lists only the profiler page when it first
        // appears.
        dialog.showOnly(new String[] {"com.zalnoren.profiler.ui.preferences.mainPage"}); //$NON-NLS-1$
        dialog.open();
    }
    
}
