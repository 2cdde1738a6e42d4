package com.zalnoren.profiler.calltree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.StackFrame2;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.data.session.base.ProfilerSession;
import com.zalnoren.profiler.events.SampleCounts;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.memory.hash.IntObjectTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Represents the results from a CPU timing session.
 */
public final class CpuTimingSession extends ProfilerSession {
	
	/**
	 * The list of methods encountered in the data. It stores the total
	 * application and system time of the method for all executions in this session.
	 */
	private final IntObjectTable methods = new IntObjectTable("CpuTimeMethods", 40009);
	/**
	 * The list of threads encountered in the data. It stores the total
	 * application and system time of the thread. 
	 */
	private final IntObjectTable threads = new IntObjectTable("CpuTimeThreads", 1009);
	/**
	 * Creates a timing session registered with the given profiler data.
	 * @param profiler the profiler data to register with.
	 * @param isSampled the flag passed on registration.
	 */
	public CpuTimingSession(final ProfileData profiler, final boolean isSampled) {
		super(profiler);
		// Registration happens after the base constructor so the profiler sees a fully built base
		// session.
		profiler.register(this, isSampled);
	}
	
	/**
	 * Creates a timing session from a record.
	 * @param r the record to read.
	 * @param profiler the profiler data for events in this timing session.
	 * @param listener the event listener.
	 */
	public CpuTimingSession(final DataChannel r, final ProfileData profiler, final ProgressListener listener) {
		super(r, profiler, listener);
		profiler.register(this, true);
		// Method times are cleared to -1 so the next updateTimes recomputes them from rawTime and
		// totalTime.
		resetState();
    }

	/**
	 * Reads an uninitialized session from the file.
	 * @param stream the stream to read from.
	 * @param version the file version to read.
	 * @param profiler the data to write to.
	 * @param monitor progress indicator.
	 * @throws IOException
	 */
	public CpuTimingSession(final DataInputStream stream, final int version,
			final ProfileData profiler, final IProgressMonitor monitor) throws IOException {
		super(stream, version, profiler);
		profiler.register(this, true);
		
		readMethods(stream, version, profiler, monitor, methods);
		readThreads(stream, version, profiler, monitor, threads);
		
		// Totals are computed only after both tables are read, since they walk the thread roots
		// that the method times depend on.
		computeTotals();
	}
	
	/**
	 * Restarts the session from a record and resets the method times.
	 * @param r
	 * @param profiler
	 * @param listener
	 */
	public void restart(final DataChannel r, final ProfileData profiler, final ProgressListener listener) {
		super.restart(r, profiler, listener);
		resetState();
	}

	 // Restores the stored state after a temporary update.
	 private void restoreState(final int endTicks) {
		// Resuming and then clearing the method times undoes the temporary endAt and update done
		// for write and printSummary.
		super.resume(endTicks);
		resetState();
	}
	 
	/**
	 * Resets the session state.
	 */
	private void resetState() {
		synchronized(profiler.getLock()) {
			for (Enumeration methods = getMethods(); methods.hasMoreElements();) {
				MethodStats method = (MethodStats)methods.nextElement();
				// -1 marks the time as not yet derived; accumulateTimes refills it on first use.
				method.applicationTime = -1;
				method.systemTime = -1;
				method.cache = null;
			}
			resetThreadCounters();
		}				
	}

	/**
	 * Resets the time counters of all class loaders.
	 */
	public void resetThreadCounters() {
		// The loader reserved field is the per-loader self time accumulated by attributeTime, so
		// it must be zeroed before totals are recomputed.
		for (Enumeration loaders = profiler.getLoaders(); loaders.hasMoreElements();) {
			((LoaderInfo)loaders.nextElement()).reserved = 0;
		}
	}
	
	
	/**
	 * Creates the runtime session from the dump of the session.
	 * @param record the session data to read
	 * @param profiler the data to write to.
	 * @return an initialized session.
	 */
	public static CpuTimingSession create(final DataChannel record, final ProfileData profiler) {
		CpuTimingSession session = profiler.createSession();
		session.resumeFrom(record);
		// Times must be updated before computeTotals, which reads the node and thread times set
		// here.
		session.updateTimes();
		session.computeTotals();
		return session;
	}
	
