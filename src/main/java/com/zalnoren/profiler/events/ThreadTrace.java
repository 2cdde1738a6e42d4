/*
 * Keeps the list of monitor events and session markers of one profiling session and derives
 * per-thread time splits from it. Events arrive through record, called from MonitorEvent's live
 * constructor, and through the marker helpers start, endSession and addEvent. Later additions and
 * the scans in computeTimes and eventsFor synchronize on a lock. computeTimes pairs each enter,
 * wait or sleep event with the next completion event of the same thread and splits every thread's
 * span into user, blocked, waited and remaining cpu ticks. writeTo and the stream constructor
 * store and restore the list after the base session fields.
 */
package com.zalnoren.profiler.events;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.model.session.SessionBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Records the monitor events of the threads during a profiling session.
 */
public final class ThreadTrace extends SessionBase {
    /**
     * MonitorEvent objects in arrival order; findIndex binary-searches them by timestamp, so they
     * must be appended with non-decreasing timestamps.
     */
    public final List events;

    /**
     * Ticks of the latest application-suspend marker added through addEvent; the resume marker
     * sets it back to zero.
     */
    public int suspendTime;

    /**
     * Seeds the list with a session-start marker at startTicks and registers the trace as the
     * session's time collector.
     */
    public ThreadTrace(final DataChannel reader, final ProfileSession data,
            final ProgressListener listener) {
        super(reader, data, listener);
        this.events = new ArrayList();
        final MonitorEvent start = new MonitorEvent((byte) 54,
                this.startTicks);
        this.events.add(start);
        data.setTimeCollector(this);
    }

    public ThreadTrace(final DataInputStream dataInputStream, final int serializationVersion,
            final ProfileSession data, final IProgressMonitor monitor) throws IOException {
        super(dataInputStream, serializationVersion, data);
        data.setTimeCollector(this); // early registration
        // The stream holds the base fields first, then the event count and events, the order
        // writeTo writes them.
        this.events = readEvents(dataInputStream, serializationVersion, data, monitor);
    }

    public void start(final DataChannel reader, final ProfileSession data, final ProgressListener listener) {
        super.start(reader, data, listener);
        final Object lock = this.profiler.getLock();
        synchronized (lock) {
            // A session-continue marker at lastTicks records each restart.
            MonitorEvent restart = new MonitorEvent((byte) -128, this.lastTicks);
            this.events.add(restart);
        }
    }

    /**
     * Stops the session's current trace and then appends the session-end marker at its endTicks
     * before returning that trace.
     */
    public static ThreadTrace endSession(final DataChannel reader, final ProfileSession data) {
        final ThreadTrace sess = data.getCursor();
        sess.stop(reader);
        final Object lock = data.getLock();
        synchronized (lock) {
            final MonitorEvent end = new MonitorEvent((byte) 55, sess.endTicks);
            sess.events.add(end);
        }
        return sess;
    }

    // Adds a synthetic event; app suspend and resume also update suspendTime
    public static void addEvent(final ProfileSession data, final byte type, final int ticks) {
        if (data == null) {
        return;
        }
        // When the session has no counters trace, the new event is built but not stored.
        Object lock = data.getLock();
        synchronized (lock) {
            MonitorEvent evt = new MonitorEvent(type, ticks);
            ThreadTrace trace = data.getCounters();
            if (trace != null) {
                trace.events.add(evt);
                if (type == -127) {
                    trace.suspendTime = ticks;
                } else  if (type == -126) {
                    trace.suspendTime = 0;
                }
            }
        }
    }

    public void accumulate(final int lastTicks) {
        this.stopAt(lastTicks);
        this.refresh();
    }

    protected void stop(final DataChannel reader) {
        super.stop(reader);
        this.refresh();
    }

    private void refresh() {
    }

    /**
     * Writes the base record with the elapsed time, then the event count and each event.
     */
    public void writeTo(final DataOutputStream dataOutputStream, final PrintOptions options, final IProgressMonitor monitor)
        throws IOException {
        super.write(dataOutputStream, options, monitor, this.elapsed());
        writeEvents(dataOutputStream, monitor, this.events);
    }

