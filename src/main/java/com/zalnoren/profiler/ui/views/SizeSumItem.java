/*
 * Tree-table total row that sums sizes into one int, read by getTotal. formatTotal renders a
 * min/max pair as text.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.osgi.util.NLS;

final class SizeSumItem extends com.zalnoren.profiler.ui.treetable.TotalCounter
{
    /**
     * The compound += narrows the long sum to int, so totals past Integer.MAX_VALUE wrap around.
     */
    private int total2;

    SizeSumItem(final int index)
    {
        super(index);
    }

    private static String formatRange(final long min, final long max)
    {
        // Equal bounds print one number; otherwise max and then min go into abstractViewTotal3,
        // e.g. 4 and 9 bind "9" and "4".
        return max == min
            ? ProfilerUtils.numberFormat.format(min) :
                NLS.bind(NLSMessages.abstractViewTotal3,
                        new Object[] {ProfilerUtils.numberFormat.format(max), ProfilerUtils.numberFormat.format(min)});
    }

    private void accumulateSize(final long total)
    {
        this.total2 += total;
    }

    static void addSize(SizeSumItem sizeSumItem, long size)
    {
        sizeSumItem.accumulateSize(size);
    }

    static int getTotal(SizeSumItem sizeSumItem)
    {
        return sizeSumItem.total2;
    }

    static String formatTotal(long min, long max)
    {
        return formatRange(min, max);
    }
}
