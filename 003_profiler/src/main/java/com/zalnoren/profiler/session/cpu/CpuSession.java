/*
 * Builds CPU profile statistics from recorded stack traces, keeping three tables: merged traces,
 * per-method stats keyed by method id, and per-thread stats keyed by thread id. Traces come in
 * through addTrace. recompute then turns them into weighted counts, method self and total counts,
 * thread times, and session-wide user and system totals, in that order because each stage reads
 * the results of the one before. For writeDetails and printReport, an active session is closed,
 * computed and output, then reopened with method stats and loader counters cleared.
 * computeSamples, computeTotals, computeThreadTimes, resetSamples and addTrace run under the lock
 * from profiler.getLock().
 */
package com.zalnoren.profiler.session.cpu;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.classinfo.StackFrame2;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.events.SampleCounts;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.data.session.sampling.ProfilerSession;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.memory.hash.ObjectTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public final class CpuSession extends ProfilerSession
{

    /**
     * Keyed by the TraceEntry itself, so addTrace merges an entry into an equal stored one.
     */
    private final ObjectTable traces = new ObjectTable("CpuSampleTraces", 20011);
    /**
     * MethodStats by method id, filled on demand by methodStatsFor; computeSamples adds to the
     * counts, and resetSamples empties the table.
     */
    private final IntObjectTable methods = new IntObjectTable("CpuSampleMethods",
        0x9c41);
    /**
     * ThreadStats by thread id, filled on demand by threadStatsFor; unlike methods, this table is
     * not cleared by resetSamples.
     */
    private final IntObjectTable threads = new IntObjectTable("CpuSampleThreads", 1009);

    public CpuSession(ProfileData profileData, boolean flag)
    {
        super(profileData);
        profileData.attachCpuSession(this, flag);
    }

    /**
     * Starts a session at the reader's current tick, with empty method stats and zeroed loader
     * counters.
     */
    public CpuSession(DataChannel reader, ProfileData profiledata,
        ProgressListener listener)
    {
        super(reader, profiledata, listener);
        profiledata.attachCpuSession(this, true);
        resetSamples();
    }

    /**
     * Reads in the order writeDetails writes: base fields, then traces, methods and threads.
     * Depths, thread times and totals are then rebuilt; computeSamples is not run here, so the
     * loaded method and thread counts are kept as read.
     */
    public CpuSession(DataInputStream in, int version, ProfileData profiledata,
        IProgressMonitor monitor) throws IOException
    {
        super(in, version, profiledata);

        profiledata.attachCpuSession(this, true);
        readTraces(in, version, profiledata, monitor);
        readMethods(in, version, profiledata, monitor, methods);
        readThreads(in, version, profiledata, monitor, threads);
        computeCallIndices();
        computeThreadTimes();
        computeTotals();

    }

    public void restart(DataChannel reader, ProfileData profiledata,
        ProgressListener listener)
    {
        super.restart(reader, profiledata, listener);
        resetSamples();
    }

    /**
     * Reopens the interval at ticks and starts method stats and loader counters afresh;
     * writeDetails and printReport call it after a snapshot.
     */
    private void resumeTicks(int ticks)
    {
        super.resume(ticks);
        resetSamples();
    }

    /**
     * Both are cleared under the lock, so code holding the lock sees either both reset or neither.
     */
    private void resetSamples()
    {
        synchronized (profiler.getLock())
        {
            methods.clear();
            resetCounters();
        }
    }

    /**
     * Zeroes the reserved counter of every loader that profiler.getLoaders returns; computeTotals
     * only adds to these counters and never clears them.
     */
    public void resetCounters()
    {
        Enumeration enumeration = profiler.getLoaders();
        while (enumeration.hasMoreElements())
        {
            LoaderInfo loaderinfo = (LoaderInfo) enumeration.nextElement();
            loaderinfo.reserved = 0;
        }
    }

    /**
     * Returns the session already attached to the profile data rather than a new one. It ends the
     * running interval at the reader's tick if the session is still active, then recomputes all
     * statistics.
     */
    public static CpuSession create(DataChannel reader, ProfileData profiledata)
    {
        final CpuSession session = profiledata.getCpuSession();
        session.resumeFrom(reader);
        session.recompute();
        return session;
    }

    /**
     * Runs in three passes under the lock. For time-based sessions, each thread first gets its
     * live ticks within lastTicks to endTicks, plus running and inactive ticks from the thread
     * trace. Then per-thread sample counts are summed from the traces, and each trace's weighted
     * count is spread onto its methods.
     */
    private void computeSamples()
    {
        synchronized (profiler.getLock())
        {
            if (!isSampleBased())
            {
                // This local array hides the threads field only inside this block; the loops after
                // it use the field table.
                final ThreadInfo[] threads = profiler.getThreads(true);

                SampleCounts[] sampleCounts = null;
                final ThreadTrace threadtrace = profiler.getThreadTrace();
                if (threadtrace != null)
                {
                    // The result is read by the same index as threads, so it must hold one entry
                    // per thread in that order.
                    sampleCounts = threadtrace.computeTimes(threads,
                        lastTicks, endTicks);
                }
                for (int i = 0; i < threads.length; i++)
                {
                    ThreadInfo threadinfo = threads[i];
                    // threads that ended before this interval are skipped
                    if (threadinfo.endTicks != 0 && threadinfo.endTicks < lastTicks)
                    {
                        continue;
                    }
                    final ThreadStats threadstats = threadStatsFor(threadinfo);
                    if (threadstats != null)
                    {
                        if (sampleCounts != null)
                        {
                            threadstats.runningTicks += sampleCounts[i].runningTicks;
                            threadstats.inactiveTicks += sampleCounts[i].waitingTicks
                                + sampleCounts[i].blockedTicks + sampleCounts[i].sleepingTicks;
                        }
                        // Live ticks are the overlap of the thread's life with the interval.
                        // Example: a thread started at 500 and still running, with lastTicks 1000
                        // and endTicks 3000, gets 3000 - 1000 = 2000.
                        final int startTicks = Math.max(
                            threadstats.thread.startTicks, lastTicks);
                        final int endTicks = threadstats.thread.endTicks == 0 ? this.endTicks
                            : Math.min(threadstats.thread.endTicks, this.endTicks);
                        threadstats.liveTicks += endTicks - startTicks;
                    }
                }

            }
            // Samples are recounted from all traces each time, so they are zeroed first.
            Enumeration enumeration = threads.elements();
            while (enumeration.hasMoreElements())
            {
                ThreadStats threadStats = (ThreadStats) enumeration.nextElement();
                threadStats.samples = 0L;
            }

            Enumeration enumeration1 = getTraces();
            while (enumeration1.hasMoreElements())
            {
                TraceEntry traceentry = (TraceEntry) enumeration1.nextElement();
                ThreadStats traceThread = threadStatsFor(traceentry.thread);
                traceThread.samples += traceentry.count;
            }

            // In a sample-based session, a thread's live time is simply its sample count.
            if (isSampleBased())
            {
                Enumeration enumeration2 = threads.elements();
                while (enumeration2.hasMoreElements())
                {
                    ThreadStats sampledThread = (ThreadStats) enumeration2.nextElement();
                    sampledThread.liveTicks = (int) sampledThread.samples;
                }

            }

            Enumeration enumeration3;
            enumeration3 = getTraces();

            while (enumeration3.hasMoreElements())
            {
                TraceEntry entry = (TraceEntry) enumeration3.nextElement();
                ThreadStats owner = threadStatsFor(entry.thread);
                entry.weightedCount = entry.count;

                // scale the sample count to the measured thread time
                if (!isSampleBased() && owner.samples != 0L)
                {
                    // Widened to long so that count times liveTicks cannot overflow int before the
                    // division. Example: a trace with 30 samples, from a thread with 120 samples
                    // and 2000 live ticks, weighs 30 * 2000 / 120 = 500.
                    entry.weightedCount = (int) ((long) entry.weightedCount * owner.liveTicks / owner.samples);
                }
                if (entry.frames.length > 0)
                {
                    // Frame 0 is the method that was executing, so it gets both self and total;
                    // each caller at depth k gets only total, and updateDepth records k.
                    MethodStats topMethod = methodStatsFor(entry.frames[0].method);
                    boolean system = entry.thread.isSystem();
                    if (system)
                    {
                        topMethod.systemTotal += entry.weightedCount;
                        topMethod.systemSelf += entry.weightedCount;
                    }
                    else
                    {
                        topMethod.userTotal += entry.weightedCount;
                        topMethod.userSelf += entry.weightedCount;
                    }
                    StackFrame[] frames = entry.frames;
                    for (int k = 1; k < frames.length; k++)
                    {
                        MethodStats caller = methodStatsFor(frames[k].method);
                        caller.updateDepth(k);
                        if (system)
                        {
                            caller.systemTotal += entry.weightedCount;
                        }
                        else
                        {
                            caller.userTotal += entry.weightedCount;
                        }
                    }

                }
            }
            return;
        }
    }

    /**
     * Rebuilds the four session totals from every trace's weighted count. Traces that match a
     * filter count toward the filtered totals; the rest are credited to the loader found from
     * their frames, if there is one.
     */
    public void computeTotals()
    {
        synchronized (profiler.getLock())
        {
            userSamples = 0;
            systemSamples = 0;
            filteredUserSamples = 0;
            filteredSystemSamples = 0;
            StackFrame2[] filters = profiler.getFilters();
            Enumeration enumeration1 = getTraces();

            while (enumeration1.hasMoreElements())
            {
                TraceEntry traceentry = (TraceEntry) enumeration1.nextElement();
                boolean system = traceentry.thread.isSystem();
                if (system)
                {
                    systemSamples += traceentry.weightedCount;
                }
                else
                {
                    userSamples += traceentry.weightedCount;
                }

                // With null filters matchesAny is false, so every trace goes to its loader.
                if (matchesAny(filters, traceentry.frames))
                {
                    if (system)
                    {
                        filteredSystemSamples += traceentry.weightedCount;
                    }
                    else
                    {
                        filteredUserSamples += traceentry.weightedCount;
                    }
                }
                else
                {
                    final LoaderInfo loaderinfo;
                    loaderinfo = LoaderInfo.fromFrames(traceentry.frames);
                    if (loaderinfo != null)
                    {
                        loaderinfo.reserved += traceentry.weightedCount;
                    }
                }
            }
            return;
        }

    }

    /**
     * Sample-based sessions copy live ticks; otherwise sampledTicks is the sum of the weighted
     * counts of that thread's traces, so it depends on the weighted counts already being set.
     */
    private void computeThreadTimes()
    {
        synchronized (profiler.getLock())
        {
            final Enumeration enumeration = threads.elements();
            do
            {
                if (!enumeration.hasMoreElements())
                {
                    break;
                }
                final ThreadStats threadstats = (ThreadStats) enumeration.nextElement();
                threadstats.sampledTicks = isSampleBased() ? threadstats.liveTicks : 0;
            }
            while (true);

            if (!isSampleBased())
            {
                final Enumeration enumeration1 = getTraces();
                while (enumeration1.hasMoreElements())
                {
                    final TraceEntry traceentry = (TraceEntry) enumeration1.nextElement();
                    final ThreadStats owner = threadStatsFor(traceentry.thread);
                    owner.sampledTicks += traceentry.weightedCount;
                }

            }
            return;
        }
    }

    /**
     * Records caller depths for every frame after the first. It is called only from the stream
     * constructor, and it runs outside the lock.
     */
    private void computeCallIndices()
    {
        final Enumeration enumeration = getTraces();
        while (enumeration.hasMoreElements())
        {
            final TraceEntry traceentry = (TraceEntry) enumeration.nextElement();
            if (traceentry.frames.length > 0)
            {
                final StackFrame[] frames = traceentry.frames;
                for (int i = 1; i < frames.length; i++)
                {
                    final MethodStats methodstats = methodStatsFor(frames[i].method);
                    methodstats.updateDepth(i);
                }
            }
        }

    }

    /**
     * Does nothing for an ended session, so update never closes or recomputes the same interval
     * twice.
     */
    public void update(int ticks)
    {
        if (isActive())
        {
            endAt(ticks);
            recompute();
        }
    }

    /**
     * Order matters: thread times and totals read the weighted counts that computeSamples writes.
     */
    private void recompute()
    {
        computeSamples();
        computeThreadTimes();
        computeTotals();
    }

    /**
     * For an active session, the current wall-clock offset from startTime is used as the end tick.
     * The interval is closed and recomputed, everything is written, and the session is then
     * reopened at that same tick with method stats and loader counters cleared. An ended session
     * is written as is.
     */
    public void writeDetails(DataOutputStream out, PrintOptions options,
        IProgressMonitor monitor) throws IOException
    {
        final boolean flag = isActive();
        final int i = (int) (System.currentTimeMillis() - this.startTime);
        if (flag)
        {
            update(i);
        }

        super.writeDetails(out, options, monitor);
        writeTraces(out, monitor, traces);
        writeMethods(out, monitor, methods);
        writeThreads(out, monitor, threads);

        if (flag)
        {
            resumeTicks(i);
        }

    }

    /**
     * Progress totals 20 units: 16 for traces, 2 for methods and 2 for threads. Example: with 100
     * traces, stepFrequency is 6 and worked(1) fires at 6, 12, ..., 96, sixteen times.
     */
    public void printDetails(PrintStream out, PrintOptions options,
        IProgressMonitor monitor)
    {
        super.printSessionStart(out, "cpuSampling");

        final int stepFrequency = traces.size() / 16;
        int n = 0;
        /*
         * Printing traces
         */
        final Enumeration enumeration = traces.elements();
        while (enumeration.hasMoreElements())
        {
            ProfilerDataSerializer.checkCancelled(monitor);
            ((TraceEntry) enumeration.nextElement()).print(out, options);

            n++;
            /*
             * Updating the progress monitor
             */
            if (stepFrequency != 0 && n % stepFrequency == 0)
            {
                monitor.worked(1);
            }
        }
        if (stepFrequency == 0)
        {
            monitor.worked(16);
        }

        /*
         * Printing Method Entries
         */
        final Enumeration enumeration1 = methods.elements();
        while (enumeration1.hasMoreElements())
        {
            ProfilerDataSerializer.checkCancelled(monitor);
            ((MethodStats) enumeration1.nextElement()).print(out, options);
        }
        monitor.worked(2);

        final Enumeration enumeration2 = threads.elements();
        while (enumeration2.hasMoreElements())
        {
            ProfilerDataSerializer.checkCancelled(monitor);
            ((ThreadStats) enumeration2.nextElement()).print(out, options);
        }
        monitor.worked(2);

        XmlWriter.writeEndTag(out, 1, "cpuSampling");
    }

    /**
     * Uses the same close, output and reopen sequence as writeDetails; methods are printed sorted
     * by MethodComparator over 20 progress steps.
     */
    public void printReport(PrintStream out, PrintOptions options,
        IProgressMonitor monitor)
    {

        boolean flag = isActive();
        int i = (int) (System.currentTimeMillis() - startTime);
        if (flag)
        {
            update(i);
        }
        out.print(NLS.bind(NLSMessages.sessionCpuSampleHeader,
            new Object[] {ProfilerUtils.numberFormat.format(samplingInterval) }));
        super.printHeader(out, options);
        out.println();
        out.println(NLS.bind(NLSMessages.sessionCpuSampleColumns,
            new Object[] {options.separator }));

        printRecords(out, options, methods, new MethodComparator(), 20, monitor);
        out.println(NLSMessages.sessionCpuSampleFooter);
        if (flag)
        {
            resumeTicks(i);
        }

    }

    public Enumeration getTraces()
    {
        return traces.elements();
    }

    public int getThreadCount()
    {
        return threads.size();
    }

    public Enumeration getThreads()
    {
        return threads.elements();
    }

    public int getMethodCount()
    {
        return methods.size();
    }

    public Enumeration getMethods()
    {
        return methods.elements();
    }

    /**
     * Get-or-create: the first lookup of a method id adds an empty MethodStats, so the result is
     * never null.
     */
    public MethodStats methodStatsFor(StackFrame2 method)
    {
        MethodStats stats = (MethodStats) methods.get(method.id);
        if (stats == null)
        {
            stats = new MethodStats(method);
            methods.put(method.id, stats);
        }
        return stats;
    }

    /**
     * Works like methodStatsFor, keyed by thread id.
     */
    public ThreadStats threadStatsFor(ThreadInfo thread)
    {
        ThreadStats stats = (ThreadStats) threads.get(thread.id);
        if (stats == null)
        {
            stats = new ThreadStats(thread);
            threads.put(thread.id, stats);
        }
        return stats;
    }

    /**
     * Merges a new trace into an equal stored one by adding its count, or stores it if none
     * exists; the returned entry is the one held in the table, which may differ from the argument.
     */
    TraceEntry addTrace(TraceEntry entry)
    {
        TraceEntry existing;
        synchronized (profiler.getLock())
        {
            updated = true;
            existing = (TraceEntry) traces.get(entry);
            if (existing == null)
            {
                existing = entry;
                traces.put(entry);
            }
            else
            {
                existing.count += entry.count;
            }
        }
        return existing;

    }

    /**
     * Reads a count, then that many entries, with a cancel check before each. Example: with 100
     * entries, step is 6 and worked(1) fires 16 times; with fewer than 16 entries, step is 0 and
     * worked(16) runs once at the end.
     */
    private static void readTraces(DataInputStream dis, int version,
        ProfileData m, IProgressMonitor iprogressmonitor) throws IOException
    {
        int count = dis.readInt();
        int step = count / 16;
        for (int n = 0; n < count; n++)
        {
            ProfilerDataSerializer.checkCancelled(iprogressmonitor);
            TraceEntry.read(dis, version, m);
            if (step != 0 && (n + 1) % step == 0)
            {
                iprogressmonitor.worked(1);
            }
        }
        if (step == 0)
        {
            iprogressmonitor.worked(16);
        }
        return;
    }

    /**
     * Writes the entry count first so that readTraces knows how many entries follow; progress is
     * reported the same way as in readTraces.
     */
    private static void writeTraces(DataOutputStream dos,
        IProgressMonitor iprogressmonitor, ObjectTable table) throws IOException
    {
        int total = table.size();
        dos.writeInt(total);
        int step = total / 16;
        int count = 0;
        for (final Enumeration enumeration = table.elements(); enumeration.hasMoreElements();)
        {
            ProfilerDataSerializer.checkCancelled(iprogressmonitor);
            final TraceEntry traceentry = (TraceEntry) enumeration.nextElement();
            traceentry.write(dos);
            count++;
            if (step != 0 && count % step == 0)
            {
                iprogressmonitor.worked(1);
            }
        }

        if (step == 0)
        {
            iprogressmonitor.worked(16);
        }
        return;
    }

    /**
     * Each MethodStats is read from the stream and stored under its method id, the same key
     * methodStatsFor uses.
     */
    private static void readMethods(DataInputStream datainputStream, int version,
        ProfileData profiledata, IProgressMonitor iprogressmonitor,
        IntObjectTable table) throws IOException
    {
        int count = datainputStream.readInt();

        for (int i = 0; i < count; i++)
        {
            ProfilerDataSerializer.checkCancelled(iprogressmonitor);
            MethodStats methodstats = new MethodStats(datainputStream, version,
                profiledata);
            table.put(methodstats.method.id, methodstats);
        }
        iprogressmonitor.worked(2);
        return;
    }

    private static void writeMethods(DataOutputStream dataoutputStream,
        IProgressMonitor iprogressmonitor, IntObjectTable methodTable) throws IOException
    {
        dataoutputStream.writeInt(methodTable.size());
        for (final Enumeration enumeration = methodTable.elements(); enumeration.hasMoreElements();)
        {
            ProfilerDataSerializer.checkCancelled(iprogressmonitor);
            ((MethodStats) enumeration.nextElement()).write(dataoutputStream);
        }
        iprogressmonitor.worked(2);
        return;
    }

    private static void readThreads(DataInputStream datainputStream, int version,
        ProfileData profiledata, IProgressMonitor iprogressmonitor,
        IntObjectTable table) throws IOException
    {
        int count = datainputStream.readInt();

        for (int i = 0; i < count; i++)
        {
            ProfilerDataSerializer.checkCancelled(iprogressmonitor);
            final ThreadStats threadstats = new ThreadStats(datainputStream,
                version, profiledata);
            table.put(threadstats.thread.id, threadstats);
        }
        iprogressmonitor.worked(2);
        return;

    }

    /**
     * Writes the count and then each ThreadStats, in the layout readThreads reads.
     */
    private static void writeThreads(DataOutputStream dataoutputStream,
        IProgressMonitor iprogressmonitor, IntObjectTable methodTable) throws IOException
    {
        dataoutputStream.writeInt(methodTable.size());
        for (final Enumeration enumeration = methodTable.elements(); enumeration.hasMoreElements();)
        {
            ProfilerDataSerializer.checkCancelled(iprogressmonitor);
            ((ThreadStats) enumeration.nextElement()).write(dataoutputStream);
        }
        iprogressmonitor.worked(2);
        return;
    }

}
