/*
 * Rebuilds a profiling session from a sequential binary stream, which can be in any of several
 * format versions, and fills the session's class, method, thread, object, CPU and heap models. The
 * public read method holds the session lock and calls the section readers in the order the stream
 * lays them out: classes, threads, allocated objects, a skipped block, CPU sampling, then the heap
 * dump. The class section registers each method under its stream key in a shared IntObjectTable,
 * and the call trees, stack traces and CPU traces read later look their frames up in that table.
 * Version numbers decide which fields are present, so older streams fall back to indices taken
 * from session.size() or session.capacity() and to narrower statistics. Heap objects and roots
 * keep raw id arrays, which go to HeapDump.resolveRefs once the whole heap section has been read.
 */
package com.zalnoren.profiler.model;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleTrace;
import com.zalnoren.profiler.cpu.sampling.ThreadRecord;
import com.zalnoren.profiler.calltree.MethodNode;
import com.zalnoren.profiler.calltree.MethodStats;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.calltree.ThreadNode;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.heap.HeapRootJavaFrame;
import com.zalnoren.profiler.dump.heap.HeapRootJniGlobal;
import com.zalnoren.profiler.dump.heap.HeapRootJniLocal;
import com.zalnoren.profiler.dump.heap.HeapRootMonitorUsed;
import com.zalnoren.profiler.dump.heap.HeapRootNativeStack;
import com.zalnoren.profiler.dump.heap.HeapRootStickyClass;
import com.zalnoren.profiler.dump.heap.HeapRootThreadBlock;
import com.zalnoren.profiler.dump.heap.HeapRootUnknown;
import com.zalnoren.profiler.dump.heap.InstanceObject;
import com.zalnoren.profiler.dump.heap.ObjectArray;
import com.zalnoren.profiler.dump.heap.PrimitiveArray;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.FieldInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.PrimitiveArrayClass;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.memory.hash.IntObjectTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads a profiling session from a data stream.
 */
public final class HeapDumpReader
{
	/**
	 * HPS_VERSION is the newest stream version that read accepts. It equals HPS_VERSION_EXT_2, so
	 * any larger value is rejected before a byte of the body is read.
	 */
	private static final int HPS_VERSION = 0x10004;
	/**
	 * In HPS_VERSION_EXT_NONE streams each method record carries an extra int that is skipped, and
	 * it has no signature string, so the signature is set to empty.
	 */
	private static final int HPS_VERSION_EXT_NONE = 0x10001;
	/**
	 * From HPS_VERSION_EXT_1 on, statistics are stored as longs, classes, threads and objects
	 * carry explicit indices, and the skip and heap sections exist. Below it, those indices come
	 * from session.size() or session.capacity().
	 */
	private static final int HPS_VERSION_EXT_1 = 0x10003;
	/**
	 * From HPS_VERSION_EXT_2 on, class loaders carry a name and the heap section ends with the six
	 * extra root lists read by readRootSection.
	 */
	private static final int HPS_VERSION_EXT_2 = 0x10004;

	/**
	 * Any heap data version handled by the default branch of readHeapSection must share these
	 * upper 16 bits.
	 */
	private static final int HEAP_DATA_VERSION_BASE = 0x10010000;
	private static final int HEAP_DATA_VERSION_1 = 0x10010001;
	private static final int HEAP_DATA_VERSION_3 = 0x10010003;

	/**
	 * A tag is written before each record of the heap section. Each loop checks it against the one
	 * tag its list allows, or the three the instance list allows, and throws IOException on any
	 * other value, so a stream out of step stops at once.
	 */
	private static final int HEAP_DATA_CLASSINFO = 0x10011001;
	private static final int HEAP_DATA_INSTANCE = 0x10012001;
	private static final int HEAP_DATA_OBJ_ARRAY = 0x10012002;
	private static final int HEAP_DATA_PRIM_ARRAY = 0x10012003;
	private static final int HEAP_DATA_ROOT_JAVAFRAME = 0x10013001;
	private static final int HEAP_DATA_ROOT_NATIVESTACK = 0x10014001;
	private static final int HEAP_DATA_ROOT_JNIGLOBAL = 0x10015001;
	private static final int HEAP_DATA_ROOT_JNILOCAL = 0x10015002;
	private static final int HEAP_DATA_ROOT_MONITORUSED = 0x10015003;
	private static final int HEAP_DATA_ROOT_STICKYCLASS = 0x10015004;
	private static final int HEAP_DATA_ROOT_THREADBLOCK = 0x10015005;
	private static final int HEAP_DATA_ROOT_UNKNOWN = 0x10015006;

