/*
 * Wraps a ThreadNode and keeps a running total that addTotals adds to from arrays of
 * ThreadStatsEntry counts and getTotal reads. Equality is by node reference, against another
 * wrapper or the bare ThreadNode. weight returns 2 for any argument.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.calltree.ThreadNode;

final class ClassCountNode implements Tagged, Weighted
{
    private final ThreadNode node;
    private int total;

    ClassCountNode(final ThreadNode node)
    {
        this.node = node;
    }

    private void sumCounts(final Object[] threadStatsEntries)
    {
        for (int i = 0; i < threadStatsEntries.length; i++)
        {
            // Each element must be a ThreadStatsEntry or the cast throws; an empty array leaves
            // total unchanged. Sums carry across calls: counts 3 and 4 and then 5 give 12.
            final ThreadStatsEntry threadStatsEntry = (ThreadStatsEntry)threadStatsEntries[i];

            total += ThreadStatsEntry.getCount(threadStatsEntry);
        }
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof ClassCountNode)
        {
            final ClassCountNode classCountNode = (ClassCountNode)other;

            return node == classCountNode.node;
        } else
        if (other instanceof ThreadNode)
        {
            final ThreadNode threadNode = (ThreadNode)other;

            // The wrapper also compares equal to its own bare ThreadNode.
            return node == threadNode;
        } else
            return false;
    }

    public int weight(Object object)
    {
        return 2;
    }

    static ThreadNode getNode(ClassCountNode classCountNode)
    {
        return classCountNode.node;
    }

    static void addTotals(ClassCountNode classCountNode, Object[] threadStatsEntries)
    {
        classCountNode.sumCounts(threadStatsEntries);
    }

    static int getTotal(ClassCountNode classCountNode)
    {
        return classCountNode.total;
    }
}
