package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Descriptor;
import com.zalnoren.profiler.model.ExtendedTag;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Base for tree nodes tied to an owner, a parent and a position.
 */
abstract class ViewNode implements Descriptor, ExtendedTag {
    final ThreadInfo owner;
    final ViewNode parent;
    final short index;

    int countFirst;
    int countSecond;

    ViewNode(ThreadInfo owner, ViewNode parent, int index) {
        this.owner = owner;
        this.parent = parent;
        // Stored as a short, so an index above 32767 wraps to a negative value.
        this.index = (short)index;
    }

    /**
     * Set on a call tree node whose frame is the allocation site (frame 0) of at least one of the
     * objects counted in it.
     */
    boolean allocated;
}
