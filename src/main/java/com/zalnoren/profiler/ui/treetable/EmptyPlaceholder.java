package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.NLSMessages;

/**
 * The tree's empty content placeholder.
 */
public final class EmptyPlaceholder {

    /**
     * Shown as the single row when the tree has no data.
     */
    public String toString() {
        return NLSMessages.treeTableNoDataAvailable;
    }
}
