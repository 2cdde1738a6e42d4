/*
 * Holds one snapshot's heap objects in two tables: live objects keyed by int id, and temporary
 * objects that were freed, orphaned by an owner unload, or displaced by a relocation. The handlers
 * that HeapObject calls (onFree, onClassUnloaded, relocate, setOwner) move objects between the
 * tables and keep at most one live object per id. writeTo emits the session fields and then the
 * live and temporary sections. The stream constructor reads two sections in that same order, each
 * a count followed by full object records. Each section reports one unit of progress and checks
 * for cancellation before every object.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.memory.hash.HashBase;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.memory.hash.KeyedEntryTable;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A collection of memory events from one snapshot.
 */
public final class HeapSnapshot extends SessionBase {
    // live objects by id
    private final IntObjectTable liveObjects = new IntObjectTable(								  
	    "InternalLiveObjects", 100003);

    // temporary objects
    private final KeyedEntryTable tempObjects = new KeyedEntryTable(
	    "InternalTempObjects", 10007);

    public HeapSnapshot(final int format, final ProfileSession profile) {
	super(format, profile);
    }

    /**
     * Each record is read through HeapObject.read in mode 1.
     */
    public HeapSnapshot(final DataInputStream data, final int format,
	    final ProfileSession profile, final IProgressMonitor monitor) throws IOException {
	super(data, format, profile);
	readObjects(data, format, profile, monitor, 1);
	readObjects(data, format, profile, monitor, 1);
    }

    public void accumulate(final int index) {
	stopAt(index);
    }

    /**
     * The elapsed time is written only when includeElapsed is set; otherwise -1 is written.
     */
    public void writeTo(final DataOutputStream data, final PrintOptions options, final IProgressMonitor monitor) throws IOException {
	super.write(data, options, monitor, options.includeElapsed?
		elapsed(): -1);
	writeObjects(data, monitor, liveObjects, 1);
	writeObjects(data, monitor, tempObjects, 1);
    }

    public void printTo(final PrintStream stream, final PrintOptions options, final IProgressMonitor monitor) {
	super.printFields(stream, "memoryInternal", null, null); //$NON-NLS-1$
	// With a divisor of 1 the step equals the table size, so worked(1) fires once, at the last
	// element. For example, with 5 objects it fires at time 4. An empty table gets its single unit
	// after the loop instead.
	int monitorStep = liveObjects.size() / 1;
	int time = 0;
	for (Enumeration entries = liveObjects.elements(); entries.hasMoreElements(); time++) {
	    ProfilerDataSerializer.checkCancelled(monitor);
	    ((HeapObject) entries.nextElement()).printDetails(stream, "liveObject", options); //$NON-NLS-1$
	    if (monitorStep != 0 && (time + 1) % monitorStep == 0) {
		monitor.worked(1);
	    }
	}
	if (monitorStep == 0) {
	    monitor.worked(1);
	}
	monitorStep = tempObjects.size() / 1;
	time = 0;
	for (Enumeration entries = tempObjects.elements(); entries.hasMoreElements(); time++) {
	    ProfilerDataSerializer.checkCancelled(monitor);
	    ((HeapObject) entries.nextElement()).printDetails(stream, "tempObject", options); //$NON-NLS-1$
	    if (monitorStep != 0 && (time + 1) % monitorStep == 0) {
		monitor.worked(1);
	    }
	}
	if (monitorStep == 0) {
	    monitor.worked(1);
	}
	XmlWriter.closeElement(stream, 1, "memoryInternal"); //$NON-NLS-1$
    }

    public void printDetails(final PrintStream stream, final PrintOptions options, final IProgressMonitor monitor) {

    }

    public HeapObject getLiveObject(final int id) {
	return (HeapObject) liveObjects.get(id);
    }

    /**
     * With create false, or when the object is already present, this is a plain lookup that may
     * return null.
     */
    public HeapObject getTempObject(final int id, final boolean create) {
	HeapObject object = (HeapObject) tempObjects.get(id);
	if (create && object == null) {
	    object = new HeapObject(id);
	    tempObjects.put(object);
	}
	return object;
    }

    /**
     * Keyed by the object's current intKey, the same key relocate and moveToTemp use.
     */
    public void addLiveObject(final HeapObject object) {
	liveObjects.put(object.intKey, object);
    }

    void onFree(final ProfileSession profile, final int id) {
	moveToTemp(id);
    }

    /**
     * Moves a live object to the temporary store.
     */
    private void moveToTemp(final int id) {
	// Ids that are not live are ignored. Zeroing intKey makes writeHeader emit 0 as the second
	// int, which readObject reads back as a temporary object.
	final HeapObject object = (HeapObject) liveObjects.remove(id);
	if (object != null) {
	    object.intKey = 0;
	    tempObjects.put(object);
	}
    }

    /**
     * The argument is matched against each object's owner field.
     */
    void onClassUnloaded(final ProfileSession profile, final int classId) {
	for (Enumeration entries = liveObjects.elements(); entries.hasMoreElements();) {
	    final HeapObject object = (HeapObject) entries.nextElement();
	    if (object.owner == classId) {
		moveToTemp(object.intKey);
	    }
	}
    }

    // moves a live object from id to newId
    HeapObject relocate(final ProfileSession profile, final int id, final int newId) {
	// Any object already live at newId goes to the temp store first, so the moved object does not
	// silently replace it. For example, moving 5 to 9 while 9 is occupied sends the old 9 to temp
	// and rekeys object 5 as 9. Returns null when id is not live.
	profile.setRange(id, newId);
	moveToTemp(newId);
	final HeapObject object = (HeapObject) liveObjects.remove(id); 
	if (object != null) {
	    object.intKey = newId;
	    liveObjects.put(newId, object);
	}
	return object;
    }

    void setOwner(final ProfileSession profile, final int oldId, final int oldOwner,
	    final int newId, final int newOwner) {
	// The owner is updated only when relocation found a live object at oldId.
	final HeapObject object = relocate(profile, oldId, newId);
	if (object != null) {
	    object.owner = newOwner;
	}
    }

    /**
     * Reads a count and then that many records. With count 1 the section yields one unit of
     * progress.
     */
    private static void readObjects(final DataInputStream data, final int format,
	    final ProfileSession profile, final IProgressMonitor monitor, final int count) {
	try {
	    final int size = data.readInt();
	    final int monitorStep = size / count;
	    for (int index = 0; index < size; index++) {
		ProfilerDataSerializer.checkCancelled(monitor);
		HeapObject.read(data, format, profile, 1);
		if (monitorStep != 0 && (index + 1) % monitorStep == 0) {
		    monitor.worked(1);
		}
	    }
	    if (monitorStep == 0) {
		monitor.worked(count);
	    }
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    /**
     * Writes the table size and then one full record per entry, mirroring readObjects.
     */
    private static void writeObjects(final DataOutputStream data, final IProgressMonitor monitor,
	    final HashBase systemObjects, final int count) {
	try {
	    final int size = systemObjects.size();
	    data.writeInt(size);
	    final int monitorStep = size / count;
	    int index = 0;
	    for (Enumeration entries = systemObjects.elements();
	    entries.hasMoreElements(); index++) {
		ProfilerDataSerializer.checkCancelled(monitor);
		((HeapObject) entries.nextElement()).writeFull(data);
		if (monitorStep != 0 && (index + 1) % monitorStep == 0) {
		    monitor.worked(1);
		}
	    }
	    if (monitorStep == 0) {
		monitor.worked(count);
	    }
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
	throw (T) thrown;
    }
}