	/**
	 * Caps the first allocation for counts read from the stream, so a huge count does not allocate
	 * its full size up front; the arrays grow only as entries are actually read.
	 */
	private static final int INITIAL_CAPACITY = 1024;

/**
 * Reads session from data stream.
 *
 * @param inStream object data stream
 * @param version   of data file */
	@SneakyThrows
	public static int read(final DataInputStream inStream, final int version, 
			final ProfileSession session, final IProgressMonitor monitor) 
	{
		// The check runs before the lock is taken, so an unknown version throws without touching
		// the session. @SneakyThrows lets checked IOExceptions from the section readers escape
		// although read declares none.
		if (version > HPS_VERSION)
			throw new IOException("Unrecognized data version: 0x" + Integer.toHexString(version));

		// Filled by readClassSection and read by every later section that resolves method keys, so
		// one table must live across all section calls.
		final IntObjectTable methodsMap = new IntObjectTable("ReadMethodTable", 40009);
		
		// Code that synchronizes on the same lock cannot observe the session while it is only
		// partly filled.
		synchronized (session.getLock()) {

			session.setEnabled(true);
			
			// The stream is sequential and has no section lengths, so these calls must keep this
			// order. Later sections also depend on the classes and methods registered first.
			readClassSection(inStream, version, session, monitor, methodsMap);
			readThreadSection(inStream, version, session,  monitor, methodsMap);
			readObjectSection(inStream, version, session, monitor, methodsMap);
			readSkipSection(inStream, version, session, monitor);
			
			readSamplingSection(inStream, version, session, monitor, methodsMap);
			readHeapSection(inStream, version, session, monitor, methodsMap);

		}
		
		// Returns the version passed in, unchanged.
		return version;
	}
	
/**
 * Reads all classes from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static void readClassSection(final DataInputStream inStream, 
			final int version, final ProfileSession session, 
			final IProgressMonitor monitor, final IntObjectTable methodsMap) throws IOException
	{
		ClassStats classStats;
		ClassInfo classInfo;
		MethodRef methodInfo;
		MethodStats methodStats;
		FieldInfo fieldInfo;
		int classCount;
		int methodCount;
		int fieldCount;
		int methodKey;
		
		// Class statistics go into the session's allocation buffer. When there is none, a new
		// MemorySession is built for the session with endTicks set to -1.
		MemorySession allocationBuffer = session.getBuffer();
		
		if (allocationBuffer == null) {
			allocationBuffer = new MemorySession(session);
			allocationBuffer.endTicks = -1;
		}
		
		// The first twelve statistics entries belong to fixed class slots 0 to 11. Slots below 4
		// get fresh ClassInfo objects and the rest come from session.getFrameAt. Each entry is 44
		// bytes (five longs and one int) from HPS_VERSION_EXT_1 on, and 16 bytes (four ints)
		// before it.
		for (int i = 0; i <= 11; i++ ) {
			ProfilerDataSerializer.checkCancelled(monitor);
			// read static class statistics
			classStats = allocationBuffer.getOrCreateClassEntry(
					i < 4 ? new ClassInfo(i) : session.getFrameAt(i), false);
			if (version >= HPS_VERSION_EXT_1) {
				classStats.freedInsts = inStream.readLong();
				classStats.freedBytes = inStream.readLong();
				classStats.diffLiveInsts = inStream.readInt();
				// diffLiveBytes is stored as a long but kept as an int, so values outside the int
				// range keep only their low 32 bits.
				classStats.diffLiveBytes = (int)inStream.readLong();
				classStats.diffFreedInsts = inStream.readLong();
				classStats.diffFreedBytes = inStream.readLong();
			} else {
				// Older entries hold four ints. freedBytes and diffLiveInsts are read only to stay
				// aligned with the stream, and those fields keep whatever getOrCreateClassEntry
				// gave them.
				classStats.freedInsts = inStream.readInt();
				/* freedBytes = */inStream.readInt();
				/*diffLiveInsts =*/ inStream.readInt();
				classStats.diffFreedInsts = inStream.readInt();
			}
		}

		// read classes with their methods and fields
		SessionCpuTime cpuBuffer = session.getOptions();
		// The method statistics read below are recorded in this CPU buffer. Without one, a new
		// SessionCpuTime is built with endTicks -1.
		if (cpuBuffer == null) {
			cpuBuffer = new SessionCpuTime(session, false);
			cpuBuffer.endTicks = -1;
		}
			
		// The class count is not range-checked; a negative count simply reads no classes.
		classCount = inStream.readInt();
		for (int i = 0; i < classCount; i++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			
			// From HPS_VERSION_EXT_1 on the class slot is named in the stream; older streams take
			// the slot at session.size().
			classInfo = 
				version >= HPS_VERSION_EXT_1 ? session.getFrameAt(inStream.readInt()) : session.getFrameAt(session.size());
				
			classInfo.intKey = inStream.readInt();
			classInfo.className = inStream.readUTF();
			classInfo.sourceFile = inStream.readUTF();
			// updateNames runs only after both the class name and the source file are set.
			classInfo.updateNames();
			classStats = allocationBuffer.getOrCreateClassEntry(classInfo, false);

			if (version >= HPS_VERSION_EXT_1) {
				// read allocation statistics
				classStats.freedInsts = inStream.readLong();
				classStats.freedBytes = inStream.readLong();
				classStats.diffLiveInsts = inStream.readInt();
				classStats.diffLiveBytes = (int)inStream.readLong();
				classStats.diffFreedInsts = inStream.readLong();
				classStats.diffFreedBytes = inStream.readLong();
			} else {
				// read allocation statistics
				classStats.freedInsts = inStream.readInt();
				/* freedBytes = */inStream.readInt();
				/* diffLiveInsts = */inStream.readInt();
				classStats.diffFreedInsts = inStream.readInt();
			}
			
			// checkCount rejects a negative count. The array starts at most INITIAL_CAPACITY long
			// and ensureCapacity grows it; for example, 3000 methods give lengths 1024, 2048, then
			// 3000.
			methodCount = checkCount(inStream.readInt(), "method");
			classInfo.methods = new MethodRef[Math.min(methodCount, INITIAL_CAPACITY)];
			
			for (int j = 0; j < methodCount; j++) {
				// Each method takes the MethodRef at session.getThreadAt(session.size()), and its
				// owner is the class being read.
				methodInfo = session.getThreadAt(session.size()); 
				methodInfo.owner = classInfo;
				// This key is the id that call tree nodes and stack frames use later. It comes
				// before the extra int of HPS_VERSION_EXT_NONE streams.
				methodKey = inStream.readInt();
				if (version == HPS_VERSION_EXT_NONE)
					/* argsSize = */inStream.readInt();
				methodStats = cpuBuffer.getMethodStats(methodInfo);
				methodStats.invCount = inStream.readInt();
				// A stored invocation count of 0 is replaced by 1, so every method read here
				// reports at least one invocation.
				if (methodStats.invCount == 0)
					methodStats.invCount = 1;
				methodStats.totalTime = inStream.readInt();
				// Own time is not in the stream and is reset to 0, and the return type is always
				// set to "V" rather than read.
				methodStats.ownTime = 0;
				methodInfo.name = inStream.readUTF();
				if (version != HPS_VERSION_EXT_NONE)
					methodInfo.signature = inStream.readUTF();
				else
					methodInfo.signature = "";
				methodInfo.returnType = "V";
				// ensureCapacity must run before the store, because the array can be shorter than
				// methodCount.
				classInfo.methods = ensureCapacity(classInfo.methods, j, methodCount);
				classInfo.methods[j] = methodInfo;
				
				// Registering the key here is what lets readNode, readStackTrace and readCpuTrace
				// resolve their frames later.
				methodsMap.put(methodKey, methodInfo);
			
			}
			
			// Each static field is one signature byte followed by a UTF name. The heap section
			// later checks its count of static field values against this array's length.
			fieldCount = checkCount(inStream.readInt(), "static field");
			classInfo.staticFields = new FieldInfo[Math.min(fieldCount, INITIAL_CAPACITY)];
			for (int j = 0; j < fieldCount; j++) {
				byte signature = inStream.readByte();
				String fieldName = inStream.readUTF();
				
				fieldInfo = new FieldInfo(signature, fieldName);
				classInfo.staticFields = ensureCapacity(classInfo.staticFields, j, fieldCount);
				classInfo.staticFields[j] = fieldInfo;
			}
			
			// Instance fields use the same layout as static fields.
			fieldCount = checkCount(inStream.readInt(), "instance field");
			classInfo.instanceFields = new FieldInfo[Math.min(fieldCount, INITIAL_CAPACITY)];
			for (int j = 0; j < fieldCount; j++) {
				byte signature = inStream.readByte();
				String fieldName = inStream.readUTF();

				fieldInfo = new FieldInfo(signature, fieldName);
				classInfo.instanceFields = ensureCapacity(classInfo.instanceFields, j, fieldCount);
				classInfo.instanceFields[j] = fieldInfo;
			}
		}
	}
	
