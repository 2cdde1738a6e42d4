/*
 * Opens the workbench preference dialog on the profiler's main page, first asking that page to
 * focus its child-count limit setting. The dialog is then limited to that one page and opened.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceDialog;

public final class GoToPreferenceAction extends Action {

    public GoToPreferenceAction() {
        super(NLSMessages.treeTableGoToPreferenceAction);
    }

    public void run() {
        WorkbenchPreferenceDialog dialog = WorkbenchPreferenceDialog.createDialogOn(ProfilerUIPlugin.getActiveShell(),
                                                                                    "com.zalnoren.profiler.ui.preferences.mainPage"); //$NON-NLS-1$
        // The page is focused before the dialog opens; if the current page is of any other type,
        // nothing is focused.
        final IPreferencePage currentPage = dialog.getCurrentPage();
        if (currentPage instanceof ProfilerPreferencePage) {
            ((ProfilerPreferencePage) currentPage).focusPreference("limit.child_count"); //$NON-NLS-1$
        }

        // Limits the dialog to the profiler's main page alone.
        dialog.showOnly(new String[] {"com.zalnoren.profiler.ui.preferences.mainPage"}); //$NON-NLS-1$

        dialog.open();
    }

}