	/**
	 * Updates the information in the profile from the thread trace data.
	 */
    private void updateTimes() {
		synchronized(profiler.getLock()) {
			if (!isSampled()) {
				ThreadInfo[] threads = profiler.getThreadInfos(true);
				SampleCounts[] sampleCounts = null;
				
				//Compute the time the CPU sampler has reported for all threads
				ThreadTrace sampler = profiler.getTrace();
				if (sampler != null) {
					sampleCounts = sampler.computeTimes(threads, lastTicks, endTicks);
				}
				
				for (int i = 0; i < threads.length; i++) {
					ThreadInfo thread = threads[i];
					// A thread with endTicks 0 is still running; ended threads count only if they
					// ended within this session's window.
					if ((thread.endTicks == 0 || thread.endTicks >= lastTicks) && thread.startTicks <= endTicks) {
						ThreadData threadData = getOrCreateThread(thread, true);
						if (threadData == null) {
							continue;
						}
						
						threadData.resetCounters();
						if (sampleCounts != null) {
							// Indices into sampleCounts line up with threads because both come
							// from the same array passed to computeTimes.
							threadData.sampledTime += sampleCounts[i].sampledTime;
							threadData.sampleCount += sampleCounts[i].sampleCount + sampleCounts[i].extraSampleCount + sampleCounts[i].otherSampleCount;
						}
						
						int startTicks = Math.max(threadData.thread.startTicks, lastTicks);
						int threadEnd = threadData.thread.endTicks == 0 ? endTicks : Math.min(threadData.thread.endTicks, endTicks);
						// CPU time is the wall span overlapping the session, e.g. a thread started
						// at 100 in a window from 50 to 300 adds 200.
						threadData.cpuTime += threadEnd - startTicks;
					}
				}
			}
			
			for (Enumeration threads = getThreads(); threads.hasMoreElements();) {
				ThreadData thread = (ThreadData)threads.nextElement();
				
				CallNode root = thread.rootNode();
				if (root == null) {
					continue;
				}
				// A depth-0 root is a synthetic container, so its children form the top-level list
				// instead.
				if (root.depth == 0) {
					root = root.firstChild;
				}
				
				if (isSampled()) {
					//restore the CPU time for the thread
					thread.cpuTime = CallNode.sumTotalTime(root);
				}

				for (CallNode node = root; node != null; node = node.nextSibling) {
					accumulateTimes(node, thread.thread);
				}
			}			
		}
    }

	/**
	 * Adds the individual call node times to the method statistics.
	 * Uses recursion to accumulate the time.
	 * @param node the next node to add.
	 * @param thread the thread of the node.
	 */
	private static void accumulateTimes(CallNode node, ThreadInfo thread) {
		MethodStats method = node.method;
		if (method != null) {
			// Self time starts from the method's total and each child's time is subtracted below,
			// e.g. 100 with children of 30 and 20 leaves 50.
			if (method.systemTime == -1) {
				method.systemTime = method.rawTime;
			}
			if (method.applicationTime == -1) {
				method.applicationTime = method.totalTime;
			}
		}
		
		CallNode child = node.firstChild;
		while (child != null) {
			accumulateTimes(child, thread);
			
			if (method != null) {
				// Only one of the two times is reduced, chosen by whether the thread is a system
				// thread.
				if (thread.isSystem()) {
					method.systemTime -= child.totalTime;
				} else {
					method.applicationTime -= child.totalTime;
				}
			}
			child = child.nextSibling;
		}

		if (method != null) {
			method.accumulate(node);
		}
	}
	
	/**
	 * Computes the application and system totals.
	 */
	public void computeTotals() {
		synchronized(profiler.getLock()) {
	    	applicationTime = 0;
	    	systemTime = 0;
	    	applicationSelfTime = 0;
	    	systemSelfTime = 0;
	    	
	    	StackFrame2[] omittedMethods = profiler.getFrames();
	    	
	    	for (Enumeration threads = getThreads(); threads.hasMoreElements();) {
	    		ThreadData thread = (ThreadData)threads.nextElement();
	    		
	    		CallNode root = thread.rootNode();
				if (root == null) {
					continue;
				}
				if (root.depth == 0) {
					root = root.firstChild;
				}
				int nodesTime = 0;
				
	    		for (CallNode node = root; node != null; node = node.nextSibling) {
					attributeTime(node, omittedMethods);
					nodesTime += node.totalTime;
	    		}
	    		
	    		// The larger of the tree sum and the measured thread time is used, so untraced
	    		// time still counts toward the totals.
	    		int cpuTime = nodesTime < thread.cpuTime ? (int)thread.cpuTime : nodesTime;
	    		if (thread.thread.isSystem()) {
					systemTime += cpuTime;
				} else {
					applicationTime += cpuTime;
				}
	    	}
		}
    	
	}

