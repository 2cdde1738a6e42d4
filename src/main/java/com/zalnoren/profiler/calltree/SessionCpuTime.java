package com.zalnoren.profiler.calltree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.events.SampleCounts;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 *	Complete information about the execution times for all threads
 *	and internally profiled classes and methods during a profiling session.
 *	It is computed from raw profiling data using a call-tree model.
 *	<p>
 *	The class stores two tables: methodTable and threadTable.
 *	<p>
 *	The class generates the call-tree for a profiling session,
 *	attributes time spent in profiled methods
 *	per method and in total,
 *	and attributes time spent by a thread in methods
 *	per method and in total.
 */
public final class SessionCpuTime extends RealTimeSession {

	/**
	 *	MethodStats for the profiled scope.
	 *	Save timing statistics for every profiled method.
	 */
	private final IntObjectTable methodTable;
	/**
	 *	ThreadNode for every profiled thread.
	 *	Saves thread timing statistics and call-tree information.
	 */
	private final IntObjectTable threadTable;

	/**
	 * Creates an empty session whose method and thread tables are filled later; thisVM is passed
	 * on to the profile session's options.
	 */
	public SessionCpuTime(final ProfileSession profiler, boolean thisVM)
	{
		super(profiler);
		methodTable = new IntObjectTable("CpuTimeMethods", 40009); //$NON-NLS-0$
		threadTable = new IntObjectTable("CpuTimeThreads", 1009); //$NON-NLS-0$

		profiler.setOptions(this, thisVM);
	}

	/**
	 * Creates a session bound to a live data channel and clears per-method own time so the first
	 * attribution starts from total time.
	 */
	public SessionCpuTime(final DataChannel channel, final ProfileSession profiler, final ProgressListener listener)
	{
		super(channel, profiler, listener);
		methodTable = new IntObjectTable("CpuTimeMethods", 40009); //$NON-NLS-0$
		threadTable = new IntObjectTable("CpuTimeThreads", 1009); //$NON-NLS-0$
		profiler.setOptions(this, true);
		clearCounters();
	}

	/**
	 * Reads a saved session, and the order must match writeTo: base state, then methods, then
	 * threads. Totals are recomputed instead of being read from the stream.
	 */
	public SessionCpuTime(final DataInputStream in, int version, final ProfileSession profiler, final IProgressMonitor monitor)
	throws IOException
	{
		super(in, version, profiler);
		methodTable = new IntObjectTable("CpuTimeMethods",40009); //$NON-NLS-0$
		threadTable = new IntObjectTable("CpuTimeThreads",1009); //$NON-NLS-0$
		profiler.setOptions(this, true);
		// Methods have to be loaded before threads, because readThreads calls flushTime, which
		// adds each node to the MethodStats it references.
		readMethods(in, version, profiler, monitor, methodTable);
		readThreads(in, version, profiler, monitor, threadTable);
		computeTotals();
	}

	/**
	 *	Start timing and clear the per-method own time and call-tree information.
	 */
	@Override
	public void start(final DataChannel channel, final ProfileSession profiler, final ProgressListener listener)
	{
		super.start(channel, profiler, listener);
		clearCounters();
	}

	/**
	 * Used after a snapshot of a running session. It restarts timing at the snapshot moment and
	 * clears own time, so the next accumulate does not subtract child time a second time.
	 */
	private void restoreState(int now)
	{
		super.startAt(now);
		clearCounters();
	}

	/**
	 * Setting ownTime and sysOwnTime to -1 tells propagateTime to seed them from the total again.
	 * Dropping children discards call-tree links built by an earlier attribution.
	 */
	private void clearCounters()
	{
		synchronized (profiler.getPayload()) {
			for (final Enumeration enm = getMethodEntries(); enm.hasMoreElements();) {
				final MethodStats node = (MethodStats) enm.nextElement();
				node.ownTime = -1;
				node.sysOwnTime = -1;
				node.children = null;
			}
			resetThreadTimes();
		}
	}

	/**
	 *	Reset the computed CPU time counters per each loader.
	 */
	public void resetThreadTimes()
	{
		for (final Enumeration enm = profiler.getNames(); enm.hasMoreElements();) {
			final LoaderInfo node = (LoaderInfo) enm.nextElement();
			node.reserved = 0;
		}
	}

	/**
	 * Stops the shared CPU session, then attributes and totals it. attributeTime must run before
	 * computeTotals, because the totals read the times it produces.
	 */
	public static SessionCpuTime create(DataChannel channel, ProfileSession profiler) {
		// stop and compute the total timing
		final SessionCpuTime session = profiler.getOptions();
		session.stop(channel);
		session.attributeTime();
		session.computeTotals();
		return session;
	}

