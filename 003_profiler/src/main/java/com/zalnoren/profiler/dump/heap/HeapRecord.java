/*
 * Keeps one heap snapshot as three id-keyed tables (stack traces, classes, instances) plus an
 * ordered list of root sub-records, and moves it between the profiler record stream, a binary
 * stream and text or XML dumps. Reading goes traces first, then a counted sequence of typed
 * sub-records built by the two factory methods; the sub-record constructors are handed this
 * record, which exposes package-level add and get methods over the tables. After the loop,
 * references are resolved across the tables. Writing emits the record id, the traces and then
 * every table entry prefixed with its sub-record type byte, so the same factories can rebuild it.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.data.ExportCancelledException;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.dump.DumpRecord;
import com.zalnoren.profiler.heap.ObjectInstance;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.memory.hash.LongObjectTable;
import com.zalnoren.profiler.memory.hash.IntObjectTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Holds the information for a Java Heap: the recorded stack traces, the heap classes, the instances
 * and the heap roots. The sub-records are read either from a profiler record stream or from a binary
 * stream, and can be written and dumped again.
 */
public final class HeapRecord extends DumpRecord {

    // Map of heap instances.
    private final IntObjectTable heapInstances = new IntObjectTable("HeapInsts", 100003);
    // Map of heap classes.
    private final IntObjectTable heapClasses = new IntObjectTable("HeapClasses", 10007);
    // Map of recorded traces.
    private final IntObjectTable heapTraces = new IntObjectTable("HeapTraces", 1009);

    // List of the heap root sub-records within the current HeapRecord.
    private final List subRecords = new ArrayList();

    // List of JVMTI references that are resolved after all sub-records are read.
    private final List pendingRefs = new ArrayList();

    // Info ClassObjects of the current heap record, keyed by the class id; the top bit holds the flag
    // passed to getInfoClass().
    private final LongObjectTable infoClasses = new LongObjectTable("InfoHeapClasses", 10007);

    public int recordCount;

    public int totalRecords;

    /**
     * Builds an empty heap record and registers it with the profile data right away, before any
     * entries exist; the tables fill later through the package-level add methods.
     */
    public HeapRecord(ProfileData profileData, long baseTime, int recordId) {
        super(profileData, baseTime, recordId);

        profileData.addRecord(this);
    }

    public HeapRecord(DataChannel recordReader, ProfileData profileData, ProgressListener progressListener,
                      int recordLength) throws IOException {
        // Traces are read before sub-records, in the order the stream holds them after the record
        // id; if either step throws, addRecord is never reached and the half-read record stays
        // unregistered.
        super(recordReader, profileData);

        readTraces(recordReader, profileData, progressListener, recordLength, this);
        readSubRecords(recordReader, profileData, progressListener, recordLength, this);

        profileData.addRecord(this);
    }

    public HeapRecord(DataInputStream in, int version, ProfileData profileData, ProgressListener progressListener,
                      IProgressMonitor pm) throws IOException {
        // Same sequence as the record-reader constructor, read from the binary form that
        // writeRecord produces: record id, traces, then the counted sub-records.
        super(in, version, profileData);

        readTraces(in, version, profileData, progressListener, pm, this);
        readSubRecords(in, version, profileData, progressListener, pm, this);

        profileData.addRecord(this);
    }

    /** Write a heap record to a stream. */
    public void writeRecord(DataOutputStream out, PrintOptions options, IProgressMonitor pm) {
        // Output order is record id, trace count and traces, then the object count and the typed
        // objects, which is the order the DataInputStream constructor reads back.
        super.writeRecord(out, options, pm);
        writeTraces(out, pm, this);
        writeObjects(out, pm, this);
    }

