/*
 * Keeps the heap statistics of one memory-profiling session: user and system counters, per-class,
 * per-method and per-thread stat tables, the live and temporary object tables, and an id-to-string
 * table. Objects enter through trackObject and addLiveObject. They leave through freeObject,
 * freeObjectsByGroup or moveObject, which feed releaseObject; in temp mode that parks the object
 * in tempObjects until flushTempObjects untracks it. Each add or remove updates the session,
 * thread, method and class counters together, so those totals stay in step. writeTo and the
 * DataInputStream constructor use the same field and table order, and most public accessors
 * synchronize on the profiler lock.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.memory.hash.ChainedHashtable;
import com.zalnoren.profiler.memory.hash.LongObjectTable;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.memory.hash.HashBase;
import com.zalnoren.profiler.memory.hash.KeyedEntryTable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.MonitoredSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public final class MemorySession extends MonitoredSession {
	/**
	 * Column names for printTo; index i here must name the value stored at values[i] there, so
	 * both lists change together.
	 */
	private static final String[] statNames = {
			"liveBytes", "liveInsts", "freedBytes", "freedInsts", "movedBytes", "movedInsts",
			"diffLiveBytes", "diffLiveInsts", "diffFreedBytes", "diffFreedInsts", "liveBytesInArrays", "liveInstsInArrays",
			"sysLiveBytes", "sysLiveInsts", "sysFreedBytes", "sysFreedInsts", "sysMovedBytes", "sysMovedInsts",
			"sysDiffLiveBytes", "sysDiffLiveInsts", "sysDiffFreedBytes", "sysDiffFreedInsts", "sysLiveBytesInArrays", "sysLiveInstsInArrays" };

	/**
	 * Attribute names for each toString tag written by printTo: the unsigned id, then the stored
	 * string.
	 */
	private static final String[] toStringColumns = { "id", "name" };

	/**
	 * Counters without the sys prefix cover objects from non-system threads, and the sys counters
	 * cover system threads. The diff counters only change while started2 is set.
	 */
	public int liveBytes;
	public int liveInsts;
	public long freedBytes;
	public long freedInsts;
	public long movedBytes;
	public long movedInsts;
	public int diffLiveBytes;
	public int diffLiveInsts;
	public long diffFreedBytes;
	public long diffFreedInsts;
	public int liveBytesInArrays;
	public int liveInstsInArrays;
	public int sysLiveBytes;
	public int sysLiveInsts;
	public long sysFreedBytes;
	public long sysFreedInsts;
	public long sysMovedBytes;
	public long sysMovedInsts;
	public int sysDiffLiveBytes;
	public int sysDiffLiveInsts;
	public long sysDiffFreedBytes;
	public long sysDiffFreedInsts;
	public int sysLiveBytesInArrays;
	public int sysLiveInstsInArrays;

	/**
	 * Filled by accumulateTraces: objects whose trace matches the profiler's frames, or has no
	 * frames, land here. System threads go to excluded and all other threads to unmatched.
	 */
	public int unmatchedBytes;
	public int unmatchedCount;
	public int excludedBytes;
	public int excludedCount;

	/**
	 * Copies of the live totals taken at the end of publishTotals, so they only change when the
	 * counters are recomputed.
	 */
	public int snapshotLiveBytes;
	public int snapshotLiveInsts;
	public int snapshotSysLiveBytes;
	public int snapshotSysLiveInsts;

	/**
	 * Class stats keyed by a long built from the class hash plus a top bit for arrays; see
	 * getOrCreateClassEntry.
	 */
	private final LongObjectTable classTable = new LongObjectTable("MemClasses", 10007);
	private final IntObjectTable methodTable = new IntObjectTable("MemMethods", 40009);
	private final IntObjectTable threadTable = new IntObjectTable("MemThreads", 1009);

	/**
	 * Live heap objects keyed by their int id; moveObject re-keys entries and releaseObject drops
	 * them.
	 */
	private final ChainedHashtable liveObjects = new ChainedHashtable("LiveObjects", 100003);
	/**
	 * Objects released while tempMode is on; they stay counted as live until flushTempObjects
	 * untracks them.
	 */
	private final KeyedEntryTable tempObjects = new KeyedEntryTable("TempObjects", 10007);
	/**
	 * Strings keyed by int id. untrackObject removes the entry keyed by the object's timestamp.
	 */
	private final IntObjectTable toStringTable = new IntObjectTable("ToString", 5003);

	/**
	 * Stays -1 until bindSession assigns it.
	 */
	private int sessionId = -1;
	private boolean tempMode = false;
	/**
	 * Set by publishTotals and cleared by resetCounters; isComplete reports it.
	 */
	private boolean ready = false;

	public MemorySession(ProfileSession profile) {
		super(0, profile);
		profile.setMarker(this);
	}

	public MemorySession(DataChannel in, ProfileSession profile, ProgressListener listener) {
		super(in, profile, listener);
		profile.setMarker(this);

		// Takes the session id and clears the derived counters only after the superclass has read
		// the channel.
		bindSession();
	}

	public MemorySession(DataInputStream in, int flags, ProfileSession profile, IProgressMonitor progress) throws IOException {
		super(in, flags, profile);
		profile.setMarker(this);

		// Reads in exactly the order writeTo writes, so any new field must be added at the same
		// place in both methods.
		liveBytes = in.readInt();
		liveInsts = in.readInt();
		freedBytes = in.readLong();
		freedInsts = in.readLong();
		movedBytes = in.readLong();
		movedInsts = in.readLong();
		diffLiveBytes = in.readInt();
		diffLiveInsts = in.readInt();
		diffFreedBytes = in.readLong();
		diffFreedInsts = in.readLong();

		// newer formats also carry the array and system counters
		if (flags >= 327937) {
			// Below that format value these fields stay zero. writeTo always writes them, so
			// re-saving an old file produces the newer layout.
			liveBytesInArrays = in.readInt();
			liveInstsInArrays = in.readInt();
			sysLiveBytes = in.readInt();
			sysLiveInsts = in.readInt();
			sysFreedBytes = in.readLong();
			sysFreedInsts = in.readLong();
			sysMovedBytes = in.readLong();
			sysMovedInsts = in.readLong();
			sysDiffLiveBytes = in.readInt();
			sysDiffLiveInsts = in.readInt();
			sysDiffFreedBytes = in.readLong();
			sysDiffFreedInsts = in.readLong();
			sysLiveBytesInArrays = in.readInt();
			sysLiveInstsInArrays = in.readInt();
		}

		// Tables come before objects and strings, matching writeTo; the progress monitor gets one
		// unit per table.
		readClassTable(in, flags, profile, progress, classTable);
		readMethodTable(in, flags, profile, progress, methodTable);
		readThreadTable(in, flags, profile, progress, threadTable);

		// Arguments 64 and 32 are progress units, the same budgets writeObjects uses for the live
		// and temp tables.
		readObjects(in, flags, profile, progress, 64);
		readObjects(in, flags, profile, progress, 32);

		readStrings(in, flags, progress, toStringTable);

		// Recomputes the loader and unmatched counters and the snapshots from the freshly read
		// data, leaving the session complete.
		publishTotals();
	}

	public void start(DataChannel in, ProfileSession profile, ProgressListener listener) {
		super.start(in, profile, listener);

		// Rebinds the id and clears the derived counters each time the session restarts.
		bindSession();
	}

	private void bindSession() {
		synchronized (profiler.getLock()) {
			// The id is the profiler's size at bind time; reading it under the lock keeps it
			// consistent with concurrent changes.
			sessionId = profiler.size();
			resetCounters();
		}
	}

	// ==========================================================================
	// lifecycle
	// ==========================================================================

	public static MemorySession create(DataChannel in, ProfileSession profile) {
		// Reuses the profile's buffer session rather than allocating one, stops it with the
		// channel, then recomputes its derived counters.
		MemorySession session = profile.getBuffer();
		session.stop(in);
		session.refreshCounters();
		return session;
	}

	// ==========================================================================
	// counters
	// ==========================================================================

	public void resetCounters() {
		// Clearing ready first makes isComplete false until publishTotals runs again.
		ready = false;

		snapshotLiveInsts = 0;
		snapshotSysLiveBytes = 0;
		snapshotSysLiveInsts = 0;

		snapshotLiveBytes = 0;
		unmatchedBytes = 0;
		unmatchedCount = 0;
		excludedBytes = 0;
		excludedCount = 0;

		// Per-loader totals are zeroed here because accumulateTraces only adds to them.
		Enumeration loaders = profiler.getNames();
		while (loaders.hasMoreElements()) {
			LoaderInfo loader = (LoaderInfo) loaders.nextElement();
			loader.index = 0;
			loader.count = 0;
		}
	}

	public void refreshCounters() {
		// Reset and publish run under one lock hold, so no reader sees the counters
		// half-recomputed.
		synchronized (profiler.getLock()) {
			resetCounters();
			publishTotals();
		}
	}

	private void publishTotals() {
		// Temp objects still count as live, so both tables feed the loader and unmatched totals.
		accumulateTraces(liveObjects.elements());
		accumulateTraces(tempObjects.elements());

		snapshotLiveBytes = liveBytes;
		snapshotLiveInsts = liveInsts;
		snapshotSysLiveBytes = sysLiveBytes;
		snapshotSysLiveInsts = sysLiveInsts;

		// Set last, after every counter is recomputed.
		ready = true;
	}

	private void accumulateTraces(Enumeration objects) {
		// frames may be null; the hasFrames flag guards only the empty-trace test below.
		MethodRef[] frames = profiler.getItems();
		boolean hasFrames = frames != null;

		while (objects.hasMoreElements()) {
			HeapObject oi = (HeapObject) objects.nextElement();
			// Objects without an allocation trace contribute to no loader, unmatched or excluded
			// total.
			if (oi.trace == null) {
				continue;
			}
			// Evaluates as (hasFrames and empty trace) or matches(...). An empty trace with null
			// frames therefore falls to matches alone.
			if (hasFrames && oi.trace.frames.length == 0 || matches(frames, oi.trace.frames)) {
				if (oi.trace.thread.isSystem()) {
					excludedBytes += oi.size;
					excludedCount++;
				} else {
					unmatchedBytes += oi.size;
					unmatchedCount++;
				}
			} else {
				// Otherwise the bytes go to the loader derived from the frames. Example: two
				// 16-byte objects on one loader give count 32 and index 2; objects with no
				// derivable loader are dropped.
				LoaderInfo loader = LoaderInfo.fromFrames(oi.trace.frames);
				if (loader != null) {
					loader.count += oi.size;
					loader.index++;
				}
			}
		}
	}

	public void accumulate(int newLimit) {
		// Has no effect unless the session is running.
		if (isRunning()) {
			stopAt(newLimit);
			refreshCounters();
		}
	}

	// ==========================================================================
	// serialization
	// ==========================================================================

	public void writeTo(DataOutputStream out, PrintOptions options, IProgressMonitor progress) throws IOException {
		// Elapsed time is written only when the options ask for it; -1 is passed otherwise.
		super.write(out, options, progress, options.includeElapsed ? elapsed() : -1);

		// Writes all 24 counters unconditionally, which is the layout the reader expects at or
		// above the newer format flag.
		out.writeInt(liveBytes);
		out.writeInt(liveInsts);
		out.writeLong(freedBytes);
		out.writeLong(freedInsts);
		out.writeLong(movedBytes);
		out.writeLong(movedInsts);
		out.writeInt(diffLiveBytes);
		out.writeInt(diffLiveInsts);
		out.writeLong(diffFreedBytes);
		out.writeLong(diffFreedInsts);
		out.writeInt(liveBytesInArrays);
		out.writeInt(liveInstsInArrays);
		out.writeInt(sysLiveBytes);
		out.writeInt(sysLiveInsts);
		out.writeLong(sysFreedBytes);
		out.writeLong(sysFreedInsts);
		out.writeLong(sysMovedBytes);
		out.writeLong(sysMovedInsts);
		out.writeInt(sysDiffLiveBytes);
		out.writeInt(sysDiffLiveInsts);
		out.writeLong(sysDiffFreedBytes);
		out.writeLong(sysDiffFreedInsts);
		out.writeInt(sysLiveBytesInArrays);
		out.writeInt(sysLiveInstsInArrays);

		writeClassTable(out, progress, classTable);
		writeMethodTable(out, progress, methodTable);
		writeThreadTable(out, progress, threadTable);

		// Live then temp objects, each prefixed by its count, with 64 and 32 progress units.
		writeObjects(out, progress, liveObjects, 64);
		writeObjects(out, progress, tempObjects, 32);

		writeStrings(out, progress, toStringTable);
	}

	public void printTo(PrintStream out, PrintOptions options, IProgressMonitor progress) {
		// Fills values in statNames order, ints and longs alike, as decimal strings.
		String[] values = new String[statNames.length];
		values[0] = Integer.toString(liveBytes);
		values[1] = Integer.toString(liveInsts);
		values[2] = Long.toString(freedBytes);
		values[3] = Long.toString(freedInsts);
		values[4] = Long.toString(movedBytes);
		values[5] = Long.toString(movedInsts);
		values[6] = Integer.toString(diffLiveBytes);
		values[7] = Integer.toString(diffLiveInsts);
		values[8] = Long.toString(diffFreedBytes);
		values[9] = Long.toString(diffFreedInsts);
		values[10] = Integer.toString(liveBytesInArrays);
		values[11] = Integer.toString(liveInstsInArrays);
		values[12] = Integer.toString(sysLiveBytes);
		values[13] = Integer.toString(sysLiveInsts);
		values[14] = Long.toString(sysFreedBytes);
		values[15] = Long.toString(sysFreedInsts);
		values[16] = Long.toString(sysMovedBytes);
		values[17] = Long.toString(sysMovedInsts);
		values[18] = Integer.toString(sysDiffLiveBytes);
		values[19] = Integer.toString(sysDiffLiveInsts);
		values[20] = Long.toString(sysDiffFreedBytes);
		values[21] = Long.toString(sysDiffFreedInsts);
		values[22] = Integer.toString(sysLiveBytesInArrays);
		values[23] = Integer.toString(sysLiveInstsInArrays);

		// The superclass emits the memory header from these name/value pairs; the closing tag is
		// written at the end of this method.
		super.printFields(out, "memory", statNames, values);

		Enumeration classes = classTable.elements();
		while (classes.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((ClassStats) classes.nextElement()).printTo(out, options);
		}
		progress.worked(1);
		Enumeration methods = methodTable.elements();
		while (methods.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((MethodStats) methods.nextElement()).printTo(out, options);
		}
		progress.worked(1);
		Enumeration threads = threadTable.elements();
		while (threads.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((ThreadRecord) threads.nextElement()).printTo(out, options);
		}
		progress.worked(1);

		// Reports one progress unit every size/64 objects. Example: 6400 live objects give a step
		// of 100 and 64 units; fewer than 64 give a step of 0 and one lump of 64 after the loop.
		int worked = liveObjects.size() / 64, printed = 0;
		Enumeration liveObjectsList = liveObjects.elements();
		while (liveObjectsList.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((HeapObject) liveObjectsList.nextElement()).printDetails(out, "liveObject", options);
			printed++;
			if (worked != 0 && printed % worked == 0) {
				progress.worked(1);
			}
		}
		if (worked == 0) {
			progress.worked(64);
		}

		worked = tempObjects.size() / 32;
		printed = 0;
		Enumeration liveObjectsList2 = tempObjects.elements();
		while (liveObjectsList2.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((HeapObject) liveObjectsList2.nextElement()).printDetails(out, "tempObject", options);
			printed++;
			if (worked != 0 && printed % worked == 0) {
				progress.worked(1);
			}
		}
		if (worked == 0) {
			progress.worked(32);
		}

		// getKeys appears to include unused slots as 0, so zero keys are skipped. A string stored
		// under id 0 is therefore neither printed nor written.
		int[] keys = toStringTable.getKeys();
		for (int i = 0; i < keys.length; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			int key = keys[i];
			if (key != 0) {
				String[] data = new String[toStringColumns.length];
				// Ids are printed unsigned, so a negative key appears as a large positive number.
				data[0] = ProfilerUtils.toUnsignedString(key);
				data[1] = (String) toStringTable.get(key);

				XmlWriter.writeEmptyTag(out, 2, "toString", toStringColumns, data);
			}
		}
		progress.worked(1);
		XmlWriter.closeTag(out, 1, "memory");
	}

	public void printDetails(PrintStream out, PrintOptions options, IProgressMonitor progress) {
		// With includeSystem set, each figure is the user value plus the matching system value.
		// Example: liveBytes 1000 and sysLiveBytes 200 print as 1,200 under a grouping number
		// format.
		Object[] bindings = new Object[] {
				ProfilerUtils.numberFormat.format(liveBytes + (options.includeSystem ? sysLiveBytes : 0)),
				ProfilerUtils.numberFormat.format(liveInsts + (options.includeSystem ? sysLiveInsts : 0)),
				ProfilerUtils.numberFormat.format(freedBytes + (options.includeSystem ? sysFreedBytes : 0)),
				ProfilerUtils.numberFormat.format(freedInsts + (options.includeSystem ? sysFreedInsts : 0)),
				ProfilerUtils.numberFormat.format(movedBytes + (options.includeSystem ? sysMovedBytes : 0)),
				ProfilerUtils.numberFormat.format(movedInsts + (options.includeSystem ? sysMovedInsts : 0)),
				ProfilerUtils.numberFormat.format(diffLiveBytes + (options.includeSystem ? sysDiffLiveBytes : 0)),
				ProfilerUtils.numberFormat.format(diffLiveInsts + (options.includeSystem ? sysDiffLiveInsts : 0)),
				ProfilerUtils.numberFormat.format(diffFreedBytes + (options.includeSystem ? sysDiffFreedBytes : 0)),
				ProfilerUtils.numberFormat.format(diffFreedInsts + (options.includeSystem ? sysDiffFreedInsts : 0)),
		};
		out.print(NLS.bind(NLSMessages.sessionMemHeader, bindings));
		super.printHeader(out, options);
		out.println();
		out.println(NLS.bind(NLSMessages.sessionMemColumns, new Object[] { options.separator }));

		// Both tables are sorted by size and printed with the same 64/32 progress budgets as
		// serialization.
		printSorted(out, options, liveObjects, new SizeComparator(), 64, progress);
		printSorted(out, options, tempObjects, new SizeComparator(), 32, progress);

		out.println(NLSMessages.sessionMemFooter);
	}

	// ==========================================================================
	// public interface
	// ==========================================================================

	public void onStart() {
		synchronized (profiler.getLock()) {
			// Does nothing unless the session is stopped or started2 is already set.
			if (!stopped && !started2) {
				return;
			}
			started = true;
			stopped = false;

			// A new recording interval begins, so every diff counter starts from zero.
			diffLiveBytes = 0;
			diffLiveInsts = 0;
			diffFreedBytes = 0;
			diffFreedInsts = 0;
			sysDiffLiveBytes = 0;
			sysDiffLiveInsts = 0;
			sysDiffFreedBytes = 0;
			sysDiffFreedInsts = 0;

			// Clearing isMarked matters because remove* only subtract diff-live for marked
			// objects. Without this, an object added in an earlier interval and freed in this one
			// would push diff-live negative.
			if (liveObjects.size() > 0) {
				Enumeration liveObjectsList = liveObjects.elements();
				while (liveObjectsList.hasMoreElements()) {
					((HeapObject) liveObjectsList.nextElement()).isMarked = false;
				}
			}
			if (tempObjects.size() > 0) {
				Enumeration liveObjectsList2 = tempObjects.elements();
				while (liveObjectsList2.hasMoreElements()) {
					((HeapObject) liveObjectsList2.nextElement()).isMarked = false;
				}
			}

			// Per-class, per-method and per-thread diff figures are reset the same way.
			Enumeration classes = classTable.elements();
			while (classes.hasMoreElements()) {
				((ClassStats) classes.nextElement()).resetDiff();
			}
			Enumeration methods = methodTable.elements();
			while (methods.hasMoreElements()) {
				((MethodStats) methods.nextElement()).reset();
			}
			Enumeration threads = threadTable.elements();
			while (threads.hasMoreElements()) {
				((ThreadRecord) threads.nextElement()).reset();
			}
		}
	}

	public boolean hasData() {
		synchronized (profiler.getLock()) {
			// True when either user or system diff-live bytes are non-zero; a gain and an equal
			// loss of bytes in one interval cancel out.
			return diffLiveBytes != 0 || sysDiffLiveBytes != 0;
		}
	}

	public int getSessionId() {
		synchronized (profiler.getLock()) {
			return sessionId;
		}
	}

	public void setTempMode(boolean tempMode) {
		synchronized (profiler.getLock()) {
			this.tempMode = tempMode;
		}
	}

	public boolean isTempMode() {
		synchronized (profiler.getLock()) {
			return tempMode;
		}
	}

	public boolean hasTempObjects() {
		synchronized (profiler.getLock()) {
			return tempObjects.size() > 0;
		}
	}

	public void flushTempObjects() {
		synchronized (profiler.getLock()) {
			// With no temp objects this is a no-op and the counters are left as they are.
			if (tempObjects.size() > 0) {
				started = true;

				Enumeration temporaryObjects = tempObjects.elements();
				while (temporaryObjects.hasMoreElements()) {
					HeapObject oi = (HeapObject) temporaryObjects.nextElement();
					// Each temp object is untracked, so its bytes move from live to freed, and its
					// class entry drops the freed mark set by releaseObject.
					untrackObject(oi);

					if (oi.classInfo != null) {
						boolean system = oi.trace == null || oi.trace.thread.isSystem();
						getOrCreateClassEntry(oi.classInfo, oi.isArray).removeFreed(oi, system);
					}
				}
				// discard temp table
				tempObjects.clear();

				// Temp objects fed the loader and unmatched totals, so these are recomputed after
				// the table is emptied.
				resetCounters();
				publishTotals();
			}
		}
	}

	public boolean isComplete() {
		// Not synchronized; it reads the flag publishTotals sets and resetCounters clears.
		return ready;
	}

	public int getLiveClassCount() {
		return classTable.size();
	}

	public Enumeration getClasses() {
		return classTable.elements();
	}

	public int getThreadCount() {
		return threadTable.size();
	}

	public Enumeration getThreads() {
		return threadTable.elements();
	}

	/**
	 * A session whose objects carry no allocation sites, such as one filled from a heap dump.
	 */
	public boolean isHeapOnly() {
		return getMethodCount() == 0;
	}

	public int getMethodCount() {
		return methodTable.size();
	}

	public Enumeration getMethods() {
		return methodTable.elements();
	}

	public Enumeration getLiveObjects() {
		return liveObjects.elements();
	}

	public Enumeration getTempObjects() {
		return tempObjects.elements();
	}

	public HeapObject getLiveObject(int id) {
		return (HeapObject) liveObjects.get(id);
	}

	public HeapObject getOrCreateTempObject(int id, boolean createIfAbsent) {
		// May return null when createIfAbsent is false and the id is unknown.
		HeapObject object = (HeapObject) tempObjects.get(id);
		if (createIfAbsent && object == null) {
			started = true;
			object = new HeapObject(id);
			tempObjects.put(object);
		}
		return object;
	}

	public void addLiveObject(HeapObject object) {
		started = true;
		// Only stores the object; no counters change until trackObject is called for it.
		liveObjects.put(object);
	}

	public void trackObject(HeapObject object) {
		// A trace is required because thread and method entries are looked up from it.
		if (object.trace == null) {
			throw new IllegalArgumentException("Object has unknown trace");
		}
		started = true;

		boolean system = object.trace.thread.isSystem();
		ThreadRecord threadEntry = getOrCreateThreadEntry(object.trace.thread);
		// Stats are attributed to the top frame's method; an empty trace uses the shared entry
		// under key 0 with a null method.
		MethodStats methodEntry = (object.trace.frames.length > 0)
				? getOrCreateMethodEntry(object.trace.frames[0].method)
				: getOrCreateNullMethod();

		// Thread stats update for both system and user objects; only the live and method counters
		// split by thread kind.
		addThreadStats(object, threadEntry, started2);
		if (system) {
			addSysLive(object);
			addMethodStats(object, methodEntry, started2);
		} else {
			addLive(object);
			addMethodCounts(object, methodEntry, started2);
		}

		// classInfo is dereferenced here, so a tracked object must have a class.
		getOrCreateClassEntry(object.classInfo, object.isArray).addInstance(object, started2, system);
	}

	private void addSysLive(HeapObject object) {
		// When started2 is set the object is marked, so a later free also undoes its diff-live
		// contribution.
		sysLiveInsts++;
		sysLiveBytes += object.size;
		if (object.isArray) {
			sysLiveInstsInArrays++;
			sysLiveBytesInArrays += object.size;
		}
		// Marking ties diff-live to the current interval; onStart clears it.
		if (started2) {
			object.isMarked = true;
			sysDiffLiveInsts++;
			sysDiffLiveBytes += object.size;
		}
	}

	private void addLive(HeapObject object) {
		liveInsts++;
		liveBytes += object.size;
		if (object.isArray) {
			liveInstsInArrays++;
			liveBytesInArrays += object.size;
		}
		if (started2) {
			object.isMarked = true;
			diffLiveInsts++;
			diffLiveBytes += object.size;
		}
	}

	private static void addThreadStats(HeapObject object, ThreadRecord threadEntry, boolean recording) {
		// The recording flag passed in is started2, so thread diff counts follow the session's
		// interval.
		threadEntry.liveInsts++;
		threadEntry.liveBytes += object.size;
		if (recording) {
			threadEntry.diffLiveInsts++;
			threadEntry.diffLiveBytes += object.size;
		}
	}

	private static void addMethodStats(HeapObject object, MethodStats methodEntry, boolean recording) {
		// Method counters split the same way as session counters: this helper gets system objects,
		// addMethodCounts gets user objects.
		methodEntry.sysLiveInsts++;
		methodEntry.sysLiveBytes += object.size;
		if (recording) {
			methodEntry.sysDiffLiveInsts++;
			methodEntry.sysDiffLiveBytes += object.size;
		}
	}

	private static void addMethodCounts(HeapObject object, MethodStats methodEntry, boolean recording) {
		methodEntry.liveInsts++;
		methodEntry.liveBytes += object.size;
		if (recording) {
			methodEntry.diffLiveInsts++;
			methodEntry.diffLiveBytes += object.size;
		}
	}

	void untrackObject(HeapObject object) {
		// Objects without a trace were never tracked, so there is nothing to undo.
		if (object.trace == null) {
			return;
		}
		boolean system = object.trace.thread.isSystem();
		// Unlike trackObject, entries are only looked up here; a missing one means the object was
		// never tracked and raises IllegalArgumentException.
		ThreadRecord threadEntry = (ThreadRecord) threadTable.get(object.trace.thread.hashKey);
		if (threadEntry == null) {
			throw new IllegalArgumentException("Object has unknown thread");
		}
		// Key 0 matches the entry getOrCreateNullMethod creates for frameless traces.
		MethodStats methodEntry = (MethodStats) methodTable.get(
				object.trace.frames.length > 0
						? object.trace.frames[0].method.hashKey
						: 0);
		if (methodEntry == null) {
			throw new IllegalArgumentException("Object has unknown method");
		}

		removeThreadStats(object, threadEntry, started2);
		if (system) {
			removeSysLive(object);
			removeMethodStats(object, methodEntry, started2);
		} else {
			removeLive(object);
			removeMethodCounts(object, methodEntry, started2);
		}

		if (object.classInfo != null) {
			// Built exactly as in getOrCreateClassEntry so the lookup finds the entry trackObject
			// created.
			long id = object.classInfo.hashKey & 0xFFFFFFFFL;
			// array classes are keyed with the top bit set
			if (object.isArray) {
				id |= 0x8000000000000000L;
			}
			ClassStats classEntry = (ClassStats) classTable.get(id);
			if (classEntry == null) {
				throw new IllegalArgumentException("Object has unknown class");
			}
			classEntry.removeInstance(object, started2, system);
		}
		// The string table entry keyed by this object's timestamp goes with it.
		toStringTable.remove(object.timestamp);
	}

	private void removeSysLive(HeapObject object) {
		sysLiveInsts--;
		sysLiveBytes -= object.size;
		if (object.isArray) {
			sysLiveInstsInArrays--;
			sysLiveBytesInArrays -= object.size;
		}
		// Freed totals grow regardless of recording; only the diff counters depend on started2.
		sysFreedInsts++;
		sysFreedBytes += object.size;

		// Diff-live is reduced only for objects marked in this interval. Example: a 24-byte object
		// tracked before onStart and freed after it leaves diff-live unchanged and adds 24 to
		// diff-freed.
		if (started2) {
			if (object.isMarked) {
				sysDiffLiveInsts--;
				sysDiffLiveBytes -= object.size;
			}

			sysDiffFreedInsts++;
			sysDiffFreedBytes += object.size;
		}
	}

	private void removeLive(HeapObject object) {
		liveInsts--;
		liveBytes -= object.size;
		if (object.isArray) {
			liveInstsInArrays--;
			liveBytesInArrays -= object.size;
		}
		freedInsts++;
		freedBytes += object.size;

		if (started2) {
			if (object.isMarked) {
				diffLiveInsts--;
				diffLiveBytes -= object.size;
			}

			diffFreedInsts++;
			diffFreedBytes += object.size;
		}
	}

	private static void removeThreadStats(HeapObject object, ThreadRecord threadEntry, boolean recording) {
		threadEntry.liveInsts--;
		threadEntry.liveBytes -= object.size;
		threadEntry.freedInsts++;
		threadEntry.freedBytes += object.size;

		if (recording) {
			if (object.isMarked) {
				threadEntry.diffLiveInsts--;
				threadEntry.diffLiveBytes -= object.size;
			}
			threadEntry.diffFreedInsts++;
			threadEntry.diffFreedBytes += object.size;
		}
	}

	private static void removeMethodStats(HeapObject object, MethodStats methodEntry, boolean recording) {
		methodEntry.sysLiveInsts--;
		methodEntry.sysLiveBytes -= object.size;
		methodEntry.sysFreedInsts++;
		methodEntry.sysFreedBytes += object.size;

		if (recording) {
			if (object.isMarked) {
				methodEntry.sysDiffLiveInsts--;
				methodEntry.sysDiffLiveBytes -= object.size;
			}
			methodEntry.sysDiffFreedInsts++;
			methodEntry.sysDiffFreedBytes += object.size;
		}
	}

	private static void removeMethodCounts(HeapObject object, MethodStats methodEntry, boolean recording) {
		methodEntry.liveInsts--;
		methodEntry.liveBytes -= object.size;
		methodEntry.freedInsts++;
		methodEntry.freedBytes += object.size;

		if (recording) {
			if (object.isMarked) {
				methodEntry.diffLiveInsts--;
				methodEntry.diffLiveBytes -= object.size;
			}
			methodEntry.diffFreedInsts++;
			methodEntry.diffFreedBytes += object.size;
		}
	}

	void freeObject(int id) {
		// Unknown ids are ignored.
		HeapObject object = (HeapObject) liveObjects.remove(id);
		if (object != null) {
			releaseObject(object);
		}
	}

	void freeObjectsByGroup(int ordinal) {
		// Releases every live object whose owner equals the given ordinal.
		Enumeration liveObjectsList = liveObjects.elements();
		while (liveObjectsList.hasMoreElements()) {
			HeapObject oi = (HeapObject) liveObjectsList.nextElement();
			if (oi.owner == ordinal) {
				liveObjects.remove(oi.intKey);
				releaseObject(oi);
			}
		}
	}

	private void releaseObject(HeapObject object) {
		started = true;

		// The id is dropped from the profiler and cleared on the object before it is parked or
		// untracked.
		profiler.removeItem(object.intKey);
		object.intKey = 0;

		// In temp mode the object stays counted as live and waits in tempObjects for
		// flushTempObjects; otherwise its counters are undone now.
		if (tempMode) {
			tempObjects.put(object);
		} else {
			untrackObject(object);
		}

		// A null trace counts as system here, matching flushTempObjects and moveObject.
		if (object.classInfo != null) {
			boolean system = object.trace == null || object.trace.thread.isSystem();
			ClassStats classEntry = getOrCreateClassEntry(object.classInfo, object.isArray);
			if (tempMode) {
				classEntry.markFreed(object, system);
			} else {
				classEntry.removeLive(object, system);
			}
		}
	}

	public ClassStats getOrCreateClassEntry(ClassInfo classInfo, boolean array) {
		// Masking to 32 bits stops a negative hash from sign-extending into the top bit that flags
		// arrays. Example: hash -1 gives 0x00000000FFFFFFFF, and its array class gives
		// 0x80000000FFFFFFFF.
		long id = classInfo.hashKey & 0xFFFFFFFFL;
		if (array) {
			id |= 0x8000000000000000L;
		}
		ClassStats classEntry = (ClassStats) classTable.get(id);
		if (classEntry == null) {
			classEntry = new ClassStats(classInfo);
			classEntry.isArray = array;
			classTable.put(id, classEntry);
		}
		return classEntry;
	}

	public MethodStats getOrCreateMethodEntry(MethodRef methodInfo) {
		MethodStats methodEntry = (MethodStats) methodTable.get(methodInfo.hashKey);
		if (methodEntry == null) {
			methodEntry = new MethodStats(methodInfo);
			methodTable.put(methodInfo.hashKey, methodEntry);
		}
		return methodEntry;
	}

	private MethodStats getOrCreateNullMethod() {
		// Frameless allocations share one entry with a null method, stored under key 0.
		MethodStats methodEntry = (MethodStats) methodTable.get(0);
		if (methodEntry == null) {
			methodEntry = new MethodStats(null);
			methodTable.put(0, methodEntry);
		}
		return methodEntry;
	}

	public ThreadRecord getOrCreateThreadEntry(ThreadInfo threadInfo) {
		ThreadRecord threadEntry = (ThreadRecord) threadTable.get(threadInfo.hashKey);
		if (threadEntry == null) {
			threadEntry = new ThreadRecord(threadInfo);
			threadTable.put(threadInfo.hashKey, threadEntry);
		}
		return threadEntry;
	}

	HeapObject moveObject(int fromId, int toId) {
		started = true;
		// Whatever already occupies the target id is released first, so the moved object never
		// shares an id with another.
		HeapObject displaced = (HeapObject) liveObjects.remove(toId);
		if (displaced != null) {
			releaseObject(displaced);
		}

		// When nothing lives at fromId the method returns null and no moved counters change.
		HeapObject object = (HeapObject) liveObjects.remove(fromId);
		if (object != null) {
			object.intKey = toId;
			liveObjects.put(object);

			boolean system = object.trace == null || object.trace.thread.isSystem();
			// Moved totals are longs and are split by thread kind like the other counters; moves
			// never touch live totals.
			if (system) {
				sysMovedInsts++;
				sysMovedBytes += (long) object.size;
			} else {
				movedInsts++;
				movedBytes += (long) object.size;
			}
		}
		return object;
	}

	void setGroupAt(int fromId1, int toId1, int slot, int ordinal) {
		// Moves the object to the slot id and records the ordinal as its owner, which
		// freeObjectsByGroup matches on.
		HeapObject object = moveObject(fromId1, slot);
		if (object != null) {
			object.owner = ordinal;
		}
	}

	public String getString(int id) {
		synchronized (profiler.getLock()) {
			// Returns null for an id with no stored string.
			return (String) toStringTable.get(id);
		}
	}

	public void putString(int id, String string) {
		// Marks the session started, as every other mutator does.
		started = true;
		toStringTable.put(id, string);
	}

	// ==========================================================================
	// serialization methods
	// ==========================================================================

	private static void readClassTable(DataInputStream in, int flags, ProfileSession profile, IProgressMonitor progress, LongObjectTable classTable) throws IOException {
		// Each entry is read, then keyed with the 32-bit mask and array bit used by
		// getOrCreateClassEntry, so later lookups hit it.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			ClassStats rec = new ClassStats(in, flags, profile);
			// The key comes from the record's method field's hashKey.
			long id = rec.method.hashKey & 0xFFFFFFFFL;
			if (rec.isArray) {
				id |= 0x8000000000000000L;
			}
			classTable.put(id, rec);
		}
		progress.worked(1);
	}

	private static void writeClassTable(DataOutputStream out, IProgressMonitor progress, LongObjectTable classTable) throws IOException {
		out.writeInt(classTable.size());
		Enumeration classes = classTable.elements();
		while (classes.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((ClassStats) classes.nextElement()).write(out);
		}
		progress.worked(1);
	}

	private static void readMethodTable(DataInputStream in, int flags, ProfileSession profile, IProgressMonitor progress, IntObjectTable methodTable) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			MethodStats methodEntry = new MethodStats(in, flags, profile);
			// A record without a method is stored under key 0, the same slot getOrCreateNullMethod
			// uses.
			methodTable.put(methodEntry.method == null ? 0 : methodEntry.method.hashKey, methodEntry);
		}
		progress.worked(1);
	}

	private static void writeMethodTable(DataOutputStream out, IProgressMonitor progress, IntObjectTable methodTable) throws IOException {
		out.writeInt(methodTable.size());
		Enumeration methods = methodTable.elements();
		while (methods.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((MethodStats) methods.nextElement()).writeTo(out);
		}
		progress.worked(1);
	}

	private static void readThreadTable(DataInputStream in, int flags, ProfileSession profile, IProgressMonitor progress, IntObjectTable threadTable) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			ThreadRecord threadEntry = new ThreadRecord(in, flags, profile);
			// A record without a thread is stored under key 0.
			threadTable.put(threadEntry.thread == null ? 0 : threadEntry.thread.hashKey, threadEntry);
		}
		progress.worked(1);
	}

	private static void writeThreadTable(DataOutputStream out, IProgressMonitor progress, IntObjectTable threadTable) throws IOException {
		out.writeInt(threadTable.size());
		Enumeration threads = threadTable.elements();
		while (threads.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((ThreadRecord) threads.nextElement()).write(out);
		}
		progress.worked(1);
	}

	private static void readObjects(DataInputStream in, int flags, ProfileSession profile, IProgressMonitor progress, int worked) throws IOException {
		int count = in.readInt();
		// Progress is reported once per step of count/worked objects, or as one lump of worked
		// units when count is below worked.
		int step = count / worked;
		for (int i = 0; i < count; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			// The returned object is not stored in any table here.
			HeapObject.read(in, flags, profile, 0);
			if (step != 0 && (i + 1) % step == 0) {
				progress.worked(1);
			}
		}
		if (step == 0) {
			progress.worked(worked);
		}
	}

	private static void writeObjects(DataOutputStream out, IProgressMonitor progress, HashBase objectTable, int worked) throws IOException {
		int count = objectTable.size();
		out.writeInt(count);

		// Same progress scheme as readObjects, so save and load report the same totals for a given
		// count.
		int step = count / worked, written = 0;
		Enumeration objectList = objectTable.elements();
		while (objectList.hasMoreElements()) {
			ProfilerDataSerializer.checkCancelled(progress);
			((HeapObject) objectList.nextElement()).writeFull(out);
			written++;
			if (step != 0 && written % step == 0) {
				progress.worked(1);
			}
		}
		if (step == 0) {
			progress.worked(worked);
		}
	}

	private static void readStrings(DataInputStream in, int flags, IProgressMonitor progress, IntObjectTable toStringTable) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			int id = in.readInt();
			String string = in.readUTF();
			toStringTable.put(id, string);
		}
		progress.worked(1);
	}

	private static void writeStrings(DataOutputStream out, IProgressMonitor progress, IntObjectTable toStringTable) throws IOException {
		// Keys and values come from parallel arrays, so values[i] is the string for keys[i].
		int[] keys = toStringTable.getKeys();
		Object[] values = toStringTable.getValues();
		// The count prefix must equal the number of entries written; zero keys are skipped in both
		// passes, and readStrings reads exactly that many.
		int count = 0;
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != 0) {
				count++;
			}
		}
		out.writeInt(count);
		for (int i = 0; i < keys.length; i++) {
			ProfilerDataSerializer.checkCancelled(progress);
			int key = keys[i];
			if (key != 0) {
				out.writeInt(key);
				out.writeUTF((String) values[i]);
			}
		}
		progress.worked(1);
	}

}
