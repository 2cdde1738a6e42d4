/*
 * Per-loader record of wait and block counts and an owned flag, all set and read through static
 * helpers. Equality is by loader reference.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.classinfo.LoaderInfo;

final class ThreadCountEntry
{
    private final LoaderInfo thread;
    private int waitCount;
    private int blockCount;
    private boolean owned;

    ThreadCountEntry(final LoaderInfo thread)
    {
        // The system loader is stored as null, so every entry built from it equals every other
        // one, and getThread returns null for it.
        this.thread = thread == LoaderInfo.getSystemLoader() ? null : thread;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof ThreadCountEntry)
        {
            final ThreadCountEntry threadCountEntry = (ThreadCountEntry)other;

            // Counts and the owned flag are ignored; only the stored loader reference decides.
            return thread == threadCountEntry.thread;
        } else
            return false;
    }

    static int getWaitCount(ThreadCountEntry threadCountEntry)
    {
        return threadCountEntry.waitCount;
    }

    static int getBlockCount(ThreadCountEntry threadCountEntry)
    {
        return threadCountEntry.blockCount;
    }

    static LoaderInfo getThread(ThreadCountEntry threadCountEntry)
    {
        return threadCountEntry.thread;
    }

    static boolean isOwned(ThreadCountEntry threadCountEntry)
    {
        return threadCountEntry.owned;
    }

    static void setOwned(ThreadCountEntry threadCountEntry, boolean owned)
    {
        threadCountEntry.owned = owned;
    }

    static void setWaitCount(ThreadCountEntry threadCountEntry, int waitCount)
    {
        threadCountEntry.waitCount = waitCount;
    }

    static void setBlockCount(ThreadCountEntry threadCountEntry, int blockCount)
    {
        threadCountEntry.blockCount = blockCount;
    }
}
