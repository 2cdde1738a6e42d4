/*
 * Holds the profiler's registries of threads, class loaders, classes, methods, frames and heap
 * objects, along with the current profiling sessions, dumps and method filters, guarded mostly by
 * one monitor object. Threads, loaders, classes and methods each have a live table, looked up by
 * the agent's current key, and an all table, looked up by the store's own id. Get-or-create
 * lookups register a missing entry and mark the store dirty. Removal calls drop an entry only from
 * the live table and zero its key, so history survives. Threads, classes and methods draw ids from
 * one shared counter that starts at 12; heap objects draw keys from a second counter that starts
 * at 1.
 */
package com.zalnoren.profiler.model;

import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.PrimitiveArrayClass;
import com.zalnoren.profiler.vm.VmSnapshot;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.HeapSnapshot;
import com.zalnoren.profiler.heap.StackTrace;

import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.memory.hash.ChainedHashtable;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.memory.hash.KeyedEntryTable;
import com.zalnoren.profiler.memory.hash.LongObjectTable;
import com.zalnoren.profiler.memory.hash.ObjectTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public final class ProfilerStore implements ProfileSession {

	/**
	 * Builds the frame table, the two trace caches with prime initial capacities, and the heap
	 * snapshot that createEntry uses for source type 1; the snapshot receives this store.
	 */
	public ProfilerStore() {

		frames = new LongObjectTable("Frames", 20011);
		allocTraces = createCache("AllocTraces", 20011);
		monitorTraces = createCache("MonitorTraces", 5003);

		objectTable = new HeapSnapshot(0, this);
	}

	private static ObjectTable createCache(final String name, final int size) {
		return new ObjectTable(name, size);
	}

	/**
	 * Shared monitor for most table and session access; getPayload and getLock both return it so
	 * callers can hold it across several calls.
	 */
	private final Object lock = new Object();
	private AgentHeader settings;

	/**
	 * Threads currently reported by the agent, found by agent key; getNode removes entries.
	 */
	private final ChainedHashtable liveThreads = new ChainedHashtable("LiveThreads", 1009);

	/**
	 * Every ThreadInfo ever registered, found by store id; nothing here removes entries, so
	 * removed threads still appear in getVersion, getKeys and getSortedItems.
	 */
	private final KeyedEntryTable allThreads = new KeyedEntryTable("AllThreads", 1009);
	private final IntObjectTable liveClassLoaders = new IntObjectTable("LiveClassLoaders", 3001);
	/**
	 * Keyed by the loader object's hashKey, not by the agent key used in liveClassLoaders.
	 */
	private final IntObjectTable allClassLoaders = new IntObjectTable("AllClassLoaders", 3001);
	private final ChainedHashtable liveClasses = new ChainedHashtable("LiveClasses", 10007);

	/**
	 * When the header's jvmti flag is off, addSink adds eight primitive array classes here, and
	 * getStats subtracts them again.
	 */
	private final KeyedEntryTable allClasses = new KeyedEntryTable("AllClasses", 10007);
	private final ChainedHashtable liveMethods = new ChainedHashtable("LiveMethods", 40009);

	private final KeyedEntryTable allMethods = new KeyedEntryTable("AllMethods", 40009);
	private final LongObjectTable frames;
	private final ObjectTable allocTraces;
	private final ObjectTable monitorTraces;
	private final HeapSnapshot objectTable;

	private MemorySession activeTable;
	private CpuSampleSession cpuProfile;
	private SessionCpuTime memoryProfile;
	private ThreadTrace threadProfile;
	private VmSession eventProfile;

	private HeapDump cpuLog;
	private MonitorsDump gcLog;

	/**
	 * threadLimit and stackDepth are set by moveItem and reported by getStats; sampleInterval is
	 * set by removeFrame.
	 */
	private int stackDepth;
	private int threadLimit;
	private int sampleInterval;
	private boolean dirty;

	/**
	 * Each call to findItem, getFrame, findThread or size advances this shared counter.
	 */
	private int nextId = 12;
	/**
	 * Used by createEntry when the size is 0, and by count and capacity.
	 */
	private int nextObjectId = 1;
	private boolean finished;

	private MethodRef[] includeFilters;
	private MethodRef[] excludeFilters;
	private MethodRef startMethod;
	private MethodRef stopMethod;
	private MethodRef breakMethod;

	@Override
	public AgentHeader getRoot() {
		return settings;
	}

	@Override
	public void addSink(final AgentHeader sink) {

		// The header is stored before the jvmti check. getStats reads settings without a null
		// check, so addSink must run before getStats.
		this.settings = sink;

		if (this.settings.jvmti) {
			return;
		}

		// Registers one primitive array class for each type byte from 4 to 11, eight in all.
		for (int i = 4; i <= 11; i++) {
			allClasses.put(new PrimitiveArrayClass((byte) i));
		}
	}

	@Override
	public Object getPayload() {
		return lock;
	}

	@Override
	public Object getLock() {
		return lock;
	}

	@Override
	public void setEnabled(final boolean value) {
		synchronized (lock) {
			this.dirty = value;
		}
	}

	// Thread index
	@Override
	public int getVersion() {
		// Counts every thread ever registered, not just the live ones.
		return allThreads.size();
	}

	@Override
	public Enumeration getKeys() {
		return allThreads.elements();
	}

	@Override
	public ThreadInfo[] getSortedItems(final boolean includeSystem) {

		final ArrayList list = new ArrayList(allThreads.size());
		for (final Enumeration e = allThreads.elements(); e.hasMoreElements();) {
			final ThreadInfo info = (ThreadInfo) e.nextElement();
			if (includeSystem || !info.isSystemThread()) {
				list.add(info);
			}
		}
		return (ThreadInfo[]) list.toArray(new ThreadInfo[list.size()]);
	}

	@Override
	public ThreadInfo getElementAt(final int index) {
		synchronized (lock) {
			return (ThreadInfo) liveThreads.get(index);
		}
	}

	@Override
	public ThreadInfo findItem(final int threadKey, final boolean active) {
		if (threadKey == 0) {
			return null;
		}
		synchronized (lock) {
			ThreadInfo ti = (ThreadInfo) liveThreads.get(threadKey);
			if (ti == null) {
				ti = new ThreadInfo(nextId++);
				ti.intKey = threadKey;
				dirty = true;
				liveThreads.put(ti);
				allThreads.put(ti);
			}
			return ti;
		}
	}

	@Override
	public ThreadInfo getItem(final int index) {
		synchronized (lock) {
			ThreadInfo dataThread = (ThreadInfo) allThreads.get(index);
			if (dataThread == null) {
				dataThread = new ThreadInfo(index);
				dirty = true;
				allThreads.put(dataThread);
			}
			return dataThread;
		}
	}

	@Override
	public ThreadInfo getNode(final int threadKey) {
		synchronized (lock) {
			dirty = true;
			final ThreadInfo dataThread = (ThreadInfo) liveThreads.remove(threadKey);
			if (dataThread != null) {
				dataThread.intKey = 0;
			}
			return dataThread;
		}
	}

	// ClassLoader index
	@Override
	public int getDepth() {
		return allClassLoaders.size();
	}

	@Override
	public Enumeration getNames() {
		return allClassLoaders.elements();
	}

	@Override
	public LoaderInfo getValueAt(final int index) {
		return (LoaderInfo) allClassLoaders.get(index);
	}

	@Override
	public LoaderInfo getValue(final String loaderName) {
		synchronized (lock) {
			if (loaderName != null) {
				for (final Enumeration e = allClassLoaders.elements(); e.hasMoreElements();) {
					final LoaderInfo clInfo = (LoaderInfo) e.nextElement();
					if (loaderName.equals(clInfo.name)) {
						return clInfo;
					}
				}
			}
			return null;
		}
	}

	@Override
	public LoaderInfo findNode(final int classLoader, final boolean active) {
		synchronized (lock) {
			LoaderInfo clInfo = (LoaderInfo) liveClassLoaders.get(classLoader);
			if (clInfo == null) {
				final HeapObject o = createEntry(classLoader, 0, 1);
				clInfo = new LoaderInfo(o);
				dirty = true;
				liveClassLoaders.put(classLoader, clInfo);
				allClassLoaders.put(o.hashKey, clInfo);
			}
			return clInfo;
		}
	}

	@Override
	public LoaderInfo findByKind(final HeapObject loader) {
		synchronized (lock) {
			LoaderInfo clInfo = (LoaderInfo) allClassLoaders.get(loader.hashKey);
			if (clInfo == null) {
				clInfo = new LoaderInfo(loader);
				dirty = true;
				allClassLoaders.put(loader.hashKey, clInfo);
			}
			return clInfo;
		}
	}


	// Class index
	@Override
	public int getFlags() {
		return allClasses.size();
	}

	@Override
	public Enumeration getEntries() {
		return allClasses.elements();
	}

	@Override
	public ClassInfo getEntry(final String className) {
		synchronized (lock) {
			if (className != null) {
				for (final Enumeration e = allClasses.elements(); e.hasMoreElements();) {
					final ClassInfo clInfo = (ClassInfo) e.nextElement();
					if (className.equals(clInfo.getName2())) {
						return clInfo;
					}
				}
			}
			return null;
		}
	}

	@Override
	public ClassInfo getFrame(final int classKey, final boolean active) {
		synchronized (lock) {
			ClassInfo clInfo = (ClassInfo) liveClasses.get(classKey);
			if (clInfo == null) {
				clInfo = new ClassInfo(nextId++);
				clInfo.intKey = classKey;
				dirty = true;
				liveClasses.put(clInfo);
				allClasses.put(clInfo);
			}
			return clInfo;
		}
	}

	@Override
	public ClassInfo getFrameAt(final int index) {
		synchronized (lock) {
			ClassInfo clInfo = (ClassInfo) allClasses.get(index);
			if (clInfo == null) {
				clInfo = new ClassInfo(index);
				dirty = true;
				allClasses.put(clInfo);
			}
			return clInfo;
		}
	}

	@Override
	public ClassInfo getThread(final int classKey) {
		synchronized (lock) {
			// Remove class and its methods from live cache
			dirty = true;
			final ClassInfo clInfo = (ClassInfo) liveClasses.remove(classKey);
			if (clInfo != null) {
				clInfo.intKey = 0;
				if (clInfo.methods != null) {
					for (int i = 0; i < clInfo.methods.length; i++) {
						final MethodRef mInfo = clInfo.methods[i];
						liveMethods.remove(mInfo.intKey);
						mInfo.intKey = 0;
					}
				}
			}
			return clInfo;
		}
	}

	// Method/Frame cache
	@Override
	public MethodRef getRecord(final int methodKey) {
		synchronized (lock) {
			return (MethodRef) liveMethods.get(methodKey);
		}
	}

	@Override
	public MethodRef findThread(final int methodKey, final boolean active) {
		synchronized (lock) {
			MethodRef mInfo = (MethodRef) liveMethods.get(methodKey);
			if (mInfo == null) {
				mInfo = new MethodRef(nextId++);
				mInfo.intKey = methodKey;
				dirty = true;
				liveMethods.put(mInfo);
				allMethods.put(mInfo);
			}
			return mInfo;
		}
	}

	@Override
	public MethodRef getThreadAt(final int index) {
		synchronized (lock) {
			MethodRef mInfo = (MethodRef) allMethods.get(index);
			if (mInfo == null) {
				mInfo = new MethodRef(index);
				dirty = true;
				allMethods.put(mInfo);
			}
			return mInfo;
		}
	}

	@Override
	public FrameInfo getSlot(final MethodRef mInfo, final int lineNo) {
		// method key in the high 32 bits, line number in the low 32 bits
		final long fKey = ((long) mInfo.hashKey << 32) | (((long) lineNo) & 0x00000000FFFFFFFFL);
		FrameInfo frame = (FrameInfo) frames.get(fKey);
		if (frame == null) {
			frame = new FrameInfo(mInfo, lineNo);
			frames.put(fKey, frame);
		}
		return frame;
	}

	@Override
	public StackTrace normalize(final StackTrace stack) {
		return stack;
	}

	@Override
	public HeapObject createEntry(final int objectId, final int size, final int sourceType) {
		HeapObject object = null;
		if (sourceType != 1 && (activeTable != null)) {
			object = activeTable.getLiveObject(objectId);
		}

		if (object == null) {
			if (sourceType != 0) {
				object = objectTable.getLiveObject(objectId);
			}
			if ((object == null) && (sourceType != 2)) {
				int objectSize = size;
				// With size 0 and nextObjectId 7, the object is built with 7 and the counter moves
				// to 8; a nonzero size is passed unchanged.
				if (objectSize == 0) { // 0 requests the next free key
					objectSize = nextObjectId++;
				}
				object = new HeapObject(objectSize);
				object.intKey = objectId;
				if (sourceType == 1) {
					objectTable.addLiveObject(object);
				} else {
					// With no active session, a type 0 object is returned but stored nowhere, so
					// the next call with the same id builds a new one.
					if (activeTable != null) {
						activeTable.addLiveObject(object);
					}
				}
			}
		}
		return object;
	}

	@Override
	public void setRange(final int _oldKey, final int _newKey) {
		ClassInfo clInfo = (ClassInfo) liveClasses.remove(_oldKey);
		if (clInfo != null) {
			liveClasses.remove(_newKey);
			clInfo.intKey = _newKey;
			liveClasses.put(clInfo);
		}

		LoaderInfo loader = (LoaderInfo) liveClassLoaders.remove(_oldKey);
		if (loader != null) {
			liveClassLoaders.remove(_newKey);
			liveClassLoaders.put(_newKey, loader);
		}
	}

	@Override
	public void removeItem(final int classLoaderKey) {
		LoaderInfo clInfo = (LoaderInfo) liveClassLoaders.remove(classLoaderKey);
		if (clInfo != null) {
			clInfo.flags = 3;
		}
	}

	@Override
	public void moveItem(final int threadLimit, final int stackDepth) {
		synchronized (lock) {
			this.threadLimit = threadLimit;
			this.stackDepth = stackDepth;
		}
	}

	@Override
	public void removeFrame(final int sampleInterval) {
		synchronized (lock) {
			this.sampleInterval = sampleInterval;
		}
	}

	@Override
	public VmSnapshot getStats() {
		synchronized (lock) {
			int totalClasses = allClasses.size() - liveClasses.size();
			if (!settings.jvmti) {
				totalClasses -= 8;
			}
			if (activeTable != null && activeTable.isRunning()) {
				return new VmSnapshot(activeTable.liveBytes + activeTable.sysLiveBytes,
						activeTable.movedBytes + activeTable.sysMovedBytes, activeTable.freedBytes + activeTable.sysFreedBytes,
						activeTable.liveInsts + activeTable.sysLiveInsts, activeTable.movedInsts + activeTable.sysMovedInsts,
						activeTable.freedInsts + activeTable.sysFreedInsts,
						activeTable.liveBytesInArrays + activeTable.sysLiveBytesInArrays,
						activeTable.liveInstsInArrays + activeTable.sysLiveInstsInArrays,
						liveThreads.size(), liveClassLoaders.size(), liveClasses.size(), totalClasses, threadLimit, stackDepth);
			}
			return new VmSnapshot(-1, -1L, -1L, -1, -1L, -1L, -1, -1, liveThreads.size(), liveClassLoaders.size(),
					liveClasses.size(), totalClasses, threadLimit, stackDepth);
		}
	}

	@Override
	public HeapSnapshot getSnapshot() {
		return objectTable;
	}

	@Override
	public MemorySession getIndex() {
		synchronized (lock) {
			return activeTable;
		}
	}

	@Override
	public MemorySession getBuffer() {
		return activeTable;
	}

	@Override
	public void setMarker(final MemorySession heap) {
		synchronized (lock) {
			activeTable = heap;
		}
	}

	@Override
	public RealTimeSession getSamples() {
		synchronized (lock) {
			return memoryProfile != null ? memoryProfile : cpuProfile;
		}
	}

	@Override
	public RealTimeSession getTable() {
		return memoryProfile != null ? memoryProfile : cpuProfile;
	}

	@Override
	public CpuSampleSession getVisitor() {
		synchronized (lock) {
			return cpuProfile;
		}
	}

	@Override
	public CpuSampleSession getRegistry() {
		return cpuProfile;
	}

	@Override
	public void setFilter(final CpuSampleSession profile, final boolean synchronize) {
		synchronized (lock) {
			if (synchronize) {
				memoryProfile = null;
			}
			cpuProfile = profile;
		}
	}

	@Override
	public SessionCpuTime getSource() {
		synchronized (lock) {
			return memoryProfile;
		}
	}

	@Override
	public SessionCpuTime getOptions() {
		return memoryProfile;
	}

	@Override
	public void setOptions(final SessionCpuTime profile, final boolean synchronize) {
		synchronized (lock) {
			if (synchronize) {
				cpuProfile = null;
			}
			memoryProfile = profile;
		}
	}

	@Override
	public ThreadTrace getCounters() {
		synchronized (lock) {
			return threadProfile;
		}
	}

	@Override
	public ThreadTrace getCursor() {
		return threadProfile;
	}

	@Override
	public void setTimeCollector(final ThreadTrace profile) {
		synchronized (lock) {
			threadProfile = profile;
		}
	}

	@Override
	public VmSession getAnnotations() {
		synchronized (lock) {
			return eventProfile;
		}
	}

	@Override
	public VmSession getSink() {
		return eventProfile;
	}

	@Override
	public void setConfig(final VmSession profile) {
		synchronized (lock) {
			eventProfile = profile;
		}
	}

	@Override
	public HeapDump getSettings() {
		synchronized (lock) {
			return cpuLog;
		}
	}

	@Override
	public void setDump(final HeapDump log) {
		synchronized (lock) {
			cpuLog = log;
		}
	}

	@Override
	public MonitorsDump getFilter() {
		synchronized (lock) {
			return gcLog;
		}
	}

	@Override
	public void setDumpSource(final MonitorsDump log) {
		synchronized (lock) {
			gcLog = log;
		}
	}

	@Override
	public void reset() {
	}

	public void accumulateTime() {
		// Elapsed milliseconds since the header's start time, or since 0 when no header is set,
		// are narrowed to int. The value is then passed to each of the five sessions that is not
		// null.
		synchronized (lock) {
			final long startTime = settings == null ? 0 : settings.startTime;
			final int elapsed = (int) (System.currentTimeMillis() - startTime);
			addTimeTo(activeTable, elapsed);
			addTimeTo(cpuProfile, elapsed);
			addTimeTo(memoryProfile, elapsed);
			addTimeTo(threadProfile, elapsed);
			addTimeTo(eventProfile, elapsed);
		}
	}

	private static void addTimeTo(final SessionBase dataModel, final int elapsed) {
		if (dataModel != null) {
			dataModel.accumulate(elapsed);
		}
	}

	@Override
	public int size() {
		return nextId++;
	}

	@Override
	public int count() {
		return nextObjectId;
	}

	@Override
	public int capacity() {
		return nextObjectId++;
	}

	@Override
	public boolean isEmpty() {
		// True only after compact; nothing here clears it.
		return finished;
	}

	@Override
	public void compact() {
		finished = true;
	}

	@Override
	public MethodRef[] getItems() {
		synchronized (lock) {
			return includeFilters;
		}
	}

	@Override
	public void setItems(final MethodRef[] method) {
		synchronized (lock) {
			if (Arrays.equals(method, includeFilters)) {
				return;
			}
			includeFilters = method;
			if (activeTable != null && !activeTable.isRunning()) {
				activeTable.refreshCounters();
			}
		}
	}

	@Override
	public MethodRef[] getFrames() {
		synchronized (lock) {
			return excludeFilters;
		}
	}

	@Override
	public void setFrames(final MethodRef[] method) {
		synchronized (lock) {
			if (Arrays.equals(method, excludeFilters)) {
				return;
			}
			excludeFilters = method;
			if ((cpuProfile != null) && !cpuProfile.isRunning()) {
				cpuProfile.clearSampleCounts();

				cpuProfile.computeTotals();
			}
			if ((memoryProfile != null) && !memoryProfile.isRunning()) {
				memoryProfile.resetThreadTimes();


				memoryProfile.computeTotals();
			}
		}
	}

	@Override
	public MethodRef getFirst() {
		return startMethod;
	}

	@Override
	public void setFirst(final MethodRef method) {
		startMethod = method;
	}

	@Override
	public MethodRef getLast() {
		return stopMethod;
	}

	@Override
	public void setLast(final MethodRef method) {
		stopMethod = method;
	}

	@Override
	public MethodRef getCurrent() {
		return breakMethod;
	}

	@Override
	public void setCurrent(final MethodRef method) {
		breakMethod = method;
	}
}
