/*
 * Tree table action that reloads the target table through TreeTable.reload. It uses the profiler
 * showAll command id as both its id and its action definition id.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;

// -------------------------------------------------------------------------
/**
 * The local Show All action.
 */
final class ShowAllCommandAction extends Action {
        
    /* The target table */
    private final TreeTable view;
    
    /* 
     * Creates an action. 
     */
    ShowAllCommandAction(final TreeTable view) {
        super(NLSMessages.treeTableShowAllAction);
        this.view = view;
    }
    
    @Override
    public String getId() {
        return "com.zalnoren.profiler.command.showAll"; //$NON-NLS-1$
    }

    @Override
    public String getActionDefinitionId() {
        return "com.zalnoren.profiler.command.showAll"; //$NON-NLS-1$
    }

    // -------------------------------------------------------------------------
    /**
     * Runs this action.
     */
    public void run() {
        // Calls reload, unlike ShowAllViewAction, which calls expandSelection(false) on the table
        // instead.
        this.view.reload();
    }
}