	/**
	 *	Compute and attribute per method owntime using the child time.
	 *	Compute the total time consumed by each thread according to the time span
	 *	during which the thread was alive.
	 */
	private void attributeTime()
	{
		synchronized (profiler.getPayload()) {
			// Without real-time data, thread run and wait times come from sampled ticks. With it,
			// the thread total is taken from the root's subtree.
			if (!hasRealTime()) {
				final ThreadInfo[] threads = profiler.getSortedItems(true);
				SampleCounts[] samples = null;
				final ThreadTrace collector = profiler.getCursor();
				if (collector != null) {
					samples = collector.computeTimes(threads, lastTicks, endTicks);
				}
				for (int i = 0; i < threads.length; i++) {
					final ThreadInfo thread = threads[i];
					// Skips threads that ended before the current interval began. An endTicks of 0
					// means the thread is still alive.
					if ((thread.endTicks == 0 || thread.endTicks >= lastTicks) && thread.startTicks <= endTicks) {
						final ThreadNode tree = getThreadStats(thread, true);
						if (tree != null) {
							tree.computeTimes();
							if (samples != null) {
								// The samples array is indexed in parallel with threads, so the
								// collector must return one entry per thread, in the same order.
								tree.runTime += samples[i].cpu;
								tree.waitTime += samples[i].user + samples[i].blocked + samples[i].waited;
							}
							// time span during which the thread was alive within the session
							int start = Math.max(tree.thread.startTicks, lastTicks);
							// The alive span is clamped to the session window. For example, a
							// thread started at 50 and still running, with lastTicks 100 and
							// endTicks 300, adds 300 - 100 = 200.
							int stop = tree.thread.endTicks == 0 ? endTicks : Math.min(tree.thread.endTicks, endTicks);
							tree.totalTime += stop - start;
						}
					}
				}
			}

			for (final Enumeration en = getThreadEntries(); en.hasMoreElements();) {
				final ThreadNode info = (ThreadNode) en.nextElement();
				final MethodNode root = info.getRootNode();
				if (root == null) {
					continue;
				}
				// A root at depth 0 is a synthetic holder, so attribution starts from its first
				// child. Any other root is itself the first real frame.
				MethodNode cur = root.depth == 0 ? root.firstChild : root;
				// we must remove total and leave only owntime
				if (hasRealTime()) {
					info.totalTime = MethodNode.sumTotalTime(cur);
				}
				for (; cur != null; cur = cur.nextSibling) {
					propagateTime(cur, info.thread);
				}
			}
		}
	}

	/**
	 * Own time is the total minus the totals of direct children. For example, a total of 100 with
	 * children at 30 and 20 leaves 50. The child's time is subtracted from the system or the user
	 * own time, depending on the thread.
	 */
	private static void propagateTime(MethodNode node, ThreadInfo thread)
	{
		MethodStats stats = node.stats;
		if (stats != null) {
			// own time starts as the total time; child time is subtracted below
			if (stats.sysOwnTime == -1) {
				stats.sysOwnTime = stats.sysTotalTime;
			}
			if (stats.ownTime == -1) {
				stats.ownTime = stats.totalTime;
			}
		}
		// attribute the time to the children
		for (MethodNode next = node.firstChild; next != null; next = next.nextSibling) {
			propagateTime(next, thread);
			// now when the time is attributed,
			// remove the attributed child time from the own time
			if (stats != null) {
				if (thread.isSystemThread()) {
					stats.sysOwnTime -= next.totalTime;
				} else {
					stats.ownTime -= next.totalTime;
				}
			}
		}
		if (stats != null) {
			stats.addChild(node);
		}
	}

	/**
	 *	By using the root nodes propagate the total consumed time.
	 */
	public void computeTotals()
	{
		synchronized (profiler.getPayload()) {
			// Thread totals go to callCount for non-system threads and to sysTicks for system
			// threads. They are reset here, so repeated calls do not add up.
			callCount = 0;
			sysTicks = 0;
			sysOwnTicks = 0;
			childTicks = 0;
			final MethodRef[] methods = profiler.getFrames();
			for (final Enumeration en = getThreadEntries(); en.hasMoreElements();) {
				final ThreadNode info = (ThreadNode) en.nextElement();
				final MethodNode root = info.getRootNode();
				if (root == null) {
					continue;
				}
				MethodNode cur = root.depth == 0 ? root.firstChild : root;
				int total = 0;
				while (cur != null) {
					sumTime(cur, methods);
					total += cur.totalTime;
					cur = cur.nextSibling;
				}
				// The thread's recorded total wins when it is larger than the sum of its frames,
				// for example when sampled alive time covers idle periods.
				if (total < info.totalTime) {
					total = (int) info.totalTime;
				}
				if (info.thread.isSystemThread()) {
					sysTicks += total;
				} else {
					callCount += total;
				}
			}
		}
	}

