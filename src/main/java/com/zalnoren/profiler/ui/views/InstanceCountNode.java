/*
 * Wraps a ThreadRecord and keeps a running total that addTotals adds to from arrays of
 * ThreadStatsEntry counts and getTotal reads. Equality is by record reference, against another
 * wrapper or the bare ThreadRecord. hashCode follows the same reference, and weight returns 2 for
 * any argument.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.cpu.sampling.ThreadRecord;

final class InstanceCountNode implements Tagged, Weighted
{
    private final ThreadRecord node;
    private int total;

    InstanceCountNode(final ThreadRecord node)
    {
        this.node = node;
    }

    private void sumCounts(final Object[] threadStatsEntries)
    {
        for (int i = 0; i < threadStatsEntries.length; i++)
        {
            // Non-ThreadStatsEntry elements make the cast throw; an empty array adds nothing, and
            // totals add up across calls.
            final ThreadStatsEntry threadStatsEntry = (ThreadStatsEntry)threadStatsEntries[i];

            total += ThreadStatsEntry.getCount(threadStatsEntry);
        }
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof InstanceCountNode)
        {
            final InstanceCountNode instanceCountNode = (InstanceCountNode)other;

            return node == instanceCountNode.node;
        } else
        if (other instanceof ThreadRecord)
        {
            final ThreadRecord threadRecord = (ThreadRecord)other;

            // The wrapper also compares equal to its own bare record.
            return node == threadRecord;
        } else
            return false;
    }

    public int hashCode()
    {
        // Identity hash of the wrapped record keeps hashing consistent with equals, so two
        // wrappers of one record land in the same bucket.
        return System.identityHashCode(node);
    }

    public int weight(Object object)
    {
        return 2;
    }

    static ThreadRecord getNode(InstanceCountNode instanceCountNode)
    {
        return instanceCountNode.node;
    }

    static void addTotals(InstanceCountNode instanceCountNode, Object[] threadStatsEntries)
    {
        instanceCountNode.sumCounts(threadStatsEntries);
    }

    static int getTotal(InstanceCountNode instanceCountNode)
    {
        return instanceCountNode.total;
    }
}