/**
 * Reads all threads from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static void readThreadSection(final DataInputStream inStream, 
			final int version, final ProfileSession session,  
			final IProgressMonitor monitor, final IntObjectTable methodsMap) throws IOException {
		ThreadInfo threadInfo;
		ThreadNode threadStats;
		ThreadRecord threadCpuSample;
		int threadCount;

		// Same fallback as in readClassSection: a new SessionCpuTime with endTicks -1 when the
		// session has none.
		SessionCpuTime cpuBuffer = session.getOptions();
		if (cpuBuffer == null) {
			cpuBuffer = new SessionCpuTime(session, false);
			cpuBuffer.endTicks = -1;
		}

		// Thread sample records go to the session's CPU sample registry, or to a new
		// CpuSampleSession with endTicks -1 when there is none.
		CpuSampleSession cpuSampleBuffer = session.getRegistry();
		if (cpuSampleBuffer == null) {
			cpuSampleBuffer = new CpuSampleSession(session, false);
			cpuSampleBuffer.endTicks = -1;
		}
		
		threadCount = inStream.readInt();
		
		for (int i = 0; i < threadCount; i++) {
			ProfilerDataSerializer.checkCancelled(monitor);			
			// From HPS_VERSION_EXT_1 on the thread slot index is read; older streams use
			// session.capacity().
			threadInfo = 
				version >= HPS_VERSION_EXT_1 ?  session.getItem(inStream.readInt()) : session.getItem(session.capacity());
			threadInfo.intKey = inStream.readInt(); 
			/* parentId = */inStream.readInt();
			// The holder is cleared and the parent id read above is discarded; only the parent
			// name string is kept.
			threadInfo.holder = null;
			threadInfo.name = inStream.readUTF();
			threadInfo.group = inStream.readUTF();
			threadInfo.parent = inStream.readUTF();
			threadInfo.startTicks = inStream.readInt();
			threadInfo.endTicks= inStream.readInt();
			threadInfo.statusBits = inStream.readInt();
			// updateFlags runs only after statusBits has been set.
			threadInfo.updateFlags();
			
			//read session cpu opts
			threadStats = cpuBuffer.getThreadStats(threadInfo, true);
			threadStats.totalTime  = inStream.readLong();
			// runTime is stored as a long but kept as an int.
			threadStats.runTime = (int)inStream.readLong();
			
			//session cpu samples threads
			threadCpuSample = 
				cpuSampleBuffer.getOrCreateThread(threadInfo); 
			/*totalIdleTime = */inStream.readInt();
			/*lastUpdateTicks =*/ inStream.readInt();
			// The sample thread's total copies the CPU thread's total, cut to an int. The two ints
			// before it are read only to stay aligned.
			threadCpuSample.totalTime = (int)threadStats.totalTime;
			
			//call trees
			MethodNode root = readNodeTree(inStream, cpuBuffer, methodsMap);
			// A tree that starts with a -1 marker gives null, and the thread keeps its firstNode.
			// Otherwise the root gets the thread stats as its parent and becomes their first node.
			if (root != null) {
				root.parent = threadStats;
				threadStats.firstNode = root;
			}
		}
	}

	/**
	 * Reads a call tree node together with all nodes that follow it as its children.
	 */
	private static MethodNode readNodeTree(final DataInputStream inStream, 
			final SessionCpuTime cpuBuffer, final IntObjectTable methodsMap) throws IOException {
		MethodNode next;
		// The tree is stored in pre-order, and each node is closed by a -1 marker after its
		// children. So n nodes take n records plus n markers.
		final MethodNode main = readNode(inStream, cpuBuffer, methodsMap);
		
		if (main != null) {
			// The deque holds the open path from the root, and each marker pops the top node and
			// adds it to the node below it. For A, B, -1, C, -1, -1: A and B are pushed, the first
			// marker adds B to A, C is pushed, the next marker adds C to A, and the last pops A,
			// empties the deque and ends the loop.
			final Deque<MethodNode> open = new ArrayDeque<MethodNode>();
			open.push(main);
			while (!open.isEmpty()) {
				next = readNode(inStream, cpuBuffer, methodsMap);
				if (next != null) {
					open.push(next);
				} else {
					final MethodNode done = open.pop();
					// The root has no node below it on the deque; it is returned and linked by the
					// caller.
					if (!open.isEmpty())
						open.peek().addChild(done);
				}
			}
		}
		
		return main;
	}

	/**
	 * Reads a single call tree node; a depth of -1 marks the end and gives null.
	 */
	private static MethodNode readNode(final DataInputStream inStream, 
			final SessionCpuTime cpuBuffer, final IntObjectTable methodsMap) throws IOException
	{ 
		// A record is a short depth, an int method key, an int total time and an int invocation
		// count, 14 bytes in all. A marker is only the 2-byte depth -1.
		final short depth = inStream.readShort();
		
		if (depth == -1)
			return null;
		
		final MethodNode main = new MethodNode(null);
		// The depth is stored but not used; the markers alone give the tree its shape.
		main.depth = depth;
		// A key that was not registered in the class section leaves the node's stats as the
		// constructor set them.
		final MethodRef methodInfo = (MethodRef)methodsMap.get(inStream.readInt());
		
		if (methodInfo != null)
			main.stats = cpuBuffer.getMethodStats(methodInfo);
		
		main.totalTime = inStream.readInt();
		main.invCount = inStream.readInt();
		
		return main;
	}

	/**
	 * Throws IOException naming the item for a negative count and returns any other value
	 * unchanged. Short counts are widened first, so a stored 0xFFFF reads as -1 and is rejected.
	 */
	private static int checkCount(final int count, final String what) throws IOException
	{
		if (count < 0)
			throw new IOException("Invalid " + what + " count: " + count);
		return count;
	}

	/**
	 * Returns the same array while index fits. Otherwise it returns a copy of double the length,
	 * capped at count, with the product taken as a long so it cannot overflow int. The callers
	 * fill slots one by one, so index never exceeds the current length.
	 */
	private static <T> T[] ensureCapacity(final T[] array, final int index, final int count)
	{
		if (index < array.length)
			return array;
		return Arrays.copyOf(array, (int)Math.min(count, 2L * array.length));
	}

	/**
	 * Callers pass only positive counts. The array starts at min(count, INITIAL_CAPACITY) and
	 * doubles, capped at count, so its final length is exactly count; for example, 1500 ids grow
	 * 1024 to 1500.
	 */
	private static int[] readRefIds(final DataInputStream inStream, final int count) throws IOException
	{
		int[] ids = new int[Math.min(count, INITIAL_CAPACITY)];
		for (int j = 0; j < count; j++) {
			if (j == ids.length)
				ids = Arrays.copyOf(ids, (int)Math.min(count, 2L * ids.length));
			ids[j] = inStream.readInt();
		}
		return ids;
	}
	
