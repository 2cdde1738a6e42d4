/*
 * Action that calls showMore(false) on its tree table; ShowNextAction passes true instead.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;

public final class ShowAllAction extends Action {
    private final TreeTableView treeTable;

    public ShowAllAction(final TreeTableView treeTable) {
        super(NLSMessages.treeTableShowAllAction);
        this.treeTable = treeTable;
    }

    public void run() {
        treeTable.showMore(false);
    }

}
