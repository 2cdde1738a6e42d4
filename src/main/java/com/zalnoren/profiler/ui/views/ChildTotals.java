/*
 * Wraps a thread record with two counters summed from thread count entries, and matches both other
 * wrappers and the bare record by identity.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.heap.ThreadRecord;

final class ChildTotals implements Tagged, Weighted {
    final ThreadRecord target;
    int totalFirst;
    int totalSecond;
    ChildTotals(ThreadRecord target) {
        this.target = target;
    }

    /**
     * Every element must be a ThreadCountEntry or the cast throws; an empty array leaves both
     * totals unchanged.
     */
    final void accumulate(Object[] children) {
        for (int i = 0; i < children.length; ++i) {
            ThreadCountEntry entry = (ThreadCountEntry)children[i];
            totalFirst += ThreadCountEntry.getWaitCount(entry);
            totalSecond += ThreadCountEntry.getBlockCount(entry);
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ChildTotals) {
            ChildTotals ref = (ChildTotals)obj;
            return target == ref.target;
        }
        // A bare ThreadRecord counts as equal when it is the same instance as target, so a lookup
        // can use the record directly.
        if (obj instanceof ThreadRecord) {
            ThreadRecord node = (ThreadRecord)obj;
            return target == node;
        }
        return false;
    }

    public int weight(Object arg) {
        return 2;
    }
}