/**
 * Reads object data from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static void readObjectSection(final DataInputStream inStream, 
			final int version, final ProfileSession session, 
			final IProgressMonitor monitor, final IntObjectTable methodsMap) throws IOException
	{
		// Objects come in two lists, and the second exists only from HPS_VERSION_EXT_1 on with the
		// same record layout. The returned objects are dropped here, since readObject already
		// hands each one to the session or buffer.
		int objectCount = inStream.readInt();
		
		for (int i = 0; i < objectCount; i++) {
			ProfilerDataSerializer.checkCancelled(monitor);
			readObject(inStream, version, session, methodsMap);
		}
		
		if (version >= HPS_VERSION_EXT_1) {
			objectCount = inStream.readInt();
			
			for (int i = 0; i < objectCount; i++)  {
				ProfilerDataSerializer.checkCancelled(monitor);
				readObject(inStream, version, session, methodsMap);
			}
			
		}
	}
	 
/**
 * Reads a heap object entry from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static HeapObject readObject(final DataInputStream inStream, final int version, 
			final ProfileSession session, final IntObjectTable methodsMap) throws IOException
	{
		final MemorySession buffer = session.getBuffer();
		final HeapObject object;
		boolean isTracked = false;
		// The record holds an object id and a class key (older streams skip it and use
		// session.size()), then a primitive type byte and a size. From HPS_VERSION_EXT_1 on, an
		// index and a skipped int, UTF string and int follow, and the stack trace comes last.
		final int objectId = inStream.readInt();
		final int classKey;
		if (version >= HPS_VERSION_EXT_1) {
			classKey = inStream.readInt();
		} else {
			inStream.readInt();
			classKey = session.size();
		}
		// a non-zero value is used as the class id instead of classKey
		final byte primitiveType = inStream.readByte();
		int size = inStream.readInt(); 
		
		// The top bit of size is cleared, so 0x80000010 becomes 16; values without that bit stay
		// as read.
		if ((size & 0x80000000) != 0) {
			size = size & 0x7FFFFFFF;
		}
		
		// From HPS_VERSION_EXT_1 on the object index is read; older streams use
		// session.capacity().
		final int objectIndex = version >= HPS_VERSION_EXT_1 ? inStream.readInt() : session.capacity(); 
		
		if (version >= HPS_VERSION_EXT_1) {
			/* objectHash =*/ inStream.readInt();
			/* objectData =*/ inStream.readUTF();
			/*objectDataHash =*/ inStream.readInt();
		}
		
		// An id of 0 gets a temporary object from the allocation buffer, keyed by its index, and
		// is not tracked. Any other id gets a session entry, which is tracked once its fields are
		// set.
		if (objectId == 0) {
			object = buffer.getOrCreateTempObject(objectIndex, true);
		} else {
			object = session.createEntry(objectId, objectIndex, 0);
			isTracked = true;
		}

		object.size = size;
		
		// The stack trace follows right after the object's fixed fields, so it must be read at
		// this point.
		object.trace = readStackTrace(inStream, version, session, methodsMap);
		object.classInfo = session.getFrameAt(primitiveType != 0 ? primitiveType : classKey);

		// A class slot with no ClassInfo only logs a debug message. The object is still returned
		// and, if tracked, added to the buffer.
		if (object.classInfo == null)
			ProfilerUtils.debug("OldFormatReader.readObjectInfo", "Read object whith null objectClass.");
		
		// trackObject runs after size, trace and class have been set.
		if (isTracked)
			buffer.trackObject(object);
		
		return object;
	}