	/**
	 * Adds the times of nodes matching the given frames to the self totals,
	 * and the remaining self times to the class loaders of the methods.
	 * @return the time accounted for under the node.
	 */
	private int attributeTime(CallNode node, StackFrame2[] omittedMethods) {
		// A matching frame takes its whole subtree's time as self time and stops the descent, so
		// its children are not given to loaders.
		if (node.method != null && matches(omittedMethods, node.method.frame)) {
			if (node.getThreadData().thread.isSystem()) {
				systemSelfTime += node.totalTime;
			} else {
				applicationSelfTime += node.totalTime;
			}
			return node.totalTime;
		}

		int childrenTime = 0;
		for (CallNode child = node.firstChild; child != null; child = child.nextSibling) {
			childrenTime += attributeTime(child, omittedMethods);
		}
		if (node.method != null) {
			LoaderInfo loader = LoaderInfo.loaderOf(node.method.frame);
			if (loader != null) {
				// The loader receives the node's time minus the part already assigned below, e.g.
				// 100 minus 60 gives 40; the whole node then counts as accounted for.
				loader.reserved += node.totalTime - childrenTime;
				childrenTime = node.totalTime;
			}
		}
		return childrenTime;
	}
    
	/**
	 * Commits the specified thread call traces times to the aggregate tables. 
	 * @param node the root call node to commit.
	 * @param thread the thread of the node.
	 */
	private static void commitNode(final CallNode node, ThreadInfo thread) {
		// Children are committed before the parent, giving a post-order accumulation.
		for (CallNode child = node.firstChild; child != null; child = child.nextSibling) {
			commitNode(child, thread);
		}
		MethodStats method = node.method;
		if (method != null) {
			method.accumulate(node);
		}
	}

	/**
	 * Updates a session that is currently running.
	 * @param endTicks the end time stamp of the update.
	 */
	public void update(int endTicks) {
		if (isActive()) {
			endAt(endTicks);
			updateTimes();
			computeTotals();
		}
	}
	
	/**
	 * Writes the session and updates the information if still running.
	 * @param stream the stream to write to.
	 * @param options the print options.
	 * @param monitor progress indicator.
	 */
	public void write(final DataOutputStream stream, PrintOptions options,
			IProgressMonitor monitor) throws IOException {		
		boolean active = isActive();
		// Ticks are milliseconds since the session start, truncated to int.
		int endTicks = (int)(System.currentTimeMillis() - startTime);
		if (active) {
			update(endTicks);
		}
		
		super.write(stream, options, monitor);
		writeMethods(stream, monitor, methods);
		writeThreads(stream, monitor, threads);
		
		if (active) {
			// The state is restored with the same endTicks so a write leaves a running session as
			// it found it.
			restoreState(endTicks);
		}
	}
	
	/**
	 * Prints the session.
	 * @param stream the data to write to.
	 * @param options the print options.
	 * @param monitor indicates the progress.
	 */
	public void print(final PrintStream stream, final PrintOptions options,
			final IProgressMonitor monitor) {
		super.printSection(stream, "cpuTiming");
		// Progress is reported in 4 units for methods and 16 for threads; when there are too few
		// entries to divide, the full amount is reported at once.
		int methodDelta = methods.size() / 4;
		int count = 0;
		for (Enumeration elements = methods.elements(); elements.hasMoreElements();) {
			ProfilerDataSerializer.checkCancelled(monitor);
			
			MethodStats method = (MethodStats)elements.nextElement();
			method.print(stream, options);
			count++;
			if (methodDelta != 0 && count % methodDelta == 0) {
				monitor.worked(1);
			}
		}
		if (methodDelta == 0) {
			monitor.worked(4);
		}

		int threadDelta = threads.size() / 16;
		count = 0;
		for (Enumeration elements = threads.elements(); elements.hasMoreElements();) {
			ProfilerDataSerializer.checkCancelled(monitor);
			
			ThreadData thread = (ThreadData)elements.nextElement();
			thread.print(stream, options);
			count++;
			if (threadDelta != 0 && count % threadDelta == 0) {
				monitor.worked(1);
			}
		}
		if (threadDelta == 0) {
			monitor.worked(16);
		}
		XmlWriter.writeEnd(stream, 1, "cpuTiming");
	}
	
	/**
	 * Prints the timing session summary to a stream.
	 * @param stream the stream to print to.
	 * @param options the print options.
	 * @param monitor provides progress indication.
	 */
	public void printSummary(final PrintStream stream, PrintOptions options, IProgressMonitor monitor) {
		
		//Update the values if still active.
		boolean active = isActive();
		int endTicks = (int)(System.currentTimeMillis() - startTime);
		if (active) {
			update(endTicks);
		}

		Object[] messageArguments = {ProfilerUtils.numberFormat.format(TICK_NAMES)};
		stream.print(NLS.bind(NLSMessages.sessionCpuTimeHeader, messageArguments));
		super.printHeader(stream, options);
		stream.println();
		
		Object[] messageParams = {options.separator};
		stream.println(NLS.bind(NLSMessages.sessionCpuTimeColumns, messageParams));
		printRecords(stream, options, methods, new TotalTimeComparator(), 20, monitor);
    	stream.println(NLSMessages.sessionCpuTimeFooter);
		
    	if (active) {
			restoreState(endTicks);
		}
    }
	
	// Methods for accessing the tables
	
	public int getMethodCount() {
    	return methods.size();
    }
    
