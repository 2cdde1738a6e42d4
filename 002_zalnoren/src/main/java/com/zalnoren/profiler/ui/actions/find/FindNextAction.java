/*
 * Find-next command for a tree table that reruns the find dialog's last search, bound to the
 * workbench's standard find-next ID and enabled only while the tree has focus.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.dialogs.FindDialog;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

final class FindNextAction extends TreeTableAction {

    FindNextAction(final TreeTableView treeTable, final boolean focusOnly) {
        super(NLSMessages.treeTableFindNextAction, treeTable, focusOnly);
    }

    public String getId() {
        return "org.eclipse.ui.edit.findNext"; //$NON-NLS-1$
    }

    public String getActionDefinitionId() {
        return "org.eclipse.ui.edit.findNext"; //$NON-NLS-1$
    }

    public void run() {
        FindDialog.startSearch(table);
    }

    /**
     * A disposed tree disables the action; otherwise it needs more than one item and a non-empty
     * last search, so a tree with exactly one item stays disabled.
     */
    boolean isEnabledWhenFocused() {
        if (tree.isDisposed()) {
            return false;
        }
        return (tree.getItemCount() > 1) && (FindDialog.getLastSearchText().length() > 0);
    }

    /**
     * Never enabled while focus is elsewhere.
     */
    boolean isEnabledWhenUnfocused() {
        return false;
    }

}
