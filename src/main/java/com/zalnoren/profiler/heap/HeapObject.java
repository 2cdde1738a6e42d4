/*
 * Represents one heap object: its class, size, allocation timestamp, allocation trace, array and
 * mark flags, and the owner id it belongs to. Static handlers read collector events from a
 * DataChannel (allocation or load, owner move, id remap, free, owner unload). Each handler holds
 * the session lock while it updates the optional allocation buffer (MemorySession) and the session
 * snapshot. Stream reading and writing use a two-int header (hashKey, then intKey) followed by the
 * state fields. readState reads those fields in exactly the order writeFull writes them. Accessors
 * and printers fall back to unknown-class or unknown-trace text when classInfo or trace is null.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.memory.hash.ChainEntry;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A simple JVM object entry.
 */
public final class HeapObject extends ChainEntry implements NamedItem, Metadata, DetailedPrintable {
    /**
     * Attribute names for printDetails; position i here must match values[i] there.
     */
    private static final String[] COLUMN_NAMES = {"id", "class", "timestamp", "size", "isArray", "isMarked"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	
    /** The allocation timestamp, -1 if unknown */
    public int timestamp = -1;
    /** The size of the instance */
    public int size;
    /** The object class */
    public ClassInfo classInfo;
    /** The allocation stack trace */
    public StackTrace trace;
    /** Whether the object is an array */
    public boolean isArray;
    /** Whether the object is marked */
    public boolean isMarked;

    /**
     * Read as a char from the channel in readFields. HeapSnapshot.onClassUnloaded compares it with
     * the unloaded owner, and setOwner replaces it.
     */
    int owner; // owner id

    public HeapObject(final int id) {
	super(id);
    }

    /**
     * Gets the entry through createEntry using the channel id, 0, and mode 1 for an allocation or
     * 0 otherwise. For a non-allocation event whose object already has a trace, the buffer first
     * untracks it and removes it from its class's live counts. This happens before readFields,
     * because removeLive needs the old classInfo and trace that readFields overwrites. Afterwards
     * the object is tracked again with its new fields.
     */
    public static HeapObject load(final DataChannel channels, final ProfileSession profile, final boolean allocation) {
	synchronized (profile.getLock()) {
	    final HeapObject object = profile.createEntry(channels.available(), 0, allocation? 1: 0);

	    // check buffered allocations
	    final MemorySession allocations = profile.getBuffer();
	    if (!allocation && object.trace != null && allocations != null) {
		allocations.untrackObject(object);
		if (object.classInfo != null) {
		    // The second argument tells removeLive whether the allocating thread counts as a
		    // system thread.
		    allocations.getOrCreateClassEntry(object.classInfo, object.isArray).removeLive(object,
			    object.trace == null || object.trace.thread.isSystemThread());
		}
	    }
	    // Overwrites owner, classInfo, isArray, size and timestamp. The trace is replaced only
	    // when a non-null trace is parsed.
	    object.readFields(channels, profile);
	    if (!allocation && allocations != null) {
		allocations.trackObject(object);
	    }
	    return object;
	}
    }

    /**
     * Reads the id from the channel and resolves it with findObject in the given mode.
     */
    public static HeapObject loadById(final DataChannel channels, final ProfileSession profile, final int mode) {
	return findObject(profile, channels.available(), mode);
    }

    /**
     * Mode 1, or a session with no buffer, looks in the snapshot's live table; otherwise the
     * buffer's live objects are searched. For example, mode 0 with a buffer present never consults
     * the snapshot.
     */
    public static HeapObject findObject(final ProfileSession profile, final int id,
	    final int mode) {
	synchronized (profile.getLock()) {
	    final MemorySession allocations = profile.getBuffer();
	    if (mode == 1 || allocations == null) {
		return profile.getSnapshot().getLiveObject(id);
	    }
	    return allocations.getLiveObject(id);
	}
    }

    /**
     * Reads the header and then the state fields. Both happen under one lock so no event handler
     * can change the entry in between.
     */
    public static HeapObject read(final DataInputStream data, final int format, final ProfileSession snapshot, final int mode) {
	synchronized (snapshot.getLock()) {
	    final HeapObject entry = readWithId(data, format, snapshot, mode);
	    entry.readState(data, format, snapshot);
	    return entry;
	}
    }

    /**
     * A null entry is written as a single 0. readObject turns that back into null without reading
     * the second header int.
     */
    public static void write(final DataOutputStream data, final HeapObject entry) throws IOException {
	if (entry == null) {
	    data.writeInt(0);
	} else {
	    entry.writeHeader(data);
	}
    }

    /**
     * Reads old owner, old id, new owner and new id in this order, all before taking the lock. The
     * buffer is updated only while it is running; the snapshot is always updated.
     */
    public static void moveObject(final DataChannel channels, final ProfileSession profile) {
	final int oldOwner = channels.readChar();
	final int oldId = channels.available(), newOwner = channels.readChar(), newId = channels.available();
	synchronized (profile.getLock()) {
	    final MemorySession allocations = profile.getBuffer();
	    if (allocations != null && allocations.isRunning()) {
		allocations.setGroupAt(oldId, oldOwner, newId, newOwner);
	    }
	    profile.getSnapshot().setOwner(profile, oldId, oldOwner, newId, newOwner);
	}
    }

    /**
     * Reads the old id, then the new id. The buffer only follows the move while it is running, but
     * the snapshot always relocates.
     */
    public static void remapId(final DataChannel channels, final ProfileSession profile) {
	final int oldId = channels.available(), newId = channels.available();
	synchronized (profile.getLock()) {
	    final MemorySession allocations = profile.getBuffer();
	    if (allocations != null && allocations.isRunning()) {
		allocations.moveObject(oldId, newId);
	    }
	    profile.getSnapshot().relocate(profile, oldId, newId);
	}
    }

    /**
     * Handles the event that an object has been freed.
     *
     * @param channels the collector data channel
     * @param profile the current session
     */
    public static void deleteObject(final DataChannel channels, final ProfileSession profile) {
	// Unlike move and remap, the free reaches the buffer whether or not it is running. The
	// snapshot then moves the object to its temporary store.
	final int id = channels.available();
	synchronized (profile.getLock()) {
	    final MemorySession allocations = profile.getBuffer();
	    if (allocations != null) {
		allocations.freeObject(id);
	    }
	    profile.getSnapshot().onFree(profile, id);
	}
    }

    /**
     * Handles the unloading of an owner; its live objects are moved to the temporary store.
     *
     * @param channels the collector data channel
     * @param profile the current session
     */
    public static void collectObject(final DataChannel channels, final ProfileSession profile) {
	// The owner is read as a char, the same width readFields uses for HeapObject.owner.
	final int owner = channels.readChar();
	synchronized (profile.getLock()) {
	    final MemorySession allocations = profile.getBuffer();
	    if (allocations != null) {
		allocations.freeObjectsByGroup(owner);
	    }
	    profile.getSnapshot().onClassUnloaded(profile, owner);
	}
    }

    /**
     * The first header int is taken as the id; readObject reads the second.
     */
    public static HeapObject readWithId(final DataInputStream data, final int format, final ProfileSession profile, final int mode) {
	try {
	    return readObject(data, format, profile, data.readInt(), mode);
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /**
     * Java monitors are reentrant, so taking the lock again here is harmless when read already
     * holds it.
     */
    public static HeapObject readObject(final DataInputStream data, final int format, final ProfileSession profile, final int id, final int mode) {
	try {
	    synchronized (profile.getLock()) {
		// An id of 0 stops before the second header int is read, matching write(null).
		if (id == 0) {
		    return null;
		}

		final int existing = data.readInt();
		final MemorySession allocations = profile.getBuffer();
		// Mode 2 with no buffer returns null, but the second header int has already been consumed.
		if (allocations == null && mode == 2) {
		    return null;
		}
		// A second header int of 0 marks a temporary object; see moveToTemp in HeapSnapshot. For
		// example, id 17 with mode 1 gives snapshot.getTempObject(17, true), creating it if
		// absent. Mode 2 only looks up and may return null.
		if (existing == 0) {
		    return mode == 1 || allocations == null? profile.getSnapshot().getTempObject(id, mode != 2)
		            : allocations.getOrCreateTempObject(id, mode != 2);
		}
		return profile.createEntry(existing, id, mode);
	    }
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /**
     * Saves the object header.
     */
    public void writeHeader(final DataOutputStream data) throws IOException {
	// Temporary objects have intKey 0, so their header ends in 0 and readObject routes them back
	// to a temp store.
	data.writeInt(hashKey);
	data.writeInt(intKey);
    }

    /**
     * Saves the object memory record (fields + state)
     */
    public void writeFull(final DataOutputStream data) throws IOException {
	// After the header, the order is class hashKey (0 for none), isArray, size, timestamp, trace,
	// isMarked. readState relies on this exact order.
	writeHeader(data);
	data.writeInt(classInfo == null? 0: classInfo.hashKey);
	data.writeBoolean(isArray);
	data.writeInt(size);
	data.writeInt(timestamp);
	StackTrace.writeTrace(data, trace);
	data.writeBoolean(isMarked);
    }

    public void printTo(final PrintStream stream, final PrintOptions option) {
    }

    /**
     * Writes one XML element at indent 2 with the id and class as unsigned strings and a timestamp
     * of -1 shown as unknown text. The trace is nested inside the element before it is closed.
     */
    public void printDetails(final PrintStream stream, final String name,
	    final PrintOptions options) {
	final String[] values = new String[COLUMN_NAMES.length];
	values[0] = ProfilerUtils.toUnsignedString(hashKey);
	values[1] = classInfo == null? null: ProfilerUtils.toUnsignedString(classInfo.hashKey);
	values[2] = timestamp == -1?
		NLSMessages.schemaUnknown: Integer.toString(timestamp);
	values[3] = Integer.toString(size);
	values[4] = Boolean.toString(isArray);
	values[5] = Boolean.toString(isMarked);
	XmlWriter.openElement(stream, 2, name, COLUMN_NAMES, values);
	if (trace != null) {
	    trace.printTo(stream, options);
	}
	XmlWriter.closeElement(stream, 2, name);
    }

    public void printDetailsTo(final PrintStream stream, final PrintOptions options) {
	// Objects without a trace are always printed; only traced objects from system threads are
	// filtered out.
	if ((!options.includeSystem) && trace != null && trace.thread.isSystemThread()) {
	    return;
	}
	stream.print(getClassDescription());
	stream.print(options.separator);
	stream.print(size);
	stream.print(options.separator);
	stream.print(hashKey);
	stream.print(options.separator);
	stream.print(timestamp);
	if (trace != null) {
	    stream.print(options.separator);
	    stream.print(trace.getThreadName());
	    stream.print(options.separator);
	    stream.print(trace.getFrameText(0, true));
	} else {
	    // Two separators leave the thread and frame columns empty, so the columns after them stay
	    // aligned.
	    stream.print(options.separator);
	    stream.print(options.separator);
	}
	stream.print(options.separator);
	stream.print(isMarked);
	stream.print(options.separator);
	// Prints true when intKey is 0, the value moveToTemp gives objects leaving the live table.
	stream.print(intKey == 0);
	stream.println();
    }

    public String getName() {
	return classInfo == null? NLSMessages.unknownClass: classInfo.getName();
    }

    public String getDescription() {
	return classInfo == null? NLSMessages.unknownClass: classInfo.getDescription();
    }

    public String getPath() {
	return classInfo == null? NLSMessages.unknownClass: classInfo.getPath();
    }

    /**
     * False if classInfo is null, as the other accessors allow for it.
     */
    public boolean isActive() {
	return classInfo != null && classInfo.isActive();
    }

    public String getTitle() {
	return trace == null? NLSMessages.unknownTrace: trace.getTitle();
    }

    public String getOwner() {
	return trace == null? NLSMessages.unknownTrace: trace.getOwner();
    }

    /**
     * Returns -1 when there is no trace.
     */
    public int getCount() {
	return trace == null? -1: trace.getCount();
    }

    public String getUrl() {
	return trace == null? NLSMessages.unknownTrace: trace.getUrl();
    }

    public String getHost() {
	return trace == null? NLSMessages.unknownTrace: trace.getHost();
    }

    public String getFile() {
	return trace == null? NLSMessages.unknownTrace: trace.getFile();
    }

    public String toString() {
	return format(true);
    }

    /**
     * Joins the class text from describeClass with hashKey through Signatures.formatObjectId.
     */
    public String format(final boolean fullName) {
	return Signatures.formatObjectId(describeClass(fullName), hashKey);
    }

    public String getClassDescription() {
	return describeClass(true);
    }

    /**
     * The flag chooses the full or the simple name, and both forms take isArray into account.
     */
    public String describeClass(final boolean fullName) {
	return classInfo == null?
		NLSMessages.unknownClass:
	        fullName? classInfo.nameFor(isArray): classInfo.simpleNameFor(isArray);
    }

    public String getTraceSummary() {
	return trace == null? NLSMessages.unknownTrace: trace.getThreadName();
    }

    public String getTraceText(final boolean fullName) {
	// Only the top frame (index 0) is rendered.
	return trace == null? NLSMessages.unknownTrace: trace.getFrameText(0, fullName);
    }

    /**
     * Reads the fields in writeFull's order. A class id of 0 leaves classInfo unchanged, and any
     * failure is rethrown unchecked.
     */
    private void readState(final DataInputStream data, final int format, final ProfileSession snapshot) {
	try {
	    final int classId = data.readInt();
	    if (classId != 0) {
		classInfo = snapshot.getFrameAt(classId);
	    }
	    isArray = data.readBoolean();
	    size = data.readInt();
	    timestamp = data.readInt();
	    trace = StackTrace.readTrace(data, format, snapshot);
	    isMarked = data.readBoolean();
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /**
     * The channel layout is owner (char), class id, class kind (byte), size (char), timestamp
     * (char), then the trace.
     */
    private void readFields(final DataChannel channels, final ProfileSession profile) {
	owner = channels.readChar();
	final int classId = channels.available();
	final byte classKey = channels.readByte();

	// kinds 4..11 resolve to a predefined array class
	if (classKey >= 4 && classKey <= 11) {
	    classInfo = profile.getFrameAt(classKey);
	    isArray = true;
	} else {
	    // When the root's extraFlag is set, array-ness comes from the class name: "int[]" ends in
	    // ']' and gives true. Otherwise kind 2 sets true, and any other kind leaves isArray
	    // unchanged.
	    classInfo = profile.getFrame(classId, false);
	    if (profile.getRoot().extraFlag) {
		isArray = classInfo.className != null
		&& classInfo.className.length() > 0
		&& classInfo.className.charAt(classInfo.className.length() - 1) == ']';
	    } else if (classKey == 2) {
		isArray = true;
	    }
	}

	size = channels.readChar();
	timestamp = channels.readChar();
	StackTrace trace = StackTrace.parseEvent(channels, profile);

	if (trace != null) {
	    // drop the leading frames that belong to the object's own class
	    if (profile.getRoot().extraFlag && trace.frames.length > 0 && trace.frames[0].method == profile.getFirst()) {
		boolean matched = false;
		int index = 0;
		for (; index < trace.frames.length; index++) {
		    if (trace.frames[index].method.owner == classInfo) {
			matched = true;
		    } else if (matched) {
			break;
		    }
		}
		if (matched) {
		    final FrameInfo[] nested = new FrameInfo[trace.frames.length - index];
		    System.arraycopy(trace.frames, index, nested, 0, nested.length);
		    trace = new StackTrace(trace.thread, nested);
		}
	    }
	    // Assigned only when a trace was parsed, so an empty trace keeps any trace the object
	    // already had.
	    this.trace = trace;
	}
    }

    /**
     * The unchecked cast lets a checked Throwable pass undeclared. The return type lets callers
     * write throw rethrow(t) so the compiler sees the method end there.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
	throw (T) thrown;
    }

}
