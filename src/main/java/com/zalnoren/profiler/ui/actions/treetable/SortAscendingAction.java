/*
 * Check-box menu action that toggles the sort direction of one fixed column through
 * TreeTable.toggleSortDirection.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;

final class SortAscendingAction extends Action
{
    private final int column;
    private final TreeTable viewer;

    SortAscendingAction(TreeTable viewer, int column)
    {
        super(NLSMessages.treeTableSortAscending, AS_CHECK_BOX);
        this.viewer = viewer;
        this.column = column;
    }

    public void run()
    {
        // Each run flips the direction rather than forcing ascending order.
        viewer.toggleSortDirection(column);
    }
}
