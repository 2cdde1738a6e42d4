/*
 * Sums live byte and instance counts from thread records and from child totals, and formats a pair
 * of totals as one number when they are equal or as a bound two-value message otherwise.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ThreadRecord;
import com.zalnoren.profiler.ui.treetable.TotalCounter;

import org.eclipse.osgi.util.NLS;

final class CategoryTotals extends TotalCounter {
    int totalFirst;
    int totalSecond;
    CategoryTotals(int count) {
        super(count);
    }

    /**
     * Equal values print once; otherwise value2 goes first in the message arguments, so
     * formatRange2(3, 5) binds "5" then "3".
     */
    static final String formatRange2(long value1, long value2) {
        if (value2 == value1) {
            return ProfilerUtils.numberFormat.format(value1);
        }
        Object[] args = {
            ProfilerUtils.numberFormat.format(value2),
            ProfilerUtils.numberFormat.format(value1)
        };
        return NLS.bind(NLSMessages.abstractViewTotal3, args);
    }

    final void accumulateNode(ThreadRecord node) {
        totalFirst += node.liveBytes;
        totalSecond += node.liveInsts;
    }

    final void accumulateChild(ChildTotals child) {
        totalFirst += child.totalFirst;
        totalSecond += child.totalSecond;
    }
}
