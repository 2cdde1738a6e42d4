/*
 * Captures one monitor dump: a ThreadRecord for each thread plus the lock monitors that relate
 * those threads. When read from a DataChannel and the session root's extraFlag is set, the
 * monitors are not read directly; they are rebuilt from each thread's owned and waited-on objects.
 * Otherwise the monitors are read as records that each carry a type byte. writeTo and the
 * DataInputStream constructor share one layout: the base header, then the thread list, then the
 * typed monitor list. Both constructors register the dump with the session through setDumpSource.
 * printDetails adds a deadlock report, which uses findDeadlockedThreads.
 */
package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.dump.DumpRecord;
import com.zalnoren.profiler.memory.hash.IntObjectTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Java monitors dump record.
 */
public final class MonitorsDump extends DumpRecord {

	/**
	 * Basic threads information.
	 */
	public final ThreadRecord[] threads;

	/**
	 * Lock monitors information.
	 */
	public final MonitorRecord[] monitors;

	/**
	 * Threads must be read first, because the extraFlag path builds its monitors from the threads'
	 * ownedMonitors and waitingOn fields.
	 */
	public MonitorsDump(DataChannel reader, ProfileSession data, ProgressListener listener, int fmt) throws IOException {
		super(reader, data);
		threads = createThreads(reader, data);
		if (data.getRoot().extraFlag) {
			final boolean debug = false;

			// Combine multiple entries for the same object into a single one.
			IntObjectTable byId= new IntObjectTable("monitors", threads.length); //$NON-NLS-1$
			// Keyed by each monitored object's hashKey, so several reports of the same object
			// collapse into one aggregate.
			IntObjectTable monitors=  new IntObjectTable("monitors", threads.length * 10); //$NON-NLS-1$
			for (int i = 0; i < threads.length; i++) {
				ThreadRecord thread = threads[i];
				byId.put(thread.thread.hashKey, thread);
				if (thread.ownedMonitors != null) {
					for (int j = 0; j < thread.ownedMonitors.length; j++) {
						if (thread.ownedMonitors[j] == null) {
							if (debug) {
								ProfilerUtils.debug("DumpMonitors.<init>", "Owned monitor[" + j + "] is null for: " + thread.thread); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							}
						} else {
							// When an object was already recorded, its count is raised by one;
							// otherwise a new aggregate is created with this thread as owner.
							MonitorAggregate monitor = (MonitorAggregate) monitors.get(thread.ownedMonitors[j].hashKey);
							if (monitor != null) {
								if (debug && thread.thread != monitor.owner) {
									ProfilerUtils.debug("DumpMonitors.<init>", //$NON-NLS-1$
											"Monitor: " + thread.ownedMonitors[j] + " is owned twice by: " + thread.thread + " and: " + monitor.owner); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
								}

								monitor.count++;
							} else {
								monitor = new MonitorAggregate(thread.ownedMonitors[j], thread.thread);
								monitors.put(thread.ownedMonitors[j].hashKey, monitor);
							}
						}
					}
				}
			}

			// This second pass runs only after every owner is known, so a waiter attaches to the
			// aggregate even when the owning thread comes later in the array. A waited-on object
			// that nobody owns gets a new aggregate with a null owner.
			for (int i = 0; i < threads.length; i++) {
				ThreadRecord thread = threads[i];
				if (thread.waitingOn != null) {
					MonitorAggregate monitor = (MonitorAggregate) monitors.get(thread.waitingOn.hashKey);
					if (monitor == null) {
						monitor = new MonitorAggregate(thread.waitingOn, null);
						monitors.put(thread.waitingOn.hashKey, monitor);
					}
					// The thread's status is passed along with it, and the aggregate uses it when
					// recording this waiter.
					monitor.addWaiter(thread.thread, thread.status);
				}

				// These fields are only inputs to this derivation and are not serialized by
				// ThreadRecord.write, so they are cleared once consumed.
				thread.waitingOn = null;
				thread.ownedMonitors = null;
			}
			// Every aggregate becomes an ObjectMonitor, and the monitors appear in the table's
			// enumeration order.
			this.monitors = new MonitorRecord[monitors.size()];
			Enumeration e = monitors.elements();
			for (int i = 0; i < this.monitors.length; i++) {
				MonitorAggregate monitor = (MonitorAggregate) e.nextElement();
				this.monitors[i] = new ObjectMonitor(monitor);
			}
		} else {
			monitors = createMonitors(reader, data);
		}
		data.setDumpSource(this);
	}