	/**
	 *	Sum the time of a subtree. The time of the given methods is counted
	 *	separately and not propagated up; the remaining own time is charged
	 *	to the loader of each method.
	 */
	private int sumTime(MethodNode node, MethodRef methods[])
	{
		// Frames of the listed methods are totalled on their own, in childTicks for system threads
		// and sysOwnTicks otherwise, and their subtree is not walked. The full total is still
		// returned to the caller.
		if (node.stats != null && matches(methods, node.stats.method)) {
			if (node.getThread().thread.isSystemThread()) {
				childTicks += node.totalTime;
			} else {
				sysOwnTicks += node.totalTime;
			}
			// do not allow to propagate up
			return node.totalTime;
		}
		int sum = 0;
		for (MethodNode cur = node.firstChild; cur != null; cur = cur.nextSibling) {
			sum += sumTime(cur, methods);
		}
		// The loader is charged the node's total minus what its children already reported. The
		// node's total is then returned, so each level's time is charged only once. If no loader
		// is found, only the children's sum passes up.
		if (node.stats != null) {
			LoaderInfo loader = LoaderInfo.loaderOf(node.stats.method);
			if (loader != null) {
				loader.reserved += (node.totalTime - sum);
				sum = node.totalTime;
			}
		}
		return sum;
	}

	/**
	 * Re-links the nodes read from a stream into their MethodStats without changing any times,
	 * which were restored as already computed.
	 */
	private static void flushTime(MethodNode node, ThreadInfo thread)
	{
		// attribute the time
		for (MethodNode cur = node.firstChild; cur != null; cur = cur.nextSibling) {
			flushTime(cur, thread);
		}
		MethodStats stats = node.stats;
		if (stats != null) stats.addChild(node);
	}

	/**
	 *	Accumulate statistics at runtime.
	 *	@param now	elapsed time, relative to startTime
	 */
	public void accumulate(int now)
	{
		if (isRunning()) {
			stopAt(now);
			attributeTime();
			computeTotals();
		}
	}

	public void writeTo(final DataOutputStream out, PrintOptions options, final IProgressMonitor monitor)
	throws IOException
	{
		final boolean fRunning = isRunning();
		// The elapsed time is taken once, so accumulate and restoreState use the same instant and
		// no ticks are lost between them.
		final int now = (int) (System.currentTimeMillis() - startTime);
		if (fRunning) {
			accumulate(now);
		}
		try {
			// The order here is the file format that the reading constructor expects.
			super.writeTo(out, options, monitor);
			writeMethods(out, monitor, methodTable);
			writeThreads(out, monitor, threadTable);
		} finally {
			if (fRunning) {
				restoreState(now);
			}
		}
	}

	public void printTo(PrintStream out, PrintOptions options, final IProgressMonitor monitor)
	{
		super.printRealTime(out, "cpuTiming"); //$NON-NLS-0$

		// Progress is reported in 4 units for methods and 16 for threads. If a table has fewer
		// entries than the unit count, nstep is 0 and all units are reported at once after the
		// loop.
		int nstep = methodTable.size() / 4, k = 0;
		for (Enumeration el = methodTable.elements(); el.hasMoreElements();) {
			ProfilerDataSerializer.checkCancelled(monitor);
			final MethodStats node = (MethodStats) el.nextElement();
			node.printTo(out, options);
			if (nstep != 0 && ++k % nstep == 0) {
				monitor.worked(1);
			}
		}
		if (nstep == 0) {
			monitor.worked(4);
		}

		nstep = threadTable.size() / 16;
		k = 0;
		for (Enumeration el = threadTable.elements(); el.hasMoreElements();) {
			ProfilerDataSerializer.checkCancelled(monitor);
			final ThreadNode node = (ThreadNode) el.nextElement();
			node.printTo(out, options);
			if (nstep != 0 && ++k % nstep == 0) {
				monitor.worked(1);
			}
		}
		if (nstep == 0) {
			monitor.worked(16);
		}
		XmlWriter.writeEndTag(out, 1, "cpuTiming"); //$NON-NLS-0$
	}