    public Enumeration getMethods() {
    	return methods.elements();
    }
    
    public int getThreadCount() {
    	return threads.size();
    }
    
    public Enumeration getThreads() {
    	return threads.elements();
    }
	
	/**
	 * Adds a new runtime method or gets an existing one with the same id.
	 * @param frame the frame containing the method identifying information.
	 * @return the newly created method statistics, or the existing one.
	 */
	public MethodStats getOrCreateMethod(StackFrame2 frame) {
		MethodStats stats = (MethodStats)methods.get(frame.id);
		if (stats == null) {
			stats = new MethodStats(frame);
			// Methods are keyed by frame id, so two frames with equal ids share one statistics
			// object.
			methods.put(frame.id, stats);
		}
		return stats;
	}

	/**
	 * Adds a new runtime thread or gets an existing one with the same id.
	 * @param thread the data about the thread to add.
	 * @param create indicates whether to create a new object if the thread title does not exist.
	 * @return the newly created thread statistics, or the existing one.
	 */
    public ThreadData getOrCreateThread(ThreadInfo thread, final boolean create) {
		ThreadData data = (ThreadData)threads.get(thread.id);
		// When create is false, an unknown thread returns null.
		if (data == null && create) {
			data = new ThreadData(thread);
			this.threads.put(thread.id, data);
		}
		return data;
	}
    
    // Stream read functions.
    
    /**
	 * Reads all recorded methods from the stream.
	 * @param stream   the stream to read the data from.
	 * @param version  the file version to read
	 * @param profiler the data to write to.
	 * @throws IOException
	 */
	private static void readMethods(final DataInputStream stream, final int version,
			final ProfileData profiler, final IProgressMonitor monitor, final IntObjectTable methods) throws IOException {
		int size = stream.readInt();
		int methodDelta = size / 4;
		for (int i = 0; i < size; i++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			MethodStats method = new MethodStats(stream, version, profiler);
			methods.put(method.frame.id, method);
			if (methodDelta != 0 && (i + 1) % methodDelta == 0) {
				monitor.worked(1);
			}
		}
		if (methodDelta == 0) {
			monitor.worked(4);
		}
	}

	/**
	 * Reads all recorded threads from the stream.
	 * @param stream   the stream to read the data from.
	 * @param version  the file version to read
	 * @param profiler the data to write to.
	 * @throws IOException
	 */
	private static void readThreads(final DataInputStream stream, final int version,
			final ProfileData profiler, IProgressMonitor monitor, IntObjectTable threads) throws IOException {
		int size = stream.readInt();
		int threadDelta = size / 16;
		for (int i = 0; i < size; i++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			ThreadData thread = new ThreadData(stream, version, profiler);
			threads.put(thread.thread.id, thread);
			
			//update the total times from these traces
			CallNode root = thread.root;
			// A thread read from file commits its tree into the method tables immediately, before
			// totals are computed.
			if (root != null) {
				commitNode(root, thread.thread);
			}
			if (threadDelta != 0 && (i + 1) % threadDelta == 0) {
				monitor.worked(1);
			}
		}
		if (threadDelta == 0) {
			monitor.worked(16);
		}
	}

	/**
	 * Writes the methods from this table to a stream.
	 * @param stream the stream to write to.
	 * @param monitor progress indicator.
	 * @param table the table to save.
	 * @throws IOException in case of write errors.
	 */
	private static void writeMethods(final DataOutputStream stream, 
			final IProgressMonitor monitor, final IntObjectTable table) throws IOException {
		int count = table.size();
		stream.writeInt(count);
		
		int methodDelta = count / 4;
		int index = 0;
		for (Enumeration elements = table.elements(); elements.hasMoreElements(); index++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			
			MethodStats entry = (MethodStats)elements.nextElement();
			entry.write(stream);
			if (methodDelta != 0 && (index + 1) % methodDelta == 0) {
				monitor.worked(1);
			}
		}
		if (methodDelta == 0) {
			monitor.worked(4);
		}
	}

	/**
	 * Writes the threads from this table to a stream.
	 * @param stream the stream to write to.
	 * @param monitor progress indicator.
	 * @param table the table to save.
	 * @throws IOException in case of write errors.
	 */
	private static void writeThreads(final DataOutputStream stream, 
			final IProgressMonitor monitor, final IntObjectTable table) throws IOException {
		int count = table.size();
		stream.writeInt(count);
		
		int threadDelta = count / 16;
		int index = 0;
		for (Enumeration elements = table.elements(); elements.hasMoreElements(); index++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			
			ThreadData entry = (ThreadData) elements.nextElement();
			entry.write(stream);
			if (threadDelta != 0 && (index + 1) % threadDelta == 0) {
				monitor.worked(1);
			}
		}
		if (threadDelta == 0) {
			monitor.worked(16);
		}
	}
}
