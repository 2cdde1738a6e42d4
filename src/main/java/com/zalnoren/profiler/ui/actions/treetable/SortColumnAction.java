package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;

/**
 * Radio action that makes one column the sort column of the given sort level.
 */
final class SortColumnAction extends Action
{
    private final TreeTable viewer;
    private final int level;
    private final int column;

    SortColumnAction(TreeTable viewer, int level, int column, String text)
    {
        super(text, AS_RADIO_BUTTON);
        this.viewer = viewer;
        this.level = level;
        this.column = column;
        // Starts checked only when this column is already the sort column of its level, so each
        // level's radio group opens with the active column checked.
        setChecked(viewer.getSortColumn(level) == column);
    }

    public void run()
    {
        // Radio items also run when they lose the check; only the newly checked one sorts.
        if (isChecked()) {
            viewer.setSortColumn(level, column, true);
        }
    }
}