	public void printDetails(final PrintStream out, PrintOptions options, final IProgressMonitor monitor)
	{
		boolean fRunning = isRunning();
		int now = (int) (System.currentTimeMillis() - startTime);
		if (fRunning) {
			accumulate(now);
		}
		try {
			out.print(NLS.bind(NLSMessages.sessionCpuTimeHeader,
				new Object[] {ProfilerUtils.numberFormat.format(realTimeTicks)}));
			super.printHeader(out, options);
			out.println();
			out.println(NLS.bind(NLSMessages.sessionCpuTimeColumns,
				new Object[] {options.separator}));

			printSorted(out, options, methodTable, new MethodStatsComparator(), 20, monitor);
			out.println(NLSMessages.sessionCpuTimeFooter);
		} finally {
			if (fRunning) {
				restoreState(now);
			}
		}
	}

	/**
	 *	Returns the number of recorded methods.
	 *	@return int the number of recorded methods
	 */
	public int getMethodCount()
	{
		return methodTable.size();
	}

	public Enumeration getMethodEntries()
	{
		return methodTable.elements();
	}

	public int getThreadCount()
	{
		return threadTable.size();
	}

	public Enumeration getThreadEntries()
	{
		return threadTable.elements();
	}

	public MethodStats getMethodStats(final MethodRef method)
	{
		// Creates the entry for the method's id on first lookup, so it never returns null.
		MethodStats stats = (MethodStats) methodTable.get(method.hashKey);
		if (stats == null) {
			stats = new MethodStats(method);
			methodTable.put(method.hashKey, stats);
		}
		return stats;
	}

	/**
	 * Returns null when the thread is unknown and fCreate is false.
	 */
	public ThreadNode getThreadStats(final ThreadInfo info, boolean fCreate)
	{
		ThreadNode tree = (ThreadNode) threadTable.get(info.hashKey);
		if (tree == null && fCreate) {
			tree = new ThreadNode(info);
			threadTable.put(info.hashKey, tree);
		}
		return tree;
	}

	private static void readMethods(final DataInputStream in, int version, final ProfileSession profiler, final IProgressMonitor monitor, final IntObjectTable methodTable)
	throws IOException
	{
		int count = in.readInt();
		int nstep = count / 4;
		for (int k = 0; k < count; k++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			final MethodStats node = new MethodStats(in, version, profiler);
			methodTable.put(node.method.hashKey, node);
			if (nstep != 0 && (k + 1) % nstep == 0) {
				monitor.worked(1);
			}
		}
		if (nstep == 0) {
			monitor.worked(4);
		}
	}

	private static void writeMethods(final DataOutputStream out, final IProgressMonitor monitor, final IntObjectTable methodTable)
	throws IOException
	{
		int count = methodTable.size();
		out.writeInt(count);
		int nstep = count / 4, k = 0;
		for (final Enumeration el = methodTable.elements(); el.hasMoreElements();) {
			ProfilerDataSerializer.checkCancelled(monitor);
			final MethodStats node = (MethodStats) el.nextElement();
			node.write(out);
			if (nstep != 0 && ++k % nstep == 0) {
				monitor.worked(1);
			}
		}
		if (nstep == 0) {
			monitor.worked(4);
		}
	}

	private static void readThreads(final DataInputStream in, int version, final ProfileSession profiler, final IProgressMonitor monitor, final IntObjectTable threadTable)
	throws IOException
	{
		int count = in.readInt();
		int nstep = count / 16;
		for (int k = 0; k < count; k++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			final ThreadNode node = new ThreadNode(in, version, profiler);
			threadTable.put(node.thread.hashKey, node);
			if (node.firstNode != null) {
				flushTime(node.firstNode, node.thread);
			}
			if (nstep != 0 && (k + 1) % nstep == 0) {
				monitor.worked(1);
			}
		}
		if (nstep == 0) {
			monitor.worked(16);
		}
	}

	private static void writeThreads(final DataOutputStream out, final IProgressMonitor monitor, final IntObjectTable threadTable)
	throws IOException
	{
		final int count = threadTable.size();
		out.writeInt(count);
		int nstep = count / 16, k = 0;
		for (final Enumeration el = threadTable.elements(); el.hasMoreElements();) {
			ProfilerDataSerializer.checkCancelled(monitor);
			final ThreadNode node = (ThreadNode) el.nextElement();
			node.write(out);
			if (nstep != 0 && ++k % nstep == 0) {
				monitor.worked(1);
			}
		}
		if (nstep == 0) {
			monitor.worked(16);
		}
	}
}
