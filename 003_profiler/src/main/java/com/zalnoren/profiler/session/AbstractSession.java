/*
 * Keeps the tick interval that a profiling session covers, along with the total active ticks
 * across its runs. It also gives subclasses shared helpers for printing and for matching filters.
 * A session is active while endTicks is 0: endAt closes the running interval and adds its length
 * to totalTicks, and resume reopens it from a new tick. writeSession writes the three tick
 * counters in the same order that the stream constructor reads them back. printRecords sorts any
 * HashBase table of printable rows and spreads progress over a fixed number of monitor steps,
 * while matchesAny and matches test stack frames against a filter list.
 */
package com.zalnoren.profiler.session;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable2;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.data.SessionPart;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.classinfo.StackFrame2;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.memory.hash.HashBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractSession implements Marker, SessionPart
{

    /**
     * Attribute names for printTicks, paired by position with the startTicks, endTicks and
     * totalTicks values.
     */
    private static final String[] TICK_NAMES = {
        "startTicks", "endTicks", "totalTicks"
    };
    public final ProfileData profiler;
    public final long startTime;
    public final int startTicks;
    /**
     * Tick at which the current active interval began; endAt measures from here, so resume must
     * set it before the next endAt.
     */
    public int lastTicks;
    public int endTicks;
    /**
     * Sum of the lengths of all closed intervals; endAt adds to it, and nothing in this class
     * subtracts from it.
     */
    public int totalTicks;
    /**
     * Set by endAt and by subclasses when data changes; this class never clears it.
     */
    protected boolean updated;

    protected AbstractSession(int ticks, ProfileData profileData)
    {
        profiler = profileData;
        startTicks = ticks;
        lastTicks = startTicks;

        // No runtime start time is known here, so the Date values in printHeader are plain tick
        // offsets from the epoch.
        startTime = 0;
    }

    protected AbstractSession(DataChannel reader, ProfileData profiledata,
        ProgressListener listener)
    {
        profiler = profiledata;
        startTicks = reader.getTicks();
        lastTicks = startTicks;

        startTime = profiledata.getRuntimeInfo().startTime;

    }

    /**
     * Reads startTicks, endTicks and totalTicks in the order writeSession writes them; lastTicks
     * is left at its default of 0.
     */
    protected AbstractSession(DataInputStream in, int version,
        ProfileData profiledata) throws IOException
    {
        profiler = profiledata;

        startTicks = in.readInt();
        endTicks = in.readInt();
        totalTicks = in.readInt();

        startTime = profiledata.getRuntimeInfo().startTime;

    }

    public void restart(DataChannel reader, ProfileData profiledata,
        ProgressListener listener)
    {
        resume(reader.getTicks());
    }

    /**
     * Reopens the session: clearing endTicks makes isActive true again, and the next endAt counts
     * only from ticks.
     */
    protected final void resume(int ticks)
    {
        lastTicks = ticks;
        endTicks = 0;
    }

    protected void resumeFrom(DataChannel reader)
    {
        endAt(reader.getTicks());
    }

    /**
     * Has no effect once the session has ended. Example: lastTicks 1000 and ticks 3500 give
     * endTicks 3500 and add 2500 to totalTicks; a second call is ignored until resume.
     */
    protected final void endAt(int ticks)
    {
        if (isActive())
        {
            updated = true;
            endTicks = ticks;
            totalTicks += endTicks - lastTicks;
        }
    }

    /**
     * The end value comes from the caller rather than the endTicks field, so a snapshot can be
     * stored for a session that is still running.
     */
    public final void writeSession(DataOutputStream out, PrintOptions options,
        IProgressMonitor monitor, int endTicksValue) throws IOException
    {
        out.writeInt(startTicks);
        out.writeInt(endTicksValue);
        out.writeInt(totalTicks);
    }

    protected final void printTicks(PrintStream out, String name, String[] names,
        String[] values)
    {
        String[] tickValues = new String[TICK_NAMES.length];
        tickValues[0] = Integer.toString(startTicks);
        tickValues[1] = Integer.toString(endTicks);
        tickValues[2] = Integer.toString(totalTicks);

        String[] allValues = XmlWriter.concat(tickValues, values);

        XmlWriter.writeElementStart(out, 1, name, XmlWriter.concat(TICK_NAMES, names), allValues);
    }

    public final void printHeader(PrintStream out, PrintOptions options)
    {
        out.print(NLS
            .bind(
                NLSMessages.sessionBaseHeader,
                new Object[] {new Date(startTime + startTicks),
                        ProfilerUtils.numberFormat.format(startTicks),
                        new Date(startTime + endTicks),
                        ProfilerUtils.numberFormat.format(elapsedTicks()) }));
    }

    /**
     * For an ended session this is endTicks; while the session is active it is wall-clock
     * milliseconds since startTime.
     */
    protected final int elapsedTicks()
    {
        return endTicks != 0 ? endTicks
            : (int) (System.currentTimeMillis() - this.startTime);
    }

    /**
     * A session counts as active exactly while endTicks is 0; endAt sets it and resume clears it.
     */
    public final boolean isActive()
    {
        return endTicks == 0;
    }

    public abstract void update(int i);

    /**
     * Returns without touching the monitor for an empty table. Otherwise rows are copied out,
     * sorted, and printed, with a cancel check before each one. Example: with 40 rows and 20
     * steps, stepFrequency is 2 and worked(1) runs after rows 2, 4, ..., 40, twenty times; with 10
     * rows it is 0, so worked(20) runs once at the end.
     */
    protected static final void printRecords(PrintStream out, PrintOptions options,
        HashBase table, Comparator comparator, int steps, IProgressMonitor monitor)
    {
        if (table.size() == 0)
        {
            return;
        }
        else
        {
            final Printable2[] records = new Printable2[table.size()];
            final Enumeration enumeration = table.elements();
            for (int i = 0; i < records.length; i++)
            {
                records[i] = (Printable2) enumeration.nextElement();
            }

            Arrays.sort(records, comparator);

            final int stepFrequency = table.size() / steps;

            for (int i = 0; i < records.length; i++)
            {
                ProfilerDataSerializer.checkCancelled(monitor);
                records[i].printRow(out, options);
                if (stepFrequency != 0 && (i + 1) % stepFrequency == 0)
                {
                    monitor.worked(1);
                }
            }

            if (stepFrequency == 0)
            {
                monitor.worked(steps);
            }
            return;
        }
    }

    /**
     * Null filters mean nothing matches; otherwise the result is true as soon as any frame's
     * method matches one filter.
     */
    protected static boolean matchesAny(StackFrame2[] filters, StackFrame[] frames)
    {
        if (filters == null)
        {
            return false;
        }
        for (int i = 0; i < frames.length; i++)
        {
            if (matchesFilter(filters, frames[i].method))
            {
                return true;
            }
        }
        return false;
    }

    protected final static boolean matches(StackFrame2[] filters, StackFrame2 method)
    {
        if (filters == null)
        {
            return false;
        }
        else
        {
            return matchesFilter(filters, method);
        }
    }

    /**
     * Tries each filter in order. A filter whose qualified class name ends in '.' is passed to
     * matchesFrame with endsWithDot set, and a filter with no method name is passed with anyMethod
     * set; the name must be non-empty or charAt throws.
     */
    private static boolean matchesFilter(StackFrame2[] filters, StackFrame2 method)
    {
        // a frame without class and method always matches
        if (method.declaringClass == null && method.methodName == null)
        {
            return true;
        }

        for (int i = 0; i < filters.length; i++)
        {
            StackFrame2 filter = filters[i];
            String s = filter.qualifiedClassName();
            char last = s.charAt(s.length() - 1);
            boolean endsWithDot = last == '.';
            boolean anyMethod = filter.methodName == null;
            if (method.matchesFrame(filter, endsWithDot, anyMethod))
            {
                return true;
            }
        }

        return false;
    }

}
