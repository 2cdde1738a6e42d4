package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * A totals row that also sums up a count and a size of the items it has been
 * given.
 */
final class TotalsItem extends ViewTotal
{
    /** The summed up count. */
    private int countTotal;
    /** The summed up size. */
    private int sizeTotal;
    
    /**
     * Create the totals summary for the given number of items added to the viewer.
     */
    TotalsItem(int total)
    {
        // The count and size sums start at zero.
        super(total);
    }
    
    /**
     * Formats a total. If the filtered value differs from it, both are
     * formatted with the <code>abstractViewTotal3</code> message.
     * 
     * @return the formatted total.
     */
    private static String formatPair(long sizeTotal , long countTotal)
    {
        // When both values are equal, only one number is shown.
        if (countTotal == sizeTotal)
            return ProfilerUtils.numberFormat.format(sizeTotal);
        
        // The filtered value comes first and the total second. For example, formatTotal(1000, 250)
        // binds "250" and "1000".
        Object[] args = {
            ProfilerUtils.numberFormat.format(countTotal),
            ProfilerUtils.numberFormat.format(sizeTotal)
        };
        return NLS.bind(NLSMessages.abstractViewTotal3, args);
    }
    
    /**
     * Adds to the total count and the total size.
     * 
     * @param countTotal The given count.
     * @param sizeTotal The given size.
     */
    private void accumulate(int countTotal, int sizeTotal)
    {
        // Both sums are plain int additions.
        this.countTotal += countTotal;
        this.sizeTotal += sizeTotal;
    }
    
    /**
     * Adds to the total count and the total size of the given totals item.
     * 
     * @param total The totals item.
     * @param countTotal The count to add.
     * @param sizeTotal The size to add.
     */
    static void addTotals(TotalsItem total, int countTotal, int sizeTotal)
    {
        total.accumulate(countTotal, sizeTotal);
    }
    
    /**
     * Gets the total size.
     * 
     * @return the total size.
     */
    static int getSizeTotal(TotalsItem total)
    {
        return total.sizeTotal;
    }
    
    /**
     * Formats a total together with the total of the displayed items.
     * 
     * @param total The total for the set of items in a tree table.
     * @param filtered The total of the displayed items.
     */
    static String formatTotal(long total, long filtered)
    {
        // The total becomes the size argument and the filtered value becomes the count argument of
        // formatPair.
        return formatPair(total, filtered);
    }

    /**
     * Gets the total count.
     * 
     * @return the total count.
     */
    static int getCountTotal(TotalsItem total)
    {
        return total.countTotal;
    }
}
