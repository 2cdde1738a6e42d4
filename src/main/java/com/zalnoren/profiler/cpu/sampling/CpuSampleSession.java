/*
 * Collects CPU sample traces, merging identical ones, and derives per-thread and per-method times
 * and session totals from them. New traces enter through addTrace, and recalculate then runs
 * updateCosts, computeSelfTimes and computeTotals in that order, because each later step reads the
 * trace durations and thread totals set by the one before. Sessions loaded from a stream read
 * traces, methods and threads in the same order that writeTo writes them, then rebuild depths,
 * self times and totals. Writing or printing details while sampling is running stops sampling at
 * the current tick, accumulates, and then restarts sampling with empty method statistics. The
 * trace, method and thread tables and the loaders' reserved counters are mostly read and written
 * under profiler.getLock().
 */
package com.zalnoren.profiler.cpu.sampling;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.events.SampleCounts;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.memory.hash.ObjectTable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.ProfilerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * CPU sampling session providing various profiling views
 */
public final class CpuSampleSession extends RealTimeSession {
    /** CPU samples */
    private final ObjectTable traces = new ObjectTable("CpuSampleTraces", 20011);

    /** Table of visited methods */
    private final IntObjectTable methods = new IntObjectTable("CpuSampleMethods", 40009);

    /** Table of visited threads */
    private final IntObjectTable threads = new IntObjectTable("CpuSampleThreads", 1009);

    /**
     * Creates a new CpuSampleSession
     * @param parent
     * @param sampling
     */
    public CpuSampleSession(final ProfileSession parent, final boolean sampling) {
        super(parent);
        parent.setFilter(this, sampling);
    }

    /**
     * Creates a new CpuSampleSession
     * @param channel
     * @param parent
     * @param processor
     */
    public CpuSampleSession(final DataChannel channel, final ProfileSession parent,
            final ProgressListener processor) {
        super(channel, parent, processor);
        parent.setFilter(this, true);
        // Starts a channel session with an empty method table and zeroed loader counts.
        resetSamples();
    }

    /**
     * Creates and reads a CpuSession from the input stream
     * @param input
     * @param parent
     * @param monitor
     * @param version
     * @throws IOException
     */
    public CpuSampleSession(final DataInputStream input, final int version,
            final ProfileSession parent, final IProgressMonitor monitor) throws IOException {
        super(input, version, parent);
        parent.setFilter(this, true);
        // The traces table is not passed in: each trace read here is registered through the
        // parent's registry by CpuSampleTrace.readTrace, which merges duplicates.
        readTraces(input, version, parent, monitor);
        readMethods(input, version, parent, monitor, methods);
        readThreads(input, version, parent, monitor, threads);
        // updateCosts is not run on load, because each trace's duration is read from the stream;
        // only depths, self times and totals are rebuilt from it.
        computeCallDepths();
        computeSelfTimes();
        computeTotals();
    }

    /**
     * Starts CPU sampling session.
     * @param channel
     * @param parent
     * @param processor
     */
    public void start(final DataChannel channel, final ProfileSession parent,
            final ProgressListener processor) {
        super.start(channel, parent, processor);
        // Restarting keeps the stored traces and threads but drops method statistics and loader
        // counts.
        resetSamples();
    }

    /**
     * Restores CPU sampling after accumulation.
     * @param now
     */
    private void restoreSampling(final int now) {
        startAt(now);
        // Only methods and loader counters are cleared; traces and thread records keep their
        // accumulated values across the restart.
        resetSamples();
    }

    /**
     * Resets samples and clears sample counts.
     */
    private void resetSamples() {
        // Clearing holds the same lock that addTrace and the statistics passes use, so none of
        // them sees a half-cleared table.
        synchronized (profiler.getLock()) {
            methods.clear();
            clearSampleCounts();
        }
    }

    /**
     * Clears sample counts for all class loaders.
     */
    public void clearSampleCounts() {
        for (final Enumeration e = profiler.getNames(); e.hasMoreElements();) {
            final LoaderInfo loader = (LoaderInfo) e.nextElement();
            // reserved holds the per-loader duration sum that computeTotals adds to, so it must
            // start from zero before a new pass.
            loader.reserved = 0;
        }
    }

