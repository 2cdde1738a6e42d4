/*
 * Menu action that looks up an untyped target in the memory call tree view through
 * FindInUtils.find, which searches without an update and reports with the shared find-failed
 * message.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.MemCallTreeView;

import org.eclipse.jface.action.Action;

public final class FindInMemCallTreeAction extends Action {
    private final TreeTableView treeTable;
    /**
     * Left untyped here; whether it matches anything is decided by the view controller's indexOf
     * lookup.
     */
    private final Object target;

    public FindInMemCallTreeAction(final TreeTableView treeTable, final Object target) {
        super(NLSMessages.treeTableFindInMemCallTreeAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/mem_calltree_view.gif")); //$NON-NLS-1$

        this.treeTable = treeTable;
        this.target = target;
    }

    public void run() {
        FindInUtils.find(MemCallTreeView.ID, target, treeTable, NLSMessages.treeTableFindFailed);
    }

}
