/*
 * Per-loader record of a count and an expanded flag, set and read through static helpers. The
 * counts are summed by ClassCountNode and InstanceCountNode. Equality is by loader reference.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.classinfo.LoaderInfo;

final class ThreadStatsEntry
{
    private final LoaderInfo thread;
    private int count;
    private boolean expanded;

    ThreadStatsEntry(final LoaderInfo thread)
    {
        // Stores the system loader as null, so every system-loader entry matches the others.
        this.thread = thread == LoaderInfo.getSystemLoader() ? null : thread;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof ThreadStatsEntry)
        {
            final ThreadStatsEntry threadStatsEntry = (ThreadStatsEntry)other;

            // Count and expanded flag do not take part in equality.
            return thread == threadStatsEntry.thread;
        } else
            return false;
    }

    static int getCount(ThreadStatsEntry threadStatsEntry)
    {
        return threadStatsEntry.count;
    }

    static LoaderInfo getThread(ThreadStatsEntry threadStatsEntry)
    {
        return threadStatsEntry.thread;
    }

    static boolean isExpanded(ThreadStatsEntry threadStatsEntry)
    {
        return threadStatsEntry.expanded;
    }

    static void setCount(ThreadStatsEntry threadStatsEntry, int count)
    {
        threadStatsEntry.count = count;
    }

    static void setExpanded(ThreadStatsEntry threadStatsEntry, boolean expanded)
    {
        threadStatsEntry.expanded = expanded;
    }
}