    /**
     * Starts the CPU sampling session of the specified parent on the given
     * channel.
     * @param channel
     * @param parent
     * @return
     */
    public static CpuSampleSession create(final DataChannel channel, final ProfileSession parent) {
        // Returns the parent's registry session after stopping it on the channel and recomputing
        // its statistics; it creates no new instance.
        final CpuSampleSession result = parent.getRegistry();
        result.stop(channel);
        result.recalculate();
        return result;
    }

    /**
     * Updates thread and method times.
     */
    private void updateCosts() {

        // accumulate thread times
        synchronized (profiler.getLock()) {
            // Without real time, thread times come from the sampling window lastTicks..endTicks
            // and from the thread cursor's measured times.
            if (!hasRealTime()) {

                final ThreadInfo[] infos = profiler.getSortedItems(true);
                SampleCounts[] samples = null;

                final ThreadTrace collector = profiler.getCursor();
                if (collector != null) {
                    // samples is parallel to infos, so samples[i] belongs to infos[i]; when there
                    // is no cursor, only totalTime is updated below.
                    samples = collector.computeTimes(infos, lastTicks, endTicks);
                }

                for (int i = 0; i < infos.length; ++i) {
                    final ThreadInfo info = infos[i];
                    // Skips threads whose lifetime misses the window: ended before lastTicks or
                    // started after endTicks; an endTicks of 0 means the thread has not ended.
                    if ((info.endTicks != 0 && info.endTicks < lastTicks) || info.startTicks > endTicks) {
                        continue;
                    }

                    final ThreadRecord r = getOrCreateThread(info);
                    if (r == null) {
                        continue;
                    }

                    if (samples != null) {
                        r.runTime += samples[i].cpu;
                        r.waitTime += samples[i].user + samples[i].blocked + samples[i].waited;
                    }

                    // Clips the thread's lifetime to the window; e.g. start 50, no end, window
                    // 100..400 gives 400 - 100 = 300 ticks added to totalTime.
                    final int threadStart = Math.max(r.thread.startTicks, lastTicks);
                    final int threadEnd = r.thread.endTicks == 0 ? endTicks : Math.min(r.thread.endTicks, endTicks);
                    r.totalTime += threadEnd - threadStart;
                }
            }

            // clear total sample counts
            for (final Enumeration e = threads.elements(); e.hasMoreElements();) {
                final ThreadRecord r = (ThreadRecord) e.nextElement();
                // totalCost is recounted from the traces on every call, so it is zeroed first
                // rather than added to.
                r.totalCost = 0;
            }

            // accumulate total samples per thread
            for (final Enumeration e = getTraces(); e.hasMoreElements();) {
                final CpuSampleTrace trace = (CpuSampleTrace) e.nextElement();
                final ThreadRecord r = getOrCreateThread(trace.thread);
                // totalCost becomes the sum of sampleCount over all traces of the thread.
                r.totalCost += trace.sampleCount;
            }

            // replace total samples by total time
            if (hasRealTime()) {
                for (final Enumeration e = threads.elements(); e.hasMoreElements();) {
                    final ThreadRecord r = (ThreadRecord) e.nextElement();
                    // In real-time mode a thread's total time is its sample count, so the scaling
                    // below is skipped and durations equal sample counts.
                    r.totalTime = (int) r.totalCost;
                }
            }

            for (final Enumeration e = getTraces(); e.hasMoreElements();) {
                final CpuSampleTrace trace = (CpuSampleTrace) e.nextElement();
                final ThreadRecord r = getOrCreateThread(trace.thread);
                trace.duration = trace.sampleCount;
                if (!hasRealTime() && r.totalCost != 0) {
                    // Spreads the thread's measured time over its traces by sample share, e.g. 5
                    // of 20 samples with totalTime 300 gives 5 * 300 / 20 = 75; the long cast
                    // keeps the product from overflowing int, and a thread with no samples keeps
                    // the raw count.
                    trace.duration = (int) ((long) trace.duration * r.totalTime / r.totalCost);
                }
                if (trace.frames.length > 0) {
                    // frames[0] is the sampled frame, so it alone gets own time; deeper frames
                    // below only get total time, and system threads feed the sys fields instead.
                    final MethodRecord m = getOrCreateMethod(trace.frames[0].method);
                    final boolean systemThread = trace.thread.isSystemThread();
                    if (systemThread) {
                        m.sysTotalTime += trace.duration;
                        m.sysOwnTime += trace.duration;
                    }
                    else {
                        m.totalTime += trace.duration;
                        m.ownTime += trace.duration;
                    }
                    final FrameInfo[] frames = trace.frames;
                    for (int f = 1; f < frames.length; ++f) {
                        final MethodRecord m2 = getOrCreateMethod(frames[f].method);
                        // Records the call depth f of this method; method times are added here,
                        // not reset, because the method table is emptied only by resetSamples.
                        m2.addTicks(f);
                        if (systemThread) {
                            m2.sysTotalTime += trace.duration;
                        }
                        else {
                            m2.totalTime += trace.duration;
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the session totals and the sample counts of the class loaders.
     */
    public void computeTotals() {
        synchronized (profiler.getLock()) {
            // Totals are rebuilt from scratch on each call; non-system durations add to callCount
            // and system durations add to sysTicks.
            callCount = 0;
            sysTicks = 0;
            sysOwnTicks = 0;
            childTicks = 0;
            final MethodRef[] runningMethods = profiler.getFrames();
            for (final Enumeration e = getTraces(); e.hasMoreElements();) {
                final CpuSampleTrace trace = (CpuSampleTrace) e.nextElement();
                final boolean systemThread = trace.thread.isSystemThread();
                if (systemThread) {
                    sysTicks += trace.duration;
                }
                else {
                    callCount += trace.duration;
                }
                // Traces whose frames match the profiler's frame list go to childTicks (system) or
                // sysOwnTicks (non-system); all others are charged to the loader found from their
                // frames, if any.
                if (matches(runningMethods, trace.frames)) {
                    if (systemThread) {
                        childTicks += trace.duration;
                    }
                    else {
                        sysOwnTicks += trace.duration;
                    }
                }
                else {
                    final LoaderInfo loader = LoaderInfo.fromFrames(trace.frames);
                    if (loader != null) {
                        loader.reserved += trace.duration;
                    }
                }
            }
        }
    }

    /**
     * Computes each thread's own time.
     */
    private void computeSelfTimes() {
        synchronized (profiler.getLock()) {
            for (final Enumeration e = threads.elements(); e.hasMoreElements();) {
                final ThreadRecord r = (ThreadRecord) e.nextElement();
                // In real-time mode a thread's own count is its total time; otherwise it starts at
                // zero and is summed from its trace durations below.
                r.count = hasRealTime() ? r.totalTime : 0;
            }
            if (!hasRealTime()) {
                for (final Enumeration e = getTraces(); e.hasMoreElements();) {
                    final CpuSampleTrace trace = (CpuSampleTrace) e.nextElement();
                    final ThreadRecord r = getOrCreateThread(trace.thread);
                    r.count += trace.duration;
                }
            }
        }
    }

    /**
     * Adds each method call depth in the trace.
     */
    private void computeCallDepths() {
        // Depth indexes start at 1, so the sampled top frame is never given a depth entry,
        // matching updateCosts.
        for (final Enumeration e = getTraces(); e.hasMoreElements();) {
            final CpuSampleTrace trace = (CpuSampleTrace) e.nextElement();
            if (trace.frames.length > 0) {
                final FrameInfo[] frames = trace.frames;
                for (int i = 1; i < frames.length; ++i) {
                    final MethodRecord m = getOrCreateMethod(frames[i].method);
                    m.addTicks(i);
                }
            }
        }
    }

    /**
     * Stops CPU sampling at the given time and accumulates times.
     * @param now
     */
    public void accumulate(final int now) {
        // Does nothing when sampling is not running, so accumulating twice does not stop or
        // recompute again.
        if (isRunning()) {
            stopAt(now);
            recalculate();
        }
    }

    /**
     * Updates all CPU sampling statistics.
     */
    private void recalculate() {
        updateCosts();
        computeSelfTimes();
        computeTotals();
    }

    /**
     * Writes this CpuSampleSession to the given stream.
     * @param output
     * @param options
     * @param monitor
     * @throws IOException
     */
    public void writeTo(final DataOutputStream output, final PrintOptions options,
            final IProgressMonitor monitor) throws IOException {
        final boolean active = isRunning();
        // Elapsed milliseconds since startTime, truncated to int, serve both as the stop tick and
        // the restart tick.
        final int ticks = (int) (System.currentTimeMillis() - startTime);
        if (active) {
            accumulate(ticks);
        }
        try {
            // Stream order is base session data, then traces, methods and threads, matching the
            // order the reading constructor expects.
            super.writeTo(output, options, monitor);
            writeTraces(output, monitor, traces);
            writeMethods(output, monitor, methods);
            writeThreads(output, monitor, threads);
        } finally {
            if (active) {
                // Runs in finally so sampling restarts even when writing throws.
                restoreSampling(ticks);
            }
        }
    }

    /**
     * Prints the traces, methods and threads of this session as XML.
     */
    public void printTo(final PrintStream output, final PrintOptions options,
            final IProgressMonitor monitor) {
        super.printRealTime(output, "cpuSampling");

        // Progress for traces is 16 units: with 100 traces step is 6, and a unit is reported at 6,
        // 12, ..., 96, giving 16; with fewer than 16 traces step is 0 and all 16 are reported
        // after the loop.
        final int step = traces.size() / 16;
        int count = 0;
        for (final Enumeration e = traces.elements(); e.hasMoreElements();) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final CpuSampleTrace r = (CpuSampleTrace) e.nextElement();
            r.printTo(output, options);
            ++count;
            if (step != 0 && count % step == 0) {
                monitor.worked(1);
            }
        }
        if (step == 0) {
            monitor.worked(16);
        }

        for (final Enumeration e = methods.elements(); e.hasMoreElements();) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final MethodRecord r = (MethodRecord) e.nextElement();
            r.printTo(output, options);
        }
        // Methods and threads each report 2 units after their loop, for a total of 20 units across
        // the three sections.
        monitor.worked(2);

        for (final Enumeration e = threads.elements(); e.hasMoreElements();) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final ThreadRecord r = (ThreadRecord) e.nextElement();
            r.printTo(output, options);
        }
        monitor.worked(2);

        XmlWriter.writeEnd(output, 1, "cpuSampling");
    }

    /**
     * Prints a readable summary of the most costly methods.
     */
    public void printDetails(final PrintStream output, final PrintOptions options,
            final IProgressMonitor monitor) {
        final boolean active = isRunning();
        final int now = (int) (System.currentTimeMillis() - startTime);
        if (active) {
            accumulate(now);
        }

        try {
            // The header shows realTimeTicks formatted with the shared number format.
            final Object[] timeArg = new Object[] {ProfilerUtils.numberFormat.format(realTimeTicks)};
            output.print(NLS.bind(NLSMessages.sessionCpuSampleHeader, timeArg));
            super.printHeader(output, options);
            output.println();

            final Object[] labelArg = new Object[] {options.separator};
            output.println(NLS.bind(NLSMessages.sessionCpuSampleColumns, labelArg));
            // Lists methods ordered by CostComparator; accumulate above has already brought their
            // times up to date.
            printSorted(output, options, methods, new CostComparator(), 20, monitor);

            output.println(NLSMessages.sessionCpuSampleFooter);
        } finally {
            if (active) {
                // Restores sampling in finally, as writeTo does, so a failed print does not leave
                // the session stopped.
                restoreSampling(now);
            }
        }
    }

    public Enumeration getTraces() {
        return traces.elements();
    }

    public int getThreadCount() {
        return threads.size();
    }

    public Enumeration getThreads() {
        return threads.elements();
    }

    public int getMethodCount() {
        return methods.size();
    }

    public Enumeration getMethods() {
        return methods.elements();
    }

    public MethodRecord getOrCreateMethod(final MethodRef method) {
        // Records are keyed by method.hashKey, so refs sharing a hashKey share one record; a
        // missing key creates and stores an empty record.
        MethodRecord result = (MethodRecord) methods.get(method.hashKey);
        if (result == null) {
            result = new MethodRecord(method);
            methods.put(method.hashKey, result);
        }
        return result;
    }

    public ThreadRecord getOrCreateThread(final ThreadInfo thread) {
        // Same lookup-or-create rule as getOrCreateMethod, keyed by thread.hashKey.
        ThreadRecord result = (ThreadRecord) threads.get(thread.hashKey);
        if (result == null) {
            result = new ThreadRecord(thread);
            threads.put(thread.hashKey, result);
        }
        return result;
    }

    /**
     * Adds a thread trace. Returns the trace if there was no previous
     * identical trace or an already registered identical trace.
     * @param trace
     * @return
     */
    CpuSampleTrace addTrace(final CpuSampleTrace trace) {
        synchronized (profiler.getLock()) {
            // Marks the session as having received data before the trace is stored.
            started = true;
            // Looks up an already stored trace identical to the new one; on a match its
            // sampleCount absorbs the new count and the stored instance is returned, so callers
            // must keep using the returned trace.
            CpuSampleTrace result = (CpuSampleTrace) traces.get(trace);
            if (result == null) {
                result = trace;
                traces.put(trace);
            }
            else {
                result.sampleCount += trace.sampleCount;
            }
            return result;
        }
    }

    private static void readTraces(
            final DataInputStream input, final int version,
            final ProfileSession parent, final IProgressMonitor monitor) {
        try {
            // The leading int is the trace count written by writeTraces.
            final int size = input.readInt();
            final int step = size / 16;
            for (int i = 0; i < size; ++i) {
                ProfilerDataSerializer.checkCancelled(monitor);
                CpuSampleTrace.readTrace(input, version, parent);
                // Same 16-unit progress rule as printTo, counted on i + 1 because i starts at 0.
                if (step != 0 && (i + 1) % step == 0) {
                    monitor.worked(1);
                }
            }
            if (step == 0) {
                monitor.worked(16);
            }
        } catch (final Throwable t) {
            // Rethrows IOException and any other failure unchanged without declaring it, so the
            // constructor's caller receives the original exception.
            throw sneakyThrow(t);
        }
    }

    private static void writeTraces(
            final DataOutputStream out, final IProgressMonitor monitor, final ObjectTable traces) {
        try {
            final int size = traces.size();
            // The count is written before the traces so readTraces knows how many records follow.
            out.writeInt(size);
            final int step = size / 16;
            int count = 0;
            for (final Enumeration e = traces.elements(); e.hasMoreElements();) {
                ProfilerDataSerializer.checkCancelled(monitor);
                final CpuSampleTrace r = (CpuSampleTrace) e.nextElement();
                r.write(out);
                ++count;
                if (step != 0 && count % step == 0) {
                    monitor.worked(1);
                }
            }
            if (step == 0) {
                monitor.worked(16);
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void readMethods(
            final DataInputStream input, final int version,
            final ProfileSession parent, final IProgressMonitor monitor,
            final IntObjectTable methods) {
        try {
            final int size = input.readInt();
            for (int i = 0; i < size; ++i) {
                ProfilerDataSerializer.checkCancelled(monitor);
                final MethodRecord r = new MethodRecord(input, version, parent);
                // Stores each record under its method's hashKey, the same key getOrCreateMethod
                // uses, so later lookups find loaded records.
                methods.put(r.method.hashKey, r);
            }
            monitor.worked(2);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void writeMethods(
            final DataOutputStream out, final IProgressMonitor monitor, final IntObjectTable methods) {
        try {
            // Count prefix first, then one record per method, mirroring readMethods.
            out.writeInt(methods.size());
            for (final Enumeration e = methods.elements(); e.hasMoreElements();) {
                ProfilerDataSerializer.checkCancelled(monitor);
                final MethodRecord r = (MethodRecord) e.nextElement();
                r.write(out);
            }
            monitor.worked(2);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void readThreads(
            final DataInputStream input, final int version,
            final ProfileSession parent, final IProgressMonitor monitor,
            final IntObjectTable threads) {
        try {
            final int size = input.readInt();
            for (int i = 0; i < size; ++i) {
                ProfilerDataSerializer.checkCancelled(monitor);
                final ThreadRecord r = new ThreadRecord(input, version, parent);
                // Keyed by the thread's hashKey, matching getOrCreateThread.
                threads.put(r.thread.hashKey, r);
            }
            monitor.worked(2);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void writeThreads(
            final DataOutputStream out, final IProgressMonitor monitor, final IntObjectTable threads) {
        try {
            // Count prefix first, then one record per thread, mirroring readThreads.
            out.writeInt(threads.size());
            for (final Enumeration e = threads.elements(); e.hasMoreElements();) {
                ProfilerDataSerializer.checkCancelled(monitor);
                final ThreadRecord r = (ThreadRecord) e.nextElement();
                r.write(out);
            }
            monitor.worked(2);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as an unchecked type at each call site, so the unchecked cast lets any
     * Throwable escape without a throws clause; the RuntimeException return type only lets callers
     * write throw so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(
            final Throwable ex) throws T {
        throw (T) ex;
    }

}
