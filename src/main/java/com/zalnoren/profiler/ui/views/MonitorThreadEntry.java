/*
 * Describes how a thread relates to a monitor: it owns it, is blocked on it, or waits for it.
 * toString prefixes the thread name from ThreadInfo.nameOf with the matching message. Equality
 * compares only the thread reference.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;

final class MonitorThreadEntry
{
    private final com.zalnoren.profiler.classinfo.ThreadInfo thread;
    private final boolean waiting;
    private final boolean owning;
    private final boolean blocking;

    MonitorThreadEntry(final com.zalnoren.profiler.classinfo.ThreadInfo thread, final boolean waiting, final boolean owning,
                       final boolean blocking)
    {
        this.thread = thread;
        this.waiting = waiting;
        this.owning = owning;
        this.blocking = blocking;
    }

    public String toString()
    {
        // owning wins over blocking, and waiting is the fallback; e.g. owning and blocking both
        // true gives the owned prefix.
        return (owning ? NLSMessages.monitorsDumpViewOwnedThread :
               (blocking ? NLSMessages.monitorsDumpViewBlockedThread :
                           NLSMessages.monitorsDumpViewWaitedThread)
               ) + com.zalnoren.profiler.classinfo.ThreadInfo.nameOf(thread);
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof MonitorThreadEntry)
        {
            final MonitorThreadEntry monitorThreadEntry = (MonitorThreadEntry)other;

            // Flags are ignored, so two entries for one thread match regardless of their relation.
            return thread == monitorThreadEntry.thread;
        } else
            return false;
    }

    static com.zalnoren.profiler.classinfo.ThreadInfo getThread(final MonitorThreadEntry monitorThreadEntry)
    {
        return monitorThreadEntry.thread;
    }

    static boolean isWaiting(final MonitorThreadEntry monitorThreadEntry)
    {
        return monitorThreadEntry.waiting;
    }

    static boolean isOwning(final MonitorThreadEntry monitorThreadEntry)
    {
        return monitorThreadEntry.owning;
    }
}
