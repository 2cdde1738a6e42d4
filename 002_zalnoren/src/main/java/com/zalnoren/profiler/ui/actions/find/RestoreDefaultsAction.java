/*
 * Action that calls restoreDefaults on its tree table and is registered under the profiler's
 * restore-defaults command ID.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;

final class RestoreDefaultsAction extends Action {
    private final TreeTableView treeTable;

    RestoreDefaultsAction(final TreeTableView treeTable) {
        super(NLSMessages.treeTableRestoreDefaultsAction);
        this.treeTable = treeTable;
    }

    /**
     * The ID and the definition ID are the same string, so the action serves as the handler for
     * that command.
     */
    public String getId() {
        return "com.zalnoren.profiler.command.restoreDefaults"; //$NON-NLS-1$
    }

    public String getActionDefinitionId() {
        return "com.zalnoren.profiler.command.restoreDefaults"; //$NON-NLS-1$
    }

    public void run() {
        treeTable.restoreDefaults();
    }

}
