/*
 * Tree-table total row that holds an accumulated count and a size that is set directly, both
 * reached through static helpers. formatTotal renders a min/max pair as text.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.osgi.util.NLS;

final class CountSizeItem extends com.zalnoren.profiler.ui.treetable.TotalCounter
{
    private int count;
    private long size;

    CountSizeItem(final int index)
    {
        super(index);
    }

    private static String formatRange(final long min, final long max)
    {
        // Equal bounds print one number; otherwise max and then min are bound into
        // abstractViewTotal3. Example: min 10, max 25 passes "25" and "10".
        return max == min
            ? ProfilerUtils.numberFormat.format(min) :
                NLS.bind(NLSMessages.abstractViewTotal3,
                        new Object[] {ProfilerUtils.numberFormat.format(max), ProfilerUtils.numberFormat.format(min)});
    }

    private void accumulateCount(final int count)
    {
        // The count accumulates, while setSize overwrites size.
        this.count += count;
    }

    static void addCount(CountSizeItem countSizeItem, int count)
    {
        countSizeItem.accumulateCount(count);
    }

    static void setSize(CountSizeItem countSizeItem, long size)
    {
        countSizeItem.size = size;
    }

    static long getSize(CountSizeItem countSizeItem)
    {
        return countSizeItem.size;
    }

    static int getCount(CountSizeItem countSizeItem)
    {
        return countSizeItem.count;
    }

    static String formatTotal(long min, long max)
    {
        return formatRange(min, max);
    }
}
