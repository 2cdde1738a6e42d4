/*
 * Tree table action that resets the target table's columns through TreeTable.resetColumns. Its id
 * and its action definition id are the same profiler restoreDefaults command id, so a command
 * bound to that id can run it.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;

// -------------------------------------------------------------------------
/**
 * The local Restore Defaults action.
 */
final class RestoreDefaultsAction extends Action {
        
    /* The target table */
    private final TreeTable view;
    
    /* 
     * Creates an action. 
     */
    RestoreDefaultsAction(final TreeTable view) {
        super(NLSMessages.treeTableRestoreDefaultsAction);
        this.view = view;
    }
    
    /**
     * getId and getActionDefinitionId return the same string, so change both together.
     */
    @Override
    public String getId() {
        return "com.zalnoren.profiler.command.restoreDefaults"; //$NON-NLS-1$
    }

    @Override
    public String getActionDefinitionId() {
        return "com.zalnoren.profiler.command.restoreDefaults"; //$NON-NLS-1$
    }

    // -------------------------------------------------------------------------
    /**
     * Runs this action.
     */
    public void run() {
        this.view.resetColumns();
    }
}
