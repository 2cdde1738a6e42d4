package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

/**
 * Listener notified about changes of a tree table view.
 */
public interface UpdateListener {

    /**
     * Notifies listener for the change.
     *
     * @param view associated data view.
     */
    void notifyChanged(TreeTable view);
}
