/*
 * Action bound to the profiler's show-all command ID that calls showAll on its tree table. It uses
 * the same label as ShowAllAction, which calls showMore instead.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;

final class ShowAllCommandAction extends Action {
    private final TreeTableView treeTable;

    ShowAllCommandAction(final TreeTableView treeTable) {
        super(NLSMessages.treeTableShowAllAction);
        this.treeTable = treeTable;
    }

    /**
     * The ID and the definition ID are the same string, so key bindings for the command reach this
     * action.
     */
    public String getId() {
        return "com.zalnoren.profiler.command.showAll"; //$NON-NLS-1$
    }

    public String getActionDefinitionId() {
        return "com.zalnoren.profiler.command.showAll"; //$NON-NLS-1$
    }

    public void run() {
        treeTable.showAll();
    }

}
