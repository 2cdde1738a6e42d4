package com.zalnoren.profiler.ui.treetable;

/**
 * Listener notified about changes of a tree table view.
 */
public interface UpdateListener {

    /**
     * Notifies listener for the change.
     *
     * @param view associated data view.
     */
    void notifyChanged(TreeTableView view);
}