/**
 * Reads stack trace data from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static StackTrace readStackTrace(final DataInputStream inStream, final int version, 
			final ProfileSession session, final IntObjectTable methodsMap) throws IOException
	{
		// The trace is a thread id (from HPS_VERSION_EXT_1 on; older streams use session.size()),
		// an unused probe count and a short frame count. Then each frame is an int method key and
		// an int line, 8 bytes per frame.
		final int threadId = version >= HPS_VERSION_EXT_1 ? inStream.readInt() : session.size();
		@SuppressWarnings("unused")
		final int probesCount = inStream.readInt(); 
		// A trace stored as a short can hold at most 32767 frames. A stored value with the sign
		// bit set reads as negative, and checkCount rejects it.
		final int traceLength = checkCount(inStream.readShort(), "stack trace");
		MethodRef method;
		FrameInfo[] stackSlots = new FrameInfo[traceLength];
		int methodKey;
		int line;
		
		for (int i = 0; i < stackSlots.length; i++) {
			methodKey = inStream.readInt();
			line = inStream.readInt();
			method = (MethodRef)methodsMap.get(methodKey);
			
			// A key missing from methodsMap falls back to session.getThreadAt, with the key used
			// as the index.
			if (method == null)
				method = session.getThreadAt(methodKey);

			stackSlots[i] = session.getSlot(method, line);
			
		}
		
		// The thread is looked up only after all frames have been read.
		return new StackTrace(session.getItem(threadId), stackSlots);
	}

	/**
	 * Skips a section whose data is not used.
	 */
	private static void readSkipSection(final DataInputStream inStream,
			final int version, final ProfileSession session, 
			final IProgressMonitor monitor) throws IOException
	{
		
		// This section exists only from HPS_VERSION_EXT_1 on. Each group is an int key and an
		// entry count, and nothing from it is stored.
		if (version >= HPS_VERSION_EXT_1) {
			int length = inStream.readInt();
			for (int i = 0; i < length; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				/*objectInfoKey =*/ inStream.readInt();
				int entryCount = inStream.readInt();
				for (int j = 0; j < entryCount; j++) {
					// Each entry is a fixed 52 bytes: three ints and five longs, all discarded.
					skipEntry(inStream);
				}
			}
			
		} 
		
	}

/**
 * Skips one entry of the skipped section.
 */
	private static void skipEntry(final DataInputStream inStream) throws IOException
	{
		/*size =*/ inStream.readInt();
		/*objectCount =*/ inStream.readInt();
		/*totalMemoryPerSize =*/ inStream.readLong();
		/*classTotalSize =*/ inStream.readLong();
		/*classSize =*/ inStream.readInt();
		/*classInstances =*/ inStream.readLong();
		/*classTotalMemory =*/ inStream.readLong();
		/*groupFreeMemory =*/ inStream.readLong();
	}
	
/**
 * Reads CPU trace data from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static void readSamplingSection(final DataInputStream inStream, 
			final int version, final ProfileSession session,  
			final IProgressMonitor monitor, final IntObjectTable methodsMap) throws IOException
	{
		// A leading boolean says whether sampling data follows. When it is false, that single byte
		// is all this method reads.
		if (inStream.readBoolean()) {
			final boolean statOn = inStream.readBoolean();
			final boolean cpuSamplesOn = inStream.readBoolean();
			final long totalRecordedTime = inStream.readLong();
			
			// With samples on, setOptions is called with null and the totals go to the sample
			// registry; otherwise setFilter is called with null and the totals go to the options
			// buffer. The recorded time is cut to an int, realTimeTicks is 0 when statOn is set
			// and -1 otherwise, and endTicks is startTicks plus totalTicks, so a start of 100 with
			// 5000 recorded ticks gives 5100.
			if (cpuSamplesOn) {
				session.setOptions((SessionCpuTime) null, false);
				final CpuSampleSession cpuSamplesBuffer = session.getRegistry();
				cpuSamplesBuffer.totalTicks = (int)totalRecordedTime;
				cpuSamplesBuffer.realTimeTicks = (statOn ? 0 : -1);
				cpuSamplesBuffer.endTicks = cpuSamplesBuffer.startTicks + cpuSamplesBuffer.totalTicks;
				/* probesCount = */inStream.readInt();
				
				// A probe count is skipped, then a count of traces follows, each read by
				// readCpuTrace. The returned traces are not kept here.
				for (int length = inStream.readInt(), i = 0; i < length; i++ ) {
					ProfilerDataSerializer.checkCancelled(monitor);
					readCpuTrace(inStream, version, session, methodsMap);
				}
			} else {
				session.setFilter((CpuSampleSession) null, false);
				final SessionCpuTime cpuBuffer = session.getOptions();
				cpuBuffer.totalTicks = (int)totalRecordedTime;
				cpuBuffer.realTimeTicks = (statOn ? 0 : -1);
				cpuBuffer.endTicks = cpuBuffer.startTicks + cpuBuffer.totalTicks;
			}
		} 
				
	}

