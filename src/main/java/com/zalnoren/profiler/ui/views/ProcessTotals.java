/*
 * Sums three integer fields of loader info entries into running totals and formats a pair of
 * values as one number or a bound two-value message.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.ui.treetable.TotalCounter;

import org.eclipse.osgi.util.NLS;

final class ProcessTotals extends TotalCounter {
    int totalFirst;
    int totalSecond;
    int totalThird;

    ProcessTotals(int count) {
        super(count);
    }

    /**
     * If value1 and value2 differ, value2 is bound first: (4, 7) passes "7" then "4".
     */
    static final String formatRange2(long value1, long value2) {
        if (value2 == value1)
            return ProfilerUtils.numberFormat.format(value1);
        Object[] args = {
            ProfilerUtils.numberFormat.format(value2),
            ProfilerUtils.numberFormat.format(value1)
        };
        return NLS.bind(NLSMessages.abstractViewTotal3, args);
    }

    final void accumulate(LoaderInfo node) {
        totalFirst += node.count;
        totalSecond += node.index;
        totalThird += node.reserved;
    }
}
