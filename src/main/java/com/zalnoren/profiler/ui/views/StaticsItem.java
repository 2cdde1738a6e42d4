package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.dump.heap.ClassObject;

/**
 * Heap dump tree row that groups the static references of a class; its children are the non-null
 * outgoing references of the class object.
 */
final class StaticsItem {

    /** Class object whose static fields are shown. */
    private final ClassObject classNode;

    /**
     * A null class object is accepted; two such rows are then equal.
     */
    StaticsItem(final ClassObject classNode) {
        this.classNode = classNode;
    }

    /**
     * Rows are equal when they show the statics of the same class object.
     */
    public boolean equals(Object other) {
        return other instanceof StaticsItem && ((StaticsItem) other).classNode == classNode;
    }

    public int hashCode() {
        // The identity hash matches the == test in equals, so rows that are equal always hash
        // alike.
        return System.identityHashCode(classNode);
    }

    static ClassObject getClassNode(final StaticsItem item) {
        return item.classNode;
    }
}