/**
 * Reads a CPU sample trace.
 */
	private static CpuSampleTrace readCpuTrace(final DataInputStream inStream, final int version, 
			final ProfileSession session, final IntObjectTable methodsMap) throws IOException 
	{ 
		// A CPU trace starts with its sample count and then uses readStackTrace's layout: thread
		// id, unused probe count, short frame count and 8-byte frames.
		final int count = inStream.readInt();
		final int threadId = version >= HPS_VERSION_EXT_1 ? inStream.readInt() : session.size();
		@SuppressWarnings("unused")
		final int probesCount = inStream.readInt(); 
		MethodRef method;
		final int traceLength = checkCount(inStream.readShort(), "stack trace");
		final FrameInfo[] stackSlots = new FrameInfo[traceLength];
		int methodKey;
		int line;
		
		for (int i = 0; i < stackSlots.length; i++) {
			methodKey = inStream.readInt();
			line = inStream.readInt();
			method = (MethodRef)methodsMap.get(methodKey);
			
			if (method == null)
				method = session.getThreadAt(methodKey);

			stackSlots[i] = session.getSlot(method, line);
			
		}
		
		final CpuSampleTrace main = new CpuSampleTrace(session.getItem(threadId), stackSlots, session);
		// The sample count read first is set only after the trace object has been built.
		main.sampleCount = count;
		return main;
	}