    /** Dumps the heap record with its traces and sub-records, enclosed in a "heap" tag. */
    public void dumpHeap(PrintStream out, PrintOptions options, IProgressMonitor pm) {
        // Opens the heap element with only the timestamp attribute from the base class; writeEnd
        // closes it after all children.
        dumpRecord(out, "heap", null, null);
        for (Enumeration traces = heapTraces.elements(); traces.hasMoreElements(); ) {
            StackTrace stackTrace = (StackTrace) traces.nextElement();
            stackTrace.dumpBody(out, options);
        }
        // One unit for the traces; the loops below spread 99 more units over roots, classes and
        // instances.
        pm.worked(1);
        int totalWork = heapInstances.size() + heapClasses.size() + subRecords.size();
        // Progress is reported once every step entries, so the three loops together add about 99
        // units: with 990 entries step is 10 and each tenth entry adds one unit. Below 99 entries
        // step is 0, the per-entry ticks are skipped and all 99 units are added in one call after
        // the loops.
        int step = totalWork / 99;
        int work = 0;
        // Roots are dumped in list order, then classes and instances in table enumeration order;
        // the cancel check before each entry lets a long dump stop between entries.
        for (int i = 0; i < subRecords.size(); i++) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapRoot root = (HeapRoot) subRecords.get(i);
            root.dumpBody(out, options);

            if (step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        for (Enumeration en = heapClasses.elements(); en.hasMoreElements(); ) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapClass heapClass = (HeapClass) en.nextElement();
            heapClass.dumpBody(out, options);

            if (step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        Enumeration en = heapInstances.elements();
        while (en.hasMoreElements()) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapObjectNode heapObject = (HeapObjectNode) en.nextElement();
            heapObject.dumpBody(out, options);

            if (step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        if (step == 0) {
            pm.worked(99);
        }
        // heap record footer
        XmlWriter.writeEnd(out, 1, "heap");
    }

    /** Dumps the heap record as text, with the instance count and the total size as header. */
    public void dumpHeapFooter(PrintStream out, PrintOptions options, IProgressMonitor pm) {
        // Adds up getSize of every instance as an int to give the byte total shown in the header.
        int nbytes = 0;
        for (Enumeration en = heapInstances.elements(); en.hasMoreElements(); ) {
            HeapObjectNode instance = (HeapObjectNode) en.nextElement();
            nbytes += instance.getSize();
        }

        Object[] parameters = new Object[] {ProfilerLog.numberFormat.format(heapInstances.size()),
                                            ProfilerLog.numberFormat.format(nbytes)};
        // The heap header goes first, followed by the base record header with the record time and
        // id, then a blank line before the entries.
        out.print(NLS.bind(NLSMessages.dumpHeapHeader, parameters));

        super.dumpHeader(out, options);
		out.println();
        pm.worked(1);

        // Same step scheme as dumpHeap: one unit per step entries, or 99 at once when there are
        // fewer than 99 entries.
        int totalWork = heapInstances.size() + heapClasses.size() + subRecords.size();
        int step = totalWork / 99;
        int work = 0;

        for (int i = 0; i < subRecords.size(); i++) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapRoot root = (HeapRoot) subRecords.get(i);
            root.dumpText(out, options);

            if (step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        for (Enumeration en = heapClasses.elements(); en.hasMoreElements(); ) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapClass heapClass = (HeapClass) en.nextElement();
            heapClass.dumpText(out, options);

            if (step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        for (Enumeration en = heapInstances.elements(); en.hasMoreElements(); ) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapObjectNode heapObject = (HeapObjectNode) en.nextElement();
            heapObject.dumpText(out, options);

            if (step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        if (step == 0) {
            pm.worked(99);
        }

        out.println(NLSMessages.dumpHeapFooter);
    }

    public Enumeration getInstances() {
        return this.heapInstances.elements();
    }

    public Enumeration getHeapClasses() {
        return this.heapClasses.elements();
    }

    /** Returns the number of info classes. */
    public int getInfoClassCount() {
        return this.infoClasses.size();
    }

    /** Returns the info classes. */
    public Enumeration getInfoClasses() {
        return this.infoClasses.elements();
    }

    /**
     * Package-level registration used while reading; traces, instances and classes are keyed by
     * their ids so that getTrace, getInstance and getHeapClass can find them later.
     */
    void addTrace(int id, StackTrace e) {
        heapTraces.put(id, e);
    }

    void addInstance(int id, HeapObjectNode e) {
        heapInstances.put(id, e);
    }

    /** Creates the instance node matching the kind of the given class. */
    HeapObjectNode createNode(int id, ClassInfo classInfo,
                             int size, ProfileData profileData) {
        // The ObjectInstance for the id is looked up first and passed to whichever node type is
        // chosen below.
        ObjectInstance instance = ObjectInstance.lookup(profileData, id, 0);

        // A primitive class with a nonzero size becomes a primitive array. A primitive class of
        // size 0 falls through to the array check and otherwise becomes a plain instance.
        if (classInfo.isPrimitive() && classInfo.size != 0) {
            return new PrimitiveArrayRecord(id, instance, classInfo, size, profileData, this);
        } else if (classInfo.isArray()) {
            return new ObjectArrayRecord(id, instance, classInfo, size, profileData, this);
        }

        return new InstanceRecord(id, instance, classInfo, size, profileData, this);
    }

    /** Adds a {@link HeapClass} to the heap classes of this record. */
    void addHeapClass(int cid, HeapClass heapClass) {
        heapClasses.put(cid, heapClass);
    }

    /**
     * Roots keep their insertion order, which dumpHeap, writeObjects and resolveRefs all follow.
     */
    void addSubRecord(HeapRoot root) {
        subRecords.add(root);
    }

    /** Adds a {@link PendingRef} to the list of not yet resolved references. */
    void addPendingRef(PendingRef ref) {
        // Collected while reading and resolved only on the jvmti path of the record-reader
        // readSubRecords, which clears the list afterwards.
        pendingRefs.add(ref);
    }

    StackTrace getTrace(int id) {
        return (StackTrace) heapTraces.get(id);
    }

    HeapObjectNode getInstance(int id) {
        return (HeapObjectNode) heapInstances.get(id);
    }

    HeapClass getHeapClass(int cid) {
        return (HeapClass) heapClasses.get(cid);
    }

    /**
     * Returns the ClassObject for the given class and flag, creating it on first use.
     *
     * @param classInfo the JVM class.
     * @param primitive a flag that is part of the lookup key.
     * @return ClassObject corresponding to the provided JVM class.
     */
    ClassObject getInfoClass(ClassInfo classInfo, boolean primitive) {
        // The id is masked to its low 32 bits as an unsigned value and the flag goes into bit 63,
        // so one class yields two distinct keys: id -1 gives 0x00000000FFFFFFFF, or
        // 0x80000000FFFFFFFF when primitive is true.
        long id = classInfo.id & 0xFFFFFFFFL;
        if (primitive) {
            id |= (1L << 63);
        }
        // Created lazily and cached, so repeated calls with the same class and flag return the
        // same ClassObject.
        ClassObject result = (ClassObject) infoClasses.get(id);
        if (result == null) {
            result = new ClassObject(classInfo, primitive);
            infoClasses.put(id, result);
        }
        return result;
    }

    private static void readTraces(DataChannel recordReader, ProfileData profileData,
                                   ProgressListener progressListener, int recordLength,
                                   HeapRecord heapRecord) {

        // Each StackTrace constructor reads its own data and is handed this record; the created
        // objects are not stored here.
        int traceCount = recordReader.readInt();

        for (int i = 0; i < traceCount; i++) {
            new StackTrace(recordReader, profileData, heapRecord);
        }
    }

    private static void readTraces(DataInputStream in, int version, ProfileData profileData,
                                   ProgressListener progressListener, IProgressMonitor pm, HeapRecord heapRecord)
        throws IOException {
        int totalTraces = in.readInt();
        for (int i = 0; i < totalTraces; i++) {
            new StackTrace(in, version, profileData, heapRecord);
        }
        // Reports one unit for all traces, matching the single unit that writeTraces reports.
        pm.worked(1);
    }

    private static void writeTraces(DataOutputStream out, IProgressMonitor pm, HeapRecord heapRecord) {
        try {
            // The count written first is what readTraces uses as its loop bound.
            out.writeInt(heapRecord.heapTraces.size());
            for (Enumeration en = heapRecord.heapTraces.elements(); en.hasMoreElements(); ) {
                StackTrace stackTrace = (StackTrace) en.nextElement();
                stackTrace.write(out);
            }
            pm.worked(1);
        } catch (IOException ioe) {
            // The IOException is rethrown unchecked because writeRecord declares no checked
            // exceptions.
            throw sneakyThrow(ioe);
        }
    }

    private static void readSubRecords(DataChannel recordReader, ProfileData profileData,
                                       ProgressListener progressListener, int recordLength, HeapRecord heapRecord)
        throws IOException {

        int subRecId, recordCount = recordReader.readInt();
        // The listener counts in units of ten sub-records: startTask gets recordCount / 10 (250
        // sub-records give 25), and cancellation and progress are checked only when i is a
        // multiple of ten.
        progressListener.startTask(1, recordCount / 10);
        int prevHeapEntry = -1;

        // Read the heap sub-records
        for (int i = 0; i < recordCount; i++) {
            if (i % 10 == 0) {
                if (progressListener.isCanceled(1)) {
                    // Skips the unread rest of this record, recordLength minus the current
                    // position, so the reader is past it before the cancel exception propagates.
                    recordReader.skip(recordLength - recordReader.getPosition());
                    throw new ExportCancelledException();
                } else {
                    progressListener.updateTask(1, i);
                }
            }

            // Read the sub-record type
            subRecId = recordReader.readByte();

            // Create and read the newly created heap sub-record
            Object subRecord = createSubRecord(recordReader, profileData, (byte) subRecId, heapRecord);
            // An unknown type byte means the rest of the record cannot be parsed. The remainder is
            // skipped, both the failing type and the previous type are logged to locate where
            // parsing broke, and the task is aborted.
            if (subRecord == null) {
                recordReader.skip(recordLength - recordReader.getPosition());

                ProfilerLog.error("DumpHeap.readRecords",
                              "Unknown heap dump sub-record type = " + subRecId
                              + ", previous sub-record type = " + prevHeapEntry, null);
                progressListener.abortTask(1);
                throw new ExportCancelledException();
            }

            // The last type is kept only for that error message.
            prevHeapEntry = subRecId;
        }

        // Resolve sub-record and instance references
        if (profileData.getSessionInfo().jvmti) {
            // Runs before resolveRefs, so the reference ids it fills in are already set when the
            // entries resolve.
            resolvePendingRefs(profileData, heapRecord);
        }
        // Passes a null monitor; resolveRefs guards its progress calls against null.
        resolveRefs((IProgressMonitor) null, heapRecord);
    }

    private static void readSubRecords(DataInputStream in, int version, ProfileData profileData,
                                       ProgressListener progressListener, IProgressMonitor pm, HeapRecord heapRecord)
        throws IOException {
        int subRecordId;
        int recordCount = in.readInt();

        // The listener is optional on this path; without it, only the monitor's cancellation check
        // runs.
        if (progressListener != null) {
            progressListener.startTask(1, recordCount / 10);
        }

        byte previousEntry = -1;
        for (int i = 0; i < recordCount; i++) {
            ProfilerDataSerializer.checkCancelled(pm);

            if (progressListener != null && i % 10 == 0) {
                progressListener.updateTask(1, i);
            }

            subRecordId = in.readByte();

            Object subRecord = readSubRecord(in, version, profileData, (byte) subRecordId, heapRecord);
            // Unlike the record-reader path, nothing is skipped or logged here: an unknown type
            // ends reading with an IOException naming the type and the previous one.
            if (subRecord == null) {
                throw new IOException("Unknown heap dump sub-record type = " + subRecordId
                                      + ", previous sub-record type = " + previousEntry);
            }

            previousEntry = (byte) subRecordId;
        }
        // Only the general resolve pass runs here, reporting its progress on pm.
        resolveRefs(pm, heapRecord);
    }

    private static void writeObjects(DataOutputStream out, IProgressMonitor pm, HeapRecord heapRecord) {
        try {
            // The count is the sum of all three collections, each entry written as one type byte
            // plus its body, which is the recordCount that the DataInputStream readSubRecords loop
            // expects.
            int totalObjects = heapRecord.heapInstances.size() + heapRecord.heapClasses.size()
                               + heapRecord.subRecords.size();
            out.writeInt(totalObjects);
            int step = totalObjects / 99;
            int work = 0;
            // Instances, then classes, then roots are written; the type byte before each entry
            // lets readSubRecord rebuild them in any order, and roots keep their relative list
            // order.
            for (Enumeration en = heapRecord.heapInstances.elements(); en.hasMoreElements(); ) {
                ProfilerDataSerializer.checkCancelled(pm);
                HeapObjectNode heapObject = (HeapObjectNode) en.nextElement();
                // Write the heapdump sub-record type for further reading from the stream
                out.writeByte(heapObject.getSubRecordType());
                heapObject.write(out);

                if (step != 0 && ++work % step == 0) {
                    pm.worked(1);
                }
            }
            for (Enumeration en = heapRecord.heapClasses.elements(); en.hasMoreElements(); ) {
                ProfilerDataSerializer.checkCancelled(pm);
                HeapClass heapClass = (HeapClass) en.nextElement();
                // Write the heapdump sub-record type for further reading from the stream
                out.writeByte(heapClass.getSubRecordType());
                heapClass.write(out);

                if (step != 0 && ++work % step == 0) {
                    pm.worked(1);
                }
            }
            for (int i = 0; i < heapRecord.subRecords.size(); i++) {
                ProfilerDataSerializer.checkCancelled(pm);
                HeapRoot root = (HeapRoot) heapRecord.subRecords.get(i);
                // Write the heapdump sub-record type for further reading from the stream
                out.writeByte(root.getSubRecordType());
                root.write(out);

                if (step != 0 && ++work % step == 0) {
                    pm.worked(1);
                }
            }
            if (step == 0) {
                pm.worked(99);
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * HeapDump sub-records creation factory. Used for creation of heap sub-records while reading from a record reader.
     *
     * @return the sub-record for a known sub-record type, otherwise - null.
     */
    private static Object createSubRecord(DataChannel recordReader, ProfileData profileData, byte subRecordId,
                                          HeapRecord heapRecord) throws IOException {
        // Maps the type byte read from the stream to the sub-record class that reads its own body;
        // a byte outside these cases returns null, which readSubRecords treats as fatal.
        switch (subRecordId) {
            case 32:
                return new HeapClass(recordReader, profileData, heapRecord);
            case 33:
                return new InstanceRecord(recordReader, profileData, heapRecord);
            case 34:
                return new ObjectArrayRecord(recordReader, profileData, heapRecord);
            case 35:
                return new PrimitiveArrayRecord(recordReader, profileData, heapRecord);
            // HPROF roots
            case -1:
                return new HeapRootUnknown(recordReader, profileData, heapRecord);
            case 1:
                return new HeapRootJniGlobal(recordReader, profileData, heapRecord);
            case 2:
                return new HeapRootJniLocal(recordReader, profileData, heapRecord);
            case 3:
                return new HeapRootJavaFrame(recordReader, profileData, heapRecord);
            case 4:
                return new HeapRootNativeStack(recordReader, profileData, heapRecord);
            case 5:
                return new HeapRootStickyClass(recordReader, profileData, heapRecord);
            case 6:
                return new HeapRootThreadBlock(recordReader, profileData, heapRecord);
            case 7:
                return new HeapRootMonitorUsed(recordReader, profileData, heapRecord);
            // JVMTI references
            case 64:
                return new JvmtiRootClass(recordReader, profileData, heapRecord);
            case 65:
                return new JvmtiRootLocal(recordReader, profileData, heapRecord);
            case 66:
                return new JvmtiRootWeak(recordReader, profileData, heapRecord);
            case 67:
                return new JvmtiRootConstantPool(recordReader, profileData, heapRecord);
        }
        return null;
    }

    /**
     * HeapDump sub-records creation factory. Used for creation of heap sub-records while reading from a binary stream
     *
     * @return the sub-record for a known sub-record type, otherwise - null.
     */
    private static HeapEntry readSubRecord(DataInputStream in, int version, ProfileData profileData, byte subRecordId,
                                           HeapRecord heapRecord) throws IOException {
        // Binary-stream counterpart of createSubRecord; the type bytes match what the
        // getSubRecordType methods write, e.g. 34 for ObjectArrayRecord.
        switch (subRecordId) {
            case 32:
                return new HeapClass(in, version, profileData, heapRecord);
            case 33:
                return new InstanceRecord(in, version, profileData, heapRecord);
            case 34:
                return new ObjectArrayRecord(in, version, profileData, heapRecord);
            case 35:
                return new PrimitiveArrayRecord(in, version, profileData, heapRecord);
            // HPROF roots
            case -1:
                return new HeapRootUnknown(in, version, profileData, heapRecord);
            case 1:
                return new HeapRootJniGlobal(in, version, profileData, heapRecord);
            case 2:
                return new HeapRootJniLocal(in, version, profileData, heapRecord);
            case 3:
                return new HeapRootJavaFrame(in, version, profileData, heapRecord);
            case 4:
                return new HeapRootNativeStack(in, version, profileData, heapRecord);
            case 5:
                return new HeapRootStickyClass(in, version, profileData, heapRecord);
            case 6:
                return new HeapRootThreadBlock(in, version, profileData, heapRecord);
            case 7:
                return new HeapRootMonitorUsed(in, version, profileData, heapRecord);
            // JVMTI constant pool references
            case 67:
                return new HeapRootConstantPool(in, version, profileData, heapRecord);
        }
        return null;
    }

    /** Resolves all undefined references between the currently read heap sub-records. */
    public static void resolveRefs(IProgressMonitor pm, HeapRecord heapRecord) {
        // Resolves instances, then classes, then roots, with the same 99-unit progress scheme as
        // the dumps; progress calls are skipped when pm is null.
        int totalWork = heapRecord.heapInstances.size() + heapRecord.heapClasses.size()
                        + heapRecord.subRecords.size();
        int step = totalWork / 99;
        int work = 0;

        for (Enumeration en = heapRecord.heapInstances.elements(); en.hasMoreElements(); ) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapObjectNode heapObject = (HeapObjectNode) en.nextElement();
            heapObject.resolve(heapRecord);

            if (pm != null && step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }

        for (Enumeration en = heapRecord.heapClasses.elements(); en.hasMoreElements(); ) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapClass heapClass = (HeapClass) en.nextElement();
            heapClass.resolve(heapRecord);

            if (pm != null && step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }

        // The block below runs only when this flag is true; it logs JNI local roots whose target
        // instance reports a leak, adding the short name of the first reference if there is one.
        boolean checkFlg = false;
        for (int i = 0; i < heapRecord.subRecords.size(); i++) {
            ProfilerDataSerializer.checkCancelled(pm);
            HeapRoot root = (HeapRoot) heapRecord.subRecords.get(i);

            root.resolve(heapRecord);

            // Leak check, switched off
            if (checkFlg && root instanceof HeapRootJniLocal) {
                HeapRootJniLocal rootJNI = (HeapRootJniLocal) root;
                if (rootJNI.target != null && rootJNI.target.instance.isLeaked()) {
                    final String methodName = rootJNI.references != null && rootJNI.references.length > 0
                                              ? " " + rootJNI.references[0].getShortName() : "";
                    ProfilerLog.warning("DumpHeap.resolveOutRefs", "Leak detected: " + rootJNI + methodName);
                }
            }

            if (pm != null && step != 0 && ++work % step == 0) {
                pm.worked(1);
            }
        }
        if (pm != null && step == 0) {
            pm.worked(99);
        }
    }

    /**
     * Resolves all undefined references for JVMTI objects. The JVMTI objects are not mapped to the other entries by
     * their id or something. They do not contain information for the related entries.
     */
    private static void resolvePendingRefs(ProfileData profileData, HeapRecord heapRecord) {
        // Each pending ref carries a source id, a target id, a slot, and the target's class info
        // and size; the kind of source depends on the ref's class.
        for (int i = 0; i < heapRecord.pendingRefs.size(); i++) {
            PendingRef pendingRef = (PendingRef) heapRecord.pendingRefs.get(i);

            HeapEntry source = null;
            if (pendingRef instanceof JvmtiRootClass) {
                // Class refs reuse an existing HeapClass or build a new one from the source id.
                source = heapRecord.getHeapClass(pendingRef.sourceId);
                if (source == null) {
                    source = new HeapClass(pendingRef.sourceId, profileData, heapRecord);
                }
            } else if (pendingRef instanceof JvmtiRootConstantPool) {
                // Constant-pool refs always get a new root entry for the source id.
                source = new HeapRootConstantPool(pendingRef.sourceId, profileData, heapRecord);
            } else if (pendingRef instanceof JvmtiRootLocal || pendingRef instanceof JvmtiRootWeak) {
                // Local and weak refs need an existing instance. A missing one is only logged; the
                // target is still created below, but no slot is set.
                source = heapRecord.getInstance(pendingRef.sourceId);
                if (source == null) {
                    ProfilerLog.warning("DumpHeap.resolveJvmtiRefs", "Could not find source for: "
                        + ProfilerLog.formatId(pendingRef.sourceId));
                }
            }

            // A target id not yet in the instance table gets the node kind that createNode picks
            // from the ref's class info and size.
            HeapObjectNode sink = heapRecord.getInstance(pendingRef.targetId);
            if (sink == null) {
                heapRecord.createNode(pendingRef.targetId, pendingRef.classInfo, pendingRef.size, profileData);
            }
            if (source != null) {
                // When referenceIds is too short it grows to exactly slot + 1. For example, slot 3
                // on an array of length 2 gives length 4, with the two old ids copied and index 2
                // left 0. The target id then goes into the slot, replacing any earlier value
                // there.
                if (source.referenceIds == null) {
                    source.referenceIds = new int[pendingRef.slot + 1];
                } else if (source.referenceIds.length <= pendingRef.slot) {
                    int[] tempRefs = new int[pendingRef.slot + 1];
                    System.arraycopy(source.referenceIds, 0, tempRefs, 0, source.referenceIds.length);
                    source.referenceIds = tempRefs;
                }
                source.referenceIds[pendingRef.slot] = pendingRef.targetId;
            }
        }
        // Clearing the list makes a second call a no-op for these refs.
        heapRecord.pendingRefs.clear();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