	/**
	 * Reads in the same order that writeTo emits.
	 */
	public MonitorsDump(DataInputStream in, int fmt, ProfileSession data, ProgressListener listener, IProgressMonitor m) throws IOException {
		super(in, fmt, data);

		threads = readThreads(in, fmt, data, m);
		monitors = readMonitors(in, fmt, data, m);
		data.setDumpSource(this);
	}

	/**
	 * Field order here must stay in step with the DataInputStream constructor.
	 */
	public void writeTo(DataOutputStream out, final PrintOptions opts, final IProgressMonitor m) {
		super.writeTo(out, opts, m);
		writeThreads(out, m, threads);
		writeMonitors(out, m, monitors);
		m.worked(1);
	}

	public void printTo(PrintStream out, PrintOptions opts, IProgressMonitor m) {
		super.printAttributes(out, "monitors", null, null); //$NON-NLS-1$
		for (int i = 0; i < threads.length; i++) {
			ProfilerDataSerializer.checkCancelled(m);
			threads[i].print(out, opts);
		}
		for (int i = 0; i < monitors.length; i++) {
			ProfilerDataSerializer.checkCancelled(m);
			monitors[i].printTo(out, opts);
		}
		m.worked(1);
		XmlWriter.closeTag(out, 1, "monitors"); //$NON-NLS-1$
	}

	public void printDetails(PrintStream out, PrintOptions opts, IProgressMonitor m) {
		out.print(NLSMessages.dumpMonitorsHeader);
		super.printHeader(out, opts);
		out.println();
		for (int j = 0; j < threads.length; j++) {
			ProfilerDataSerializer.checkCancelled(m);
			threads[j].dump(out, opts);
		}
		out.println();
		for (int j = 0; j < monitors.length; j++) {
			ProfilerDataSerializer.checkCancelled(m);
			monitors[j].printDetailsTo(out, opts);
		}
		dumpDeadlockChain(out, opts);
		m.worked(1);
		out.println(NLSMessages.dumpMonitorsFooter);
	}

	/** @return a list of the currently deadlocked threads. */
	public List findDeadlockedThreads() {
		// Starts from every thread and prunes the list until no more threads can be removed.
		List l = new ArrayList();
		for (int i = 0; i < threads.length; i++) {
			l.add(threads[i].thread);
		}
		boolean done = false;
		// Each pass drops any thread that is not blocked entering a monitor whose owner is still
		// in the list. What remains are threads in an ownership cycle, plus threads blocked behind
		// one. Example: T1 waits on M1, which T2 owns; T2 waits on M2, which T1 owns; T3 waits on
		// M1. All three stay, while an idle T4 is removed in the first pass.
		while (!done) {
			done = true;
			for (int i = 0; i < l.size(); i++) {
				boolean signalled = false;
				for (int j = 0; j < monitors.length; j++) {
					if (l.contains(monitors[j].owner) && monitors[j].entryWaiters != null) {
						for (int k = 0; k < monitors[j].entryWaiters.length; k++) {
							if (monitors[j].entryWaiters[k] == l.get(i)) {
								signalled = true;
							}
						}
					}
				}
				if (!signalled) {
					// Removing an element shifts the next one into index i, which the loop then
					// skips in this pass; setting done to false guarantees another pass checks it.
					l.remove(i);
					done = false;
				}
			}
		}
		return l;
	}

	private static ThreadRecord[] createThreads(final DataChannel reader, ProfileSession data) {
		int total = reader.readInt();
		ThreadRecord[] trs = new ThreadRecord[total];
		for (int j = 0; j < total; j++) {
			trs[j] = new ThreadRecord(reader, data);
		}
		return trs;
	}

	private static ThreadRecord[] readThreads(DataInputStream in, int d, ProfileSession data, IProgressMonitor m) throws IOException {
		int total = in.readInt();
		ThreadRecord[] trs = new ThreadRecord[total];
		for (int j = 0; j < total; j++) {
			ProfilerDataSerializer.checkCancelled(m);
			trs[j] = new ThreadRecord(in, d, data);
		}
		return trs;
	}

	private static void writeThreads(DataOutputStream out, final IProgressMonitor m, final ThreadRecord[] threads) {
		try {
			int total = threads.length;
			out.writeInt(total);
			for (int i = 0; i < total; i++) {
				ProfilerDataSerializer.checkCancelled(m);
				ThreadRecord tr = threads[i];
				tr.write(out);
			}
		} catch (Throwable t) {
			// Re-throws checked IOExceptions from the stream unchanged, even though this method
			// declares none.
			throw sneakyThrow(t);
		}
	}