    public void printTo(final PrintStream printer, final PrintOptions options, final IProgressMonitor monitor) {
        super.printFields(printer, "threads", null, null); //$NON-NLS-1$
        int count = this.events.size();
        // Progress comes in four units: eight events give a unit of two and a worked call after
        // events 2, 4, 6 and 8, while fewer than four events give one call of four after the loop.
        final int progressUnit = count / 4;
        for (int i = 0; i < count; i++) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final MonitorEvent detail = (MonitorEvent)this.events.get(i);
            detail.printTo(printer, options);
            if (progressUnit != 0 && (i + 1) % progressUnit == 0) {
                monitor.worked(1);
            }
        }
        if (progressUnit == 0) {
            monitor.worked(4);
        }
        XmlWriter.endElement(printer, 1, "threads"); //$NON-NLS-1$
    }

    /*
     * Prints session details in simple (timestamp thread type object) rows
     */
    public void printDetails(final PrintStream printer, final PrintOptions options, final IProgressMonitor monitor) {
        // Prints the header, a column line with the separator bound into the message, one row per
        // event and the footer; marker rows and filtered system-thread rows print nothing.
        printer.print(NLSMessages.sessionThreadsHeader);
        super.printHeader(printer, options);
        printer.println();
        final Object[] bindings = { options.separator };
        final String columns = NLS.bind(NLSMessages.sessionThreadsColumns, bindings);
        printer.println(columns);

        int count = this.events.size();
        final int progressUnit = count / 4;
        for (int i = 0; i < count; i++) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final DetailedPrintable detail = (DetailedPrintable)this.events.get(i);
            detail.printDetailsTo(printer, options);
            if (progressUnit != 0 && (i + 1) % progressUnit == 0) {
                monitor.worked(1);
            }
        }
        if (progressUnit == 0) {
            monitor.worked(4);
        }
        printer.println(NLSMessages.sessionThreadsFooter);
    }

    /**
     * Measures from tick zero to startIndex and copies each thread's four counts into the thread
     * info at the same position.
     */
    public void assignTimes(final ThreadInfo[] son, final int startIndex) {
        // compute the times from the beginning and store them in the thread infos
        final SampleCounts[] times = this.computeTimes(son, 0, startIndex);
        for (int i = 0; i < son.length; i++) {
            final ThreadInfo info = son[i];
            info.cpuTicks = times[i].cpu;
            info.userTicks = times[i].user;
            info.blockedTicks = times[i].blocked;
            info.waitedTicks = times[i].waited;
        }
    }
    /**
     * Creates the table of thread times for the threads in infos.
     * The result times array is in the same order as infos.
     *
     * @param infos - thread info array
     * @param start - the interval start ticks
     * @param end - the interval end ticks
     * @return the times, one entry per thread
     */
    public SampleCounts[] computeTimes(final ThreadInfo[] infos, final int start, final int end) {
        // Create the table of counts times
        final SampleCounts[] times = new SampleCounts[infos.length];

        // Map thread keys to indexes
        final IntObjectTable threads = new IntObjectTable("ThreadTimes", infos.length * 2 + 1); //$NON-NLS-1$

        // keep track the last info ticks
        final int[] infoLast = new int[infos.length];
        // infoLast holds each thread's latest counted timestamp and evtLast that event; zero in
        // infoLast means none was seen yet.
        final MonitorEvent[] evtLast = new MonitorEvent[infos.length];

        // compute real end time
        int lastTicks = end;

        // Assign indexes
        for (int i = 0; i < infos.length; i++) {
            final ThreadInfo info = infos[i];
            times[i] = new SampleCounts();
            times[i].user = 0;
            times[i].blocked = 0;
            times[i].waited = 0;
            // lastTicks becomes the latest of end and every thread's start and end ticks, and the
            // event loop can raise it further.
            lastTicks = Math.max(Math.max(lastTicks, info.startTicks), info.endTicks);
            threads.put(info.hashKey, new Integer(i));
        }

        final Object lock = this.profiler.getLock();
        synchronized (lock) {
            // Compute the monitor state times
            final int mark = findIndex(this.events, start);
            if (mark != -1) {
                for (int i = mark; i < this.events.size(); ++i) {
                    final MonitorEvent detail = (MonitorEvent) this.events.get(i);
                    // skip session and application markers
                    if (detail.type == 54 ||
                        detail.type == 55 ||
                        detail.type == -128 ||
                        detail.type == -127 ||
                        detail.type == -126) {
                        continue;
                    }
                    final ThreadInfo info = detail.detail.thread;
                    final int index = (Integer)threads.get(info.hashKey);

                    lastTicks = Math.max(lastTicks, detail.timestamp);

                    switch (detail.type) {
                        case 32:
                        case 37:
                        case 35:
                            if (infoLast[index] != 0) {
                            }

                            // Enter, sleep and wait open a pending state; a second opening
                            // overwrites the first, so only the later timestamp counts.
                            infoLast[index] = detail.timestamp;
                            evtLast[index] = detail;

                            break;

                        case 33:
                        case 36:
                        case 38:

                            int timeStart = infoLast[index];

                            // Without an opening event in the interval, the span starts at the
                            // later of start and the thread's start.
                            if (timeStart == 0) {
                                timeStart = Math.max(start, info.startTicks);
                            }

                            // For example an enter at 100 and an entered at 130 add 30 to user;
                            // code 38 adds to waited and code 36 to blocked.
                            int duration  = detail.timestamp - timeStart;

                            if (detail.type == 33) {
                                times[index].user += duration;
                            } else if (detail.type == 38) {
                                times[index].waited += duration;
                            } else if (detail.type == 36) {
                                times[index].blocked += duration;
                            }

                            infoLast[index] = detail.timestamp; // mark the accumulated time
                            evtLast[index] = detail;
                            break;

                        default:
                            break;
                    }
                }
            }

            for (int i = 0; i < infos.length; ++i) {
                final ThreadInfo info = infos[i];

                // Each span starts at the later of start and the thread's start, and ends at
                // lastTicks when endTicks is zero, otherwise at the earlier of lastTicks and
                // endTicks.
                final int begin = Math.max(start, info.startTicks);
                int finish = Math.min(lastTicks, info.endTicks);
                if (info.endTicks == 0) {
                    // info is still running
                    finish = lastTicks;
                } else if (info.endTicks < start) {
                    // A thread that ended before the interval keeps zero in every count.
                    times[i].cpu = 0;
                    continue;
                }

                times[i].cpu = finish - begin;

                if (evtLast[i] == null) {

                    // With no event of this thread in the interval, its last event before mark
                    // decides the state, and only an opening code charges the whole span. When
                    // mark is -1 the backward scan starts at -2 and finds nothing.
                    final int index = this.findLastIndex(mark, info);
                    if (index != -1) {
                        final MonitorEvent evt = (MonitorEvent) this.events.get(index);

                        if (evt.type == 32
                                || evt.type == 37
                                || evt.type == 35) {
                            this.addTime(times, evt, i, times[i].cpu);
                        }
                    } else {
                        // if there is no previous event for that thread
                        // then add the time according to its state
                        int status = info.getStatus();

                        // With no earlier event at all, status 2 charges the span to user and
                        // status 3 to blocked; any other status leaves it as cpu.
                        switch (status) {
                        case 2:
                            times[i].user += times[i].cpu;
                            break;

                        case 3:
                            times[i].blocked += times[i].cpu;
                            break;
                        default:
                            break;
                        }
                    }
                } else if (infoLast[i] != 0) {
                    // Time from the last counted event to finish goes to that event's count; after
                    // a completion code addTime adds nothing.
                    int dur = finish - infoLast[i];
                    this.addTime(times, evtLast[i], i, dur);
                }
                // For example a 200-tick span with 30 user and 50 blocked leaves 120 cpu ticks.
                times[i].cpu -= times[i].user + times[i].blocked + times[i].waited;
            }
            return times;
        }
    }

    /**
     * Binary search for an event at or after the given start ticks.
     *
     * @param monitorOps the events, ordered by timestamp
     * @param start the start ticks
     * @return the index of the event, or -1 if there is none
     */

    private static int findIndex(final List monitorOps, final int start) {
        // An empty list skips the loop and returns -1; otherwise low and high narrow until at most
        // one apart, then low is tested before high.
        int stop = -1;
        for (int low = 0, high = monitorOps.size() - 1; low <= high;) {
            if ((high - low) <= 1) {
                stop = high;
                if (start <= timestampOf(monitorOps.get(low))) {
                    stop = low;
                } else if ((high - low) == 1 && start <= timestampOf(monitorOps.get(stop))) {
                    // high is the match
                } else {
                    stop = -1;
                }
                break;
            }
            stop = (low + high) / 2;
            // For timestamps 10, 20 and 30 and start 15, the middle 20 sets high to 1, then 10
            // fails and 20 passes, giving 1; a start of 35 gives -1.
            final int diff = start - timestampOf(monitorOps.get(stop));
           if (diff > 0) {
                low = stop;
            } else {
                high = stop;
            }
        }
        return stop;
    }

    private static int timestampOf(final Object evt) {
        final MonitorEvent monitorOp = (MonitorEvent) evt;
        return monitorOp.timestamp;
    }

    /**
     * Enter 32 charges user, sleep 37 waited and wait 35 blocked; completion and marker codes add
     * nothing.
     */
    private static void addTime(final SampleCounts[] times, final MonitorEvent evt, final int i, final int value) {
        if (evt.type == 32) {
            times[i].user += value;
        } else if (evt.type == 37) {
            times[i].waited += value;
        } else if (evt.type == 35) {
            times[i].blocked += value;
        }

    }

    void record(final MonitorEvent mon) {
        // Events of the profiler's own thread are dropped; all others set started and are appended
        // under the lock.
        if (mon.detail != null && mon.detail.thread != null && mon.detail.thread.isProfiler()) {
            return;
        }
        final Object lock = this.profiler.getLock();
        synchronized (lock) {
            this.started = true;
            this.events.add(mon);
        }
    }

    private int findLastIndex(final int start, final ThreadInfo info) {
        // Walks back from just before start, matching the thread by identity, and returns the
        // newest earlier event of that thread.
        for (int i = start - 1; i >= 0; i--) {
            final MonitorEvent evt = (MonitorEvent) this.events.get(i);
            final MonitorDetail threadTrace = evt.detail;
            if (threadTrace != null && info == threadTrace.thread) { return i; }
        }
        return -1;
    }

    public List eventsFor(final ThreadInfo info) {
        final List ret = new ArrayList();
        final Object lock = this.profiler.getLock();
        synchronized (lock) {
            final int mark = findIndex(this.events, info.startTicks);
            if (mark != -1) {
                for (int i = mark; i < this.events.size(); ++i) {
                    final MonitorEvent monitorEvent = (MonitorEvent) this.events.get(i);
                    // Once the thread has ended, the scan stops at the first event later than
                    // endTicks; markers have no detail and are kept with this thread's events.
                    if ((info.endTicks != 0) && monitorEvent.timestamp > info.endTicks) { return ret; }
                    final MonitorDetail threadTrace = monitorEvent.detail;
                    if (threadTrace == null || info == threadTrace.thread) {
                        ret.add(monitorEvent);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads the threads events accumulated in this record.
     */
    private static List readEvents(final DataInputStream dataInputStream, final int serializationVersion, final ProfileSession data, final IProgressMonitor monitor)
            throws IOException {
        // The stored count sizes the list up front; a negative count makes the ArrayList
        // constructor throw IllegalArgumentException.
        final int count = dataInputStream.readInt();
        final List eventsList = new ArrayList(count);
        final int progressUnit = count / 4;
        for (int i = 0; i < count; ++i) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final MonitorEvent mon = new MonitorEvent(dataInputStream, serializationVersion, data);
            eventsList.add(mon);
            if (progressUnit != 0 && (i + 1) % progressUnit == 0) {
                monitor.worked(1);
            }
        }
        if (progressUnit == 0) {
            monitor.worked(4);
        }
        return eventsList;
    }

    /**
     * Writes the event count followed by the events.
     */
    private static void writeEvents(final DataOutputStream dataOutputStream, final IProgressMonitor monitor, final List evts)
            throws IOException {
        final int count = evts.size();
        // The count comes first so readEvents can size its list before reading the events.
        dataOutputStream.writeInt(count);
        final int progressUnit = count / 4;
        for (int i = 0; i < count; ++i) {
            ProfilerDataSerializer.checkCancelled(monitor);
            final MonitorEvent mon = (MonitorEvent) evts.get(i);
            mon.write(dataOutputStream);
            if (progressUnit != 0 && (i + 1) % progressUnit == 0) {
                monitor.worked(1);
            }
        }
        if (progressUnit == 0) {
            monitor.worked(4);
        }
    }
}
