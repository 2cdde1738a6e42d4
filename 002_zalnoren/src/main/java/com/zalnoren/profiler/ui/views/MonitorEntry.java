/*
 * Pairs a monitor from a dump with flags saying whether the thread owns it, blocks on it, or waits
 * on it, plus a lock count that callers raise through incrementLocks. toString builds the display
 * label from a relation prefix, the monitor description from MonitorsDumpView, and a lock-count
 * suffix when needed. Equality depends on the monitor reference alone.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;

import java.text.MessageFormat;

final class MonitorEntry
{
    private final com.zalnoren.profiler.model.dump.monitors.Monitor monitor;
    private final boolean waiting;
    private final boolean owns;
    private final boolean blocks;
    private final boolean showStack;
    /**
     * Starts at 1 in the constructor and changes only through incrementLocks.
     */
    private int lockCount;

    MonitorEntry(final com.zalnoren.profiler.model.dump.monitors.Monitor monitor, final boolean waiting,
                 final boolean owns, final boolean blocks, final boolean showStack)
    {
        this.monitor = monitor;
        this.waiting = waiting;
        this.owns = owns;
        this.blocks = blocks;
        this.showStack = showStack;
        this.lockCount = 1;
    }

    private void incrementLockCount()
    {
        lockCount++;
    }

    public String toString()
    {
        String monitorStr = MonitorsDumpView.describeMonitor(monitor, showStack);

        // Example: after two incrementLocks calls the count is 3, so the formatted count message
        // is appended; with a single lock nothing is added.
        if (lockCount > 1)
            monitorStr += MessageFormat.format(NLSMessages.monitorsDumpViewLockedTimes, new Integer(lockCount));

        // owns takes priority over blocks, and the waits prefix is the fallback, so the waiting
        // flag is not read here.
        return (owns ? NLSMessages.monitorsDumpViewOwnsMonitor :
               (blocks ? NLSMessages.monitorsDumpViewBlocksMonitor :
                         NLSMessages.monitorsDumpViewWaitsMonitor)
               ) + monitorStr;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof MonitorEntry)
        {
            final MonitorEntry monitorEntry = (MonitorEntry)other;

            // Flags and lock count are ignored, so entries for the same monitor match whatever
            // their state.
            return monitor == monitorEntry.monitor;
        } else
            return false;
    }

    static com.zalnoren.profiler.model.dump.monitors.Monitor getMonitor(final MonitorEntry monitorEntry)
    {
        return monitorEntry.monitor;
    }

    static boolean isOwning(final MonitorEntry monitorEntry)
    {
        return monitorEntry.owns;
    }

    static boolean isWaiting(final MonitorEntry monitorEntry)
    {
        return monitorEntry.waiting;
    }

    static boolean isStackShown(final MonitorEntry monitorEntry)
    {
        return monitorEntry.showStack;
    }

    static void incrementLocks(final MonitorEntry monitorEntry)
    {
        monitorEntry.incrementLockCount();
    }
}