	private static MonitorRecord[] createMonitors(final DataChannel reader, ProfileSession data) throws IOException {
		int count = reader.readInt();
		MonitorRecord[] mons = new MonitorRecord[count];
		// Kept only so the error message can name the sub-record type read just before an unknown
		// one.
		byte prev = -1;
		for (int j = 0; j < count; j++) {
			byte type = reader.readByte();
			mons[j] = createMonitor(reader, data, type);
			if (mons[j] == null) {
				throw new IOException("Unknown monitors dump type = " + type + ", previous sub-record type = " + prev); //$NON-NLS-1$ //$NON-NLS-2$
			}
			prev = type;
		}
		return mons;
	}

	private static MonitorRecord[] readMonitors(DataInputStream in, int fmt, ProfileSession data, IProgressMonitor m) throws IOException {
		int total = in.readInt();
		MonitorRecord[] mons = new MonitorRecord[total];
		byte prev = -1;
		for (int j = 0; j < total; j++) {
			ProfilerDataSerializer.checkCancelled(m);
			byte type = in.readByte();
			mons[j] = readMonitor(in, fmt, data, type);
			if (mons[j] == null) {
				throw new IOException("Unknown monitors dump type = " + type + ", previous sub-record type = " + prev); //$NON-NLS-1$ //$NON-NLS-2$
			}
			prev = type;
		}
		return mons;
	}

	private static void writeMonitors(DataOutputStream out, final IProgressMonitor m, final MonitorRecord[] monitors) {
		try {
			int total = monitors.length;
			out.writeInt(total);
			for (int i = 0; i < total; i++) {
				ProfilerDataSerializer.checkCancelled(m);
				MonitorRecord record = monitors[i];
				out.writeByte(record.typeCode());
				record.write(out);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Codes match typeCode(): 1 is an object monitor and 2 is a raw monitor. Any other code yields
	 * null, which makes the caller throw an IOException.
	 */
	private static MonitorRecord createMonitor(DataChannel reader, ProfileSession data, byte type) {
		if (type == 2) {
			return new RawMonitor(reader, data);
		} else if (type == 1) {
			return new ObjectMonitor(reader, data);
		} else {
			return null;
		}
	}

	private static MonitorRecord readMonitor(DataInputStream in, int fmt, ProfileSession data, byte type) throws IOException {
		if (type == 2) {
			return new RawMonitor(in, fmt, data);
		} else if (type == 1) {
			return new ObjectMonitor(in, fmt, data);
		} else {
			return null;
		}
	}

	/**
	 * For each deadlocked thread, prints the thread, then each monitor it is blocked entering
	 * along with that monitor's owner, then its stack through ThreadRecord.dump. That dump prints
	 * nothing for system threads when opts excludes them.
	 */
	private void dumpDeadlockChain(PrintStream out, PrintOptions opts) {
		List l = findDeadlockedThreads();
		if (l.isEmpty()) {
			return;
		}

		out.println();
		out.println(NLSMessages.dumpMonitorsDeadlock);
		for (int i = 0; i < l.size(); i++) {
			out.println(l.get(i).toString());
			for (int j = 0; j < monitors.length; j++) {
				if (l.contains(monitors[j].owner) && monitors[j].entryWaiters != null) {
					for (int k = 0; k < monitors[j].entryWaiters.length; k++) {
						if (monitors[j].entryWaiters[k] == l.get(i)) {
							out.print("  "); //$NON-NLS-1$
							out.print(NLSMessages.dumpMonitorsDeadlockWait);
							out.println(monitors[j].toString());
							out.print("  "); //$NON-NLS-1$
							out.print(NLSMessages.dumpMonitorsDeadlockOwned);
							out.println(ThreadInfo.nameOf(monitors[j].owner));
						}
					}
				}
			}
			for (int j = 0; j < threads.length; j++) {
				if (threads[j].thread == l.get(i)) {
					threads[j].dump(out, opts);
					break;
				}
			}
		}
	}

	/** Rethrows any throwable, including checked exceptions, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call sites, so the compiler demands no throws
		// clause. The RuntimeException return type lets callers write "throw sneakyThrow(t)" so
		// the compiler sees that the method ends there.
		throw (T) thrown;
	}

}