/**
 * Reads heap dump data from data file.
 *
 * @param inStream object data stream
 * @param version   of data file
 * @param session	object to read */
	private static void readHeapSection(final DataInputStream inStream, 
			final int version, final ProfileSession session, 
			final IProgressMonitor monitor, final IntObjectTable methodsMap) throws IOException  
	{
		// Streams older than HPS_VERSION_EXT_1 have no heap section, so nothing is read.
		if (version < HPS_VERSION_EXT_1)
			return;
	
		final HeapDump htd;
		final int heapversion = inStream.readInt();
		
		// HEAP_DATA_VERSION_1 stops right after the version int. The default branch reads values
		// from 0x10010000 to 0x10010003 other than that one, and any other value throws
		// IOException.
		switch (heapversion) {

			default: {
				if (heapversion <= HEAP_DATA_VERSION_3 && ((heapversion & 0xFFFF0000) == HEAP_DATA_VERSION_BASE)) {
					// read heap data here ...

					htd = new HeapDump(session, 0L, 0);
					//heap dump class info length
					int classCount = inStream.readInt();
					// A class info record is a tag, a class slot, a super class slot, an optional
					// loader object and name, a size, and then one skipped int per static field
					// value. A slot with no ClassInfo is read through but not updated.
					for (int i = 0; i < classCount; i++) {
						ProfilerDataSerializer.checkCancelled(monitor);
						if (inStream.readInt() != HEAP_DATA_CLASSINFO) 
							throw new IOException("Invalid heap class extended info indx: " + i + " len: " + classCount);
						final ClassInfo heapClass = session.getFrameAt(inStream.readInt());
						final int superClassId = inStream.readInt();
						
						if (heapClass != null)
							heapClass.superClass = session.getFrameAt(superClassId);
						
						// The loader is a full readObject record, and findByKind gives the
						// LoaderInfo for it. Its name stays null before HPS_VERSION_EXT_2.
						if (inStream.readBoolean()) {
							HeapObject ref = readObject(inStream, version, session, methodsMap);
							String loaderName = null;
							if (version >= HPS_VERSION_EXT_2) {
								loaderName = inStream.readUTF();
							}

							if (heapClass != null) {
								LoaderInfo loaderInfo = session.findByKind(ref);
								loaderInfo.name = loaderName;
								heapClass.loader = loaderInfo;
							}
							
						}

						final int size = inStream.readInt();
						
						// Sizes of primitive array classes are read but not stored.
						if (heapClass != null && !(heapClass instanceof PrimitiveArrayClass))
							heapClass.size = size;
					
						//static field values length
						final int fieldsCount = inStream.readInt();
						for (int j = 0; j < fieldsCount; j++) {
							/* fieldValuesLength = */inStream.readInt();
							// If there are more static field values than the class declared in the
							// class section, an IOException is thrown listing the index, the class
							// and both lengths.
							if (heapClass != null && j >= heapClass.staticFields.length) {
								throw new IOException("Invalid static fields length.\n" +
										"  index: " + j + "\n" +
										"  infoClass: " + heapClass + "\n" +
										"  readed.length: " + fieldsCount + "\n" +
										"  staticFields.length: " + heapClass.staticFields.length);
							}
						}
					}
					// classCount is reused as the count of each list that follows. Each record
					// here is a tag, an object id, an optional stack trace behind a boolean, then
					// class and element data by type.
					classCount = inStream.readInt();
					for (int i=0; i<classCount; i++) {
						ProfilerDataSerializer.checkCancelled(monitor);
						final int readType = inStream.readInt();
						if (readType == HEAP_DATA_INSTANCE) {
							final int objectId = inStream.readInt();
							// Each heap object is a new HeapObject built with session.capacity(),
							// and its intKey is the id written in the stream.
							final HeapObject obj = new HeapObject(session.capacity());
							obj.intKey = objectId;
							boolean hasStack = inStream.readBoolean();
							StackTrace trace = null;
							if (hasStack) {
								trace = readStackTrace(inStream, version, session, methodsMap);
							}
							obj.trace = trace;
							final ClassInfo classInfo = session.getFrameAt(inStream.readInt());
							final InstanceObject instance = 
								new InstanceObject(session, htd, obj, classInfo);
							final int fieldsCount = inStream.readInt();
							// Reference ids are kept raw in refIds only when the count is
							// positive; a count of 0 leaves refIds as the constructor set it.
							if (fieldsCount > 0)
								instance.refIds = readRefIds(inStream, fieldsCount);
						} else if (readType == HEAP_DATA_OBJ_ARRAY) {
							int objectId = inStream.readInt();
							final HeapObject obj = new HeapObject(session.capacity());
							obj.intKey = objectId;
							boolean hasStack = inStream.readBoolean();
							StackTrace trace = null;
							if (hasStack) {
								trace = readStackTrace(inStream, version, session, methodsMap);
							}
							obj.trace = trace;
							final ClassInfo classInfo = session.getFrameAt(inStream.readInt());
							// For object arrays the element count is read before the constructor
							// and passed to it, unlike instances, where the count comes after.
							final int fieldsCount = inStream.readInt();
							final ObjectArray objectArray =
								new ObjectArray(
										session, htd, obj, classInfo, fieldsCount);
							if (fieldsCount > 0)
								objectArray.refIds = readRefIds(inStream, fieldsCount);
						} else if (readType == HEAP_DATA_PRIM_ARRAY) {
							int objectId = inStream.readInt();
							HeapObject obj = new HeapObject(session.capacity());
							obj.intKey = objectId;
							boolean hasStack = inStream.readBoolean();
							StackTrace trace = null;
							if (hasStack) {
								trace = readStackTrace(inStream, version, session, methodsMap);
							}
							obj.trace = trace;
							// Primitive arrays read the element count before the class, and their
							// class slot is a single byte. No element values are read.
							int fieldsCount = inStream.readInt();
							final ClassInfo objectClass = session.getFrameAt(inStream.readByte());
							new PrimitiveArray(
									session, htd, obj, objectClass, fieldsCount);
						} else {
							// Any other tag ends the read with an IOException.
							throw new IOException("Invalid heap instance dump type indx: " + i + " len: " + classCount);
						}
					}
					// read instance heap's roots...
					classCount = inStream.readInt();
					// A Java frame root is a tag, then a boolean choosing between a full object
					// record and a bare int id, then a skipped thread serial and a frame number.
					// For a full record the id is the object's intKey, and each root holds that
					// one id in refIds.
					for (int i=0; i<classCount; i++) {
						ProfilerDataSerializer.checkCancelled(monitor);
						final int readType = inStream.readInt();
						if (readType != HEAP_DATA_ROOT_JAVAFRAME) 
							throw new IOException("Invalid JavaFrameRoot info indx: " + i + " len: " + classCount);
						
						int unref;
						final boolean resolved = inStream.readBoolean();
						if (resolved) {
							final HeapObject object = readObject(inStream, version, session, methodsMap);
							unref = object.intKey;
						} else {
							unref = inStream.readInt();
						}
						/* threadSerial = */inStream.readInt();
						final int frameNumber = inStream.readInt();
						final HeapRootJavaFrame root = 
							new HeapRootJavaFrame(htd, null, frameNumber);
						root.refIds = new int[1];
						root.refIds[0] = unref;
					}
					classCount = inStream.readInt();
					// Native stack roots use the same layout without the frame number.
					for (int i=0; i<classCount; i++) {
						ProfilerDataSerializer.checkCancelled(monitor);
						int readType = inStream.readInt();
						if (readType != HEAP_DATA_ROOT_NATIVESTACK) 
							throw new IOException("Invalid NativeStackRoot info indx: " + i + " len: " + classCount);
						
						int unref;
						boolean resolved = inStream.readBoolean();
						if (resolved) {
							final HeapObject object = readObject(inStream, version, session, methodsMap);
							unref = object.intKey;
						} else {
							unref = inStream.readInt();
						}
						/* threadSerial = */inStream.readInt();
						final HeapRootNativeStack root 
							= new HeapRootNativeStack(htd, null); 
						root.refIds = new int[1];
						root.refIds[0] = unref;
					}

					// Only HPS_VERSION_EXT_2 streams carry the six further root lists; for
					// HPS_VERSION_EXT_1 readRootSection reads nothing.
					readRootSection(inStream, version, session, monitor, methodsMap, htd);
					
					// resolveRefs runs only after every object and root of the dump has been read,
					// so all refIds arrays are filled. Returning here skips the throw below.
					HeapDump.resolveRefs(monitor, htd);
					return;
				}
				throw new IOException("Unknown heap dump version: 0x" + Integer.toHexString(heapversion));
			}
			
			case HEAP_DATA_VERSION_1: 
				// Nothing after the heap version int is read for this version.
				break;
				
		}							
		
	}

	/**
	 * Reads the JNI global, JNI local, monitor, sticky class, thread block and unknown heap roots.
	 */
	private static void readRootSection(final DataInputStream inStream,
			final int version, final ProfileSession session,
			final IProgressMonitor monitor, final IntObjectTable methodsMap, final HeapDump htd) 
	throws IOException
	{
		int classCount;
		int unref;

		// There are six lists in fixed order: JNI global, JNI local, monitor used, sticky class,
		// thread block and unknown. Each record starts with its own tag, checked as in
		// readHeapSection, then a boolean choosing a full object record or an int id.
		if (version >= HPS_VERSION_EXT_2) {
			// read jniGlobal heap's roots
			classCount = inStream.readInt();
			for (int i=0; i<classCount; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				int readType = inStream.readInt();
				if (readType != HEAP_DATA_ROOT_JNIGLOBAL) 
					throw new IOException("Invalid jniGlobalRoot info indx: " + i + " len: " + classCount);
				
				// This 0 is always overwritten by one of the two branches below.
				unref = 0;
				boolean resolved = inStream.readBoolean();
				if (resolved) {
					HeapObject object = readObject(inStream, version, session, methodsMap);
					unref = object.intKey;
				} else {
					unref = inStream.readInt();
				}
				// JNI global roots add an int type after the id.
				int typeGlobal = inStream.readInt();
				final HeapRootJniGlobal root 
					= new HeapRootJniGlobal(htd, typeGlobal);
				root.refIds = new int[1];
				root.refIds[0] = unref;
			}
			
			// read jniLocal heap's roots
			classCount = inStream.readInt();
			for (int i=0; i<classCount; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				int readType = inStream.readInt();
				if (readType != HEAP_DATA_ROOT_JNILOCAL) 
					throw new IOException("Invalid jniLocalRoot info indx: " + i + " len: " + classCount);
				
				unref = 0;
				boolean resolved = inStream.readBoolean();
				if (resolved) {
					HeapObject object = readObject(inStream, version, session, methodsMap);
					unref = object.intKey;
				} else {
					unref = inStream.readInt();
				}
				/* threadSerial = */inStream.readInt();
				// JNI local roots skip a thread serial and keep the frame number.
				int frameNumber = inStream.readInt();
				final HeapRootJniLocal root 
					= new HeapRootJniLocal(htd, null, frameNumber);
				root.refIds = new int[1];
				root.refIds[0] = unref;
			}
			
			// read monitorUsed heap's roots
			classCount = inStream.readInt();
			for (int i=0; i<classCount; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				int readType = inStream.readInt();
				if (readType != HEAP_DATA_ROOT_MONITORUSED) 
					throw new IOException("Invalid monitorUsedRoot info indx: " + i + " len: " + classCount);
				
				unref = 0;
				boolean resolved = inStream.readBoolean();
				if (resolved) {
					HeapObject object = readObject(inStream, version, session, methodsMap);
					unref = object.intKey;
				} else {
					unref = inStream.readInt();
				}
				// Monitor roots carry no fields beyond the id.
				final HeapRootMonitorUsed root 
				= new HeapRootMonitorUsed(htd);
				root.refIds = new int[1];
				root.refIds[0] = unref;
			}
			
			// read stickyClass heap's roots
			classCount = inStream.readInt();
			for (int i=0; i<classCount; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				int readType = inStream.readInt();
				if (readType != HEAP_DATA_ROOT_STICKYCLASS) 
					throw new IOException("Invalid stickyClassRoot info indx: " + i + " len: " + classCount);
				
				unref = 0;
				boolean resolved = inStream.readBoolean();
				if (resolved) {
					HeapObject object = readObject(inStream, version, session, methodsMap);
					unref = object.intKey;
				} else {
					unref = inStream.readInt();
				}
				// Sticky class roots carry no fields beyond the id.
				final HeapRootStickyClass root 
				= new HeapRootStickyClass(htd);
				root.refIds = new int[1];
				root.refIds[0] = unref;
			}
			
			// read threadBlock heap's roots
			classCount = inStream.readInt();
			for (int i=0; i<classCount; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				int readType = inStream.readInt();
				if (readType != HEAP_DATA_ROOT_THREADBLOCK) 
					throw new IOException("Invalid threadBlockRoot info indx: " + i + " len: " + classCount);
				
				unref = 0;
				boolean resolved = inStream.readBoolean();
				if (resolved) {
					HeapObject object = readObject(inStream, version, session, methodsMap);
					unref = object.intKey;
				} else {
					unref = inStream.readInt();
				}
				/* threadSerial = */inStream.readInt();
				// Thread block roots skip a thread serial after the id.
				final HeapRootThreadBlock root 
					= new HeapRootThreadBlock(htd, null);
				root.refIds = new int[1];
				root.refIds[0] = unref;
			}
			
			// read unknown heap's roots
			classCount = inStream.readInt();
			for (int i=0; i<classCount; i++) {
				ProfilerDataSerializer.checkCancelled(monitor);
				int readType = inStream.readInt();
				if (readType != HEAP_DATA_ROOT_UNKNOWN) 
					throw new IOException("Invalid unknownRoot info indx: " + i + " len: " + classCount);
				
				unref = 0;
				boolean resolved = inStream.readBoolean();
				if (resolved) {
					HeapObject object = readObject(inStream, version, session, methodsMap);
					unref = object.intKey;
				} else {
					unref = inStream.readInt();
				}
				// Unknown roots carry no fields beyond the id, and this is the last list the
				// reader consumes.
				HeapRootUnknown root 
					= new HeapRootUnknown(htd);
				root.refIds = new int[1];
				root.refIds[0] = unref;
			}
		}
	}

}
