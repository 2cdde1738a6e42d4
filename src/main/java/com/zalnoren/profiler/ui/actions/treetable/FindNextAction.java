/*
 * Find Next action for a tree table. Running it restarts the search on the view through
 * FindDialog.startSearch. isActionEnabled depends only on the tree and the current search text,
 * and dependsOnSelection reports that the selection plays no part.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.dialogs.FindDialog;
import com.zalnoren.profiler.ui.table.TreeTable;

/**
 * The local Find Next action.
 */
final class FindNextAction extends FindBaseAction {

    
    /* 
     * Creates an action. 
     */
    FindNextAction(final TreeTable view, final boolean showNext) {
        super(NLSMessages.treeTableFindNextAction, view, showNext);
    }
    
    /**
     * getId and getActionDefinitionId both return the workbench findNext id, so change them
     * together.
     */
    @Override
    public String getId() {
        return "org.eclipse.ui.edit.findNext"; //$NON-NLS-1$
    }

    @Override
    public String getActionDefinitionId() {
        return "org.eclipse.ui.edit.findNext"; //$NON-NLS-1$
    }
    

    /* 
     * Runs this action.
     */
    public void run() {
        FindDialog.startSearch(this.view);
    }


    @Override
    boolean isActionEnabled() {
        if (this.tree.isDisposed()) {
            return false;
        }
        // Needs at least two top-level items and a non-empty search text; for example, a tree with
        // one item is never enabled.
        final boolean matchesFound = this.tree.getItemCount() > 1
                && FindDialog.getSearchText().length() > 0;
        return matchesFound;
    }

    @Override
    boolean dependsOnSelection() {
        return false;
    }
}
