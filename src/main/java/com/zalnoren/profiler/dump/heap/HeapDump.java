/*
 * Holds one heap dump: stack traces, class objects, instances and root records kept in id-keyed
 * tables and a root list, plus a cache of class root groups. Each reading constructor reads the
 * record id, then a trace list, then a count-prefixed run of sub-records whose leading type byte
 * picks the record class in readRecord. After all sub-records are read, resolveRefs turns raw
 * reference ids into links, and only then is the dump handed to the session. writeTo emits the id,
 * trace count and sub-record count in the layout the DataInputStream constructor reads. Printing,
 * writing and resolving share one progress scheme that spreads 99 monitor units over all entries.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.memory.hash.IntObjectTable;
import com.zalnoren.profiler.memory.hash.LongObjectTable;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.dump.DumpRecord;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public final class HeapDump extends DumpRecord {
	
	/*
	** Dump fields
	*/ 
	
  	private final IntObjectTable traces = new IntObjectTable("HeapTraces", 1009);
  	/**
  	 * Instances and class objects are keyed by address; getInstance and getClass look them up
  	 * while references are resolved.
  	 */
  	private final IntObjectTable instances = new IntObjectTable("HeapInsts", 100003);
  	private final IntObjectTable classes = new IntObjectTable("HeapClasses", 10007);
	
  	/**
  	 * Roots keep insertion order; pending holds JVMTI records until resolveJvmtiRefs attaches them
  	 * and empties the list.
  	 */
  	private final List roots = new ArrayList();
  	private final List pending = new ArrayList();
	
	/**
	 * Keyed by the 64-bit value built in getInfo, so one class can have an active and an inactive
	 * entry.
	 */
	private final LongObjectTable infoClasses = new LongObjectTable("InfoHeapClasses", 10007);
	
  	public int traceCount;
  	public int subRecordCount;
	
	/*
	** Constructors
	*/ 
	
	public HeapDump(ProfileSession dump, long timestamp, int id){		
		super(dump, timestamp, id);
		// Nothing is read on this path, so the session gets the dump at once.
		dump.setDump(this);
	}

	public HeapDump(DataChannel file, ProfileSession dump, ProgressListener reader, int size) throws IOException {
    	super(file, dump);
    	// Traces are read before sub-records, the same order writeTo uses.
    	readTraces(file, dump, reader, size, this);
    	readSubRecords(file, dump, reader, size, this);
		// By this point readSubRecords has already resolved references, so the session never sees
		// a half-linked dump.
		dump.setDump(this);
	}

	public HeapDump(DataInputStream dstrm, int size, ProfileSession dump, ProgressListener reader, IProgressMonitor mon) throws IOException {
    	super(dstrm, size, dump);
    	// The monitor gets one unit for the trace list here and up to 99 during sub-record
    	// resolution.
    	readTraces(dstrm, size, dump, reader, mon, this); 
    	readSubRecords(dstrm, size, dump, reader, mon, this); 
		dump.setDump(this);
	}
	
	/*
	** Implementation
	*/ 
	
  	// Dumpable 
	
  	public void writeTo(DataOutputStream dstrm, PrintOptions options, IProgressMonitor mon) {
    	// Layout: id from the base class, then an int trace count with each trace, then an int
    	// sub-record count with each tagged record.
    	super.writeTo(dstrm, options, mon);
    	writeTraces(dstrm, mon, this);
    	writeSubRecords(dstrm, mon, this);
  	}
  
  	// Printable
  	
  	public void printTo(PrintStream pstrm, PrintOptions options, IProgressMonitor mon) {
    	// Opens the heap element with only the base attributes; traces print nested elements only
    	// when full traces are requested.
    	super.printAttributes(pstrm, "heap", null, null);
		
    	for (Enumeration iter = traces.elements(); iter.hasMoreElements();) {
      		StackTrace trace = (StackTrace)iter.nextElement();
      		trace.printTo(pstrm, options);
    	}
    	mon.worked(1);
    	// One unit went to traces above; then one unit is reported every remainder entries. For
    	// example, 990 entries give remainder 10 and 99 more units. With fewer than 99 entries,
    	// remainder is 0, no per-entry units are reported and all 99 are given after the loops.
    	int remaining = (instances.size() + classes.size() + roots.size());
    	int remainder = remaining / 99;
    	int nextWorked = 0;
		
    	// Roots, then classes, then instances; this order decides the element order in the output.
    	// checkCancelled runs once per entry, so a cancel can stop output mid-element list.
    	for (int i = 0; i < roots.size(); i++) {
     		ProfilerDataSerializer.checkCancelled(mon);
     		((ValueRecord)roots.get(i)).printTo(pstrm, options);
     		if (remainder != 0 && (++nextWorked % remainder) == 0) {
       	 		mon.worked(1);
      		}
    	}
    	for (Enumeration iter = classes.elements(); iter.hasMoreElements();) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		((ClassObject)iter.nextElement()).printTo(pstrm, options);
      		if (remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	for (Enumeration iter = instances.elements(); iter.hasMoreElements();) {
     	 	ProfilerDataSerializer.checkCancelled(mon);
      		((ObjectRecord)iter.nextElement()).printTo(pstrm, options);
      		if (remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	if (remainder == 0) {
      		mon.worked(99);
    	}
    	XmlWriter.closeTag(pstrm, 1, "heap");
  	}
  
  	public void printDetails(PrintStream pstrm, PrintOptions options, IProgressMonitor mon) {
    	// calculate total memory
    	int totalMemory = 0;
    	// Byte sizes of all instances are summed into an int before the header line with count and
    	// total is printed.
    	for (Enumeration iter = instances.elements(); iter.hasMoreElements();) {
      		totalMemory += ((ObjectRecord)iter.nextElement()).getByteSize();
    	}
    	Object[] args = { ProfilerUtils.numberFormat.format(instances.size()), ProfilerUtils.numberFormat.format(totalMemory)  };
    	pstrm.print(NLS.bind(NLSMessages.dumpHeapHeader, args));
    	super.printHeader(pstrm, options);
    	pstrm.println();
    	mon.worked(1);
    	// Same progress scheme and entry order as printTo.
    	int remaining = (instances.size() + classes.size() + roots.size());
    	int remainder = remaining / 99;
    	int nextWorked = 0;
    	for (int i = 0; i < roots.size(); i++) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		((ValueRecord)roots.get(i)).printDetailsTo(pstrm, options);
      		if (remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	for (Enumeration iter = classes.elements(); iter.hasMoreElements();) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		((ClassObject)iter.nextElement()).printDetailsTo(pstrm, options);
      		if (remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	for (Enumeration iter = instances.elements(); iter.hasMoreElements();) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		((ObjectRecord)iter.nextElement()).printDetailsTo(pstrm, options);
      		if (remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	if (remainder == 0) {
      		mon.worked(99);
    	}
    	pstrm.println(NLSMessages.dumpHeapFooter);
  	}
	
  	// objects
  	public Enumeration getInstances() {
   		return instances.elements();
	}
	
  	// classes
  	public Enumeration getClasses() {
		return classes.elements();
	}
	
  	/**
  	 * Number of distinct (class, active) groups created so far by getInfo.
  	 */
  	public int getInfoClassCount() {
    	return infoClasses.size();
  	}
  	
  	public Enumeration getInfoClasses() {
    	return infoClasses.elements();
  	}
	
	/*
	** Internal 
	*/ 
	
	// Building mode
	
  	void addTrace(int id, StackTrace trace) {
    	traces.put(id, trace);
  	}
	
  	void addInstance(int id, ObjectRecord record) {
    	instances.put(id, record);
  	}
	
  	ObjectRecord createInstance(int address, ClassInfo classInfo, int tag, ProfileSession dump) {
    	// Picks the record class from the class info: inactive classes or those with size 0 become
    	// ObjectArray when the class is an array and InstanceObject otherwise; every other class
    	// becomes PrimitiveArray. This method itself does not call addInstance.
    	HeapObject heapObj = HeapObject.findObject(dump, address, 0);
    	if (!classInfo.isActive() || classInfo.size == 0) {
      		return (classInfo.isArray()) 
				? (ObjectRecord) new ObjectArray(address, heapObj, classInfo, tag, dump, this)
        		: new InstanceObject(address, heapObj, classInfo, tag, dump, this);
    	}
    	return new PrimitiveArray(address, heapObj, classInfo, tag, dump, this); 
  	}
	
  	void addClass(int id, ClassObject classObj) {
    	classes.put(id, classObj);
  	}
	
  	void addRoot(ValueRecord record) {
    	// Duplicates are kept; every entry is written, printed and resolved once.
    	roots.add(record);
  	}
	
  	void addPending(RecordBase record) {
    	// Stays queued until resolveJvmtiRefs runs after all sub-records are read.
    	pending.add(record);
  	}
	
	// Post-load mode 
	
  	StackTrace getTrace(int key) {
    	return (StackTrace)traces.get(key);
  	}
	
  	ObjectRecord getInstance(int address) {
    	// Callers such as resolveJvmtiRefs and HeapRecord.resolveRefs treat a null result as a
    	// missing instance.
    	return (ObjectRecord)instances.get(address);
  	}
	
  	ClassObject getClass(int address) {
		return (ClassObject)classes.get(address);
  	}
	
  	ClassRootGroup getInfo(ClassInfo classInfo, boolean active) {
    	// The mask zero-extends the hash so a negative value cannot set the top bit, which marks
    	// the active group. Example: hashKey -1 gives 0x00000000FFFFFFFF when inactive and
    	// 0x80000000FFFFFFFF when active.
    	long address = ((long)classInfo.hashKey) & 0xFFFFFFFFL;
    	if (active) {
      		address |= 0x8000000000000000L;
    	}
    	// Created on first request and reused for every later call with the same class and flag.
    	ClassRootGroup obj = (ClassRootGroup)infoClasses.get(address);
    	if (obj == null) {
      		obj = new ClassRootGroup(classInfo, active);
      		infoClasses.put(address, obj);
    	}
    	return obj;
  	}
	
	/*
	** Private 
	*/

  	private static void readTraces(DataChannel file, ProfileSession dump, ProgressListener reader, int size, HeapDump heapDump) {
    	// Count read as a char, so at most 65535 traces; each StackTrace constructor registers
    	// itself, so the new objects are not kept here.
    	int cnt = (int) file.readChar();
    	for (int i = 0; i < cnt; i++) {
      		new StackTrace(file, dump, heapDump);
    	}
  	}
	
  	private static void readTraces(DataInputStream dstrm, int size, ProfileSession dump, ProgressListener reader, IProgressMonitor mon, HeapDump heapDump) {
    	try {
      		// Count read as an int; each trace adds itself to the table, and one progress unit
      		// follows the whole list.
      		int cnt = dstrm.readInt();
      		for (int i = 0; i < cnt; i++) {
        		new StackTrace(dstrm, size, dump, heapDump);
      		}
      		mon.worked(1);
    	}
    	catch(Throwable t) {
    		// IOException, including end of stream mid-list, leaves unchanged through rethrow.
    		rethrow(t);
    	}
  	}
	
  	private static void writeTraces(DataOutputStream dstrm, IProgressMonitor mon, HeapDump heapDump) {
       	try {
      		// The written count equals the table size, so the reader's loop consumes exactly these
      		// traces.
      		dstrm.writeInt(heapDump.traces.size());
      		for (Enumeration iter = heapDump.traces.elements(); iter.hasMoreElements(); ) {
        		StackTrace trace = (StackTrace) iter.nextElement();
        		trace.write(dstrm);
      		}
      		mon.worked(1);
    	}
    	catch (Throwable t) {
    		rethrow(t);
    	}
  	}
	
  	private static void readSubRecords(DataChannel file, ProfileSession dump, ProgressListener reader, int size, HeapDump heapDump) throws IOException {
    	int cnt = file.readChar();
    	// Cancel and progress checks happen only on every tenth record, starting with the first.
    	reader.onRange(1, cnt / 10);
		
    	// Kept only to name the previous type in the unknown-type message; -1 before the first
    	// record.
    	byte lastType = -1;
    	for (int i = 0; i < cnt; i++) {
      		if (i % 10 == 0) {
        		if (reader.isCancelled(1)) {
          			// skip the rest of the record
          			file.writeInt(size - file.getPosition());
          			// On this path a cancel ends the load with OperationCanceledException rather
          			// than an IOException.
          			throw new OperationCanceledException();
        		}
        		reader.onRangeEnd(1, i);
      		}
      		byte type = file.readByte();
      		Object record = readRecord(file, dump, type, heapDump);
      		// A null from readRecord means a tag outside its switch; the error is logged and the
      		// load ends as cancelled.
      		if (record == null) {
        		file.writeInt(size - file.getPosition());
        		ProfilerUtils.error("DumpHeap.readRecords", 
          			"Unknown heap dump sub-record type = " + type + ", previous sub-record type = " + lastType, null);
        		reader.onProgress(1);
        		throw new OperationCanceledException();
      		}
			lastType = type;
    	}
    	// JVMTI dumps first attach pending records to their owners' refIds; resolveRefs consumes
    	// and clears refIds, so running it first would leave those references unlinked.
    	if (dump.getRoot().jvmti) {
      		resolveJvmtiRefs(dump, heapDump);
    	}
    	// With a null monitor every per-entry progress call in resolveRefs is skipped.
    	resolveRefs(null, heapDump);
  	}
	
  	/**
  	 * For each pending record, picks an owner by record kind, makes sure an instance exists for
  	 * the target id in nameId, and stores nameId in the owner's refIds at slot count.
  	 */
  	private static void resolveJvmtiRefs(ProfileSession dump, HeapDump heapDump) {
    	// attach pending JVMTI references to their source records
    	for (int i = 0; i < heapDump.pending.size(); i++) {
      		RecordBase srcRec = (RecordBase) heapDump.pending.get(i);
      		HeapRecord ownerRec = null;
      		// StackRootRecord uses the class object at offset, created if missing; FrameRootRecord
      		// always gets a new HeapRootConstantPool; local and global roots need an existing
      		// instance. Any other pending kind has no owner and only gets its target created.
      		if (srcRec instanceof StackRootRecord) {
        		// source is a class object
        		ownerRec = heapDump.getClass(srcRec.offset);
        		if (ownerRec == null) {
          			ownerRec = new ClassObject(srcRec.offset, dump, heapDump);
        		}
      		}
      		else if (srcRec instanceof FrameRootRecord) {
        		ownerRec = new HeapRootConstantPool(srcRec.offset, dump, heapDump);
      		}
      		else if (srcRec instanceof LocalRootRecord || srcRec instanceof GlobalRootRecord) {   
        		ownerRec = heapDump.getInstance(srcRec.offset);
        		if (ownerRec == null) {
          			ProfilerUtils.debug("DumpHeap.resolveJvmtiRefs", "Could not find source for: " 
						+ ProfilerUtils.toHexString(srcRec.offset));
        		}
      		}
      		// ensure target instance exists
      		if (heapDump.getInstance(srcRec.nameId) == null) {
        		// The target is created even when the owner is missing, because this happens
        		// before the continue below.
        		heapDump.createInstance(srcRec.nameId, srcRec.classInfo, srcRec.kind, dump);
      		}
      		if (ownerRec == null) {
        		continue;
      		}
      		// create ref
      		if (ownerRec.refIds == null) {
        		// First reference for this owner: sized so slot count exists.
        		ownerRec.refIds = new int[srcRec.count + 1];
      		}
      		else if (ownerRec.refIds.length <= srcRec.count) {
        		// Grows to count + 1 and keeps the old ids; the gap stays 0, which resolveRefs
        		// skips. Example: length 3 and count 5 give a length-6 array with slots 3 and 4
        		// zero and slot 5 set.
        		int[] newRefIds = new int[srcRec.count + 1];
        		System.arraycopy(ownerRec.refIds, 0, newRefIds, 0, ownerRec.refIds.length);
        		ownerRec.refIds = newRefIds;
      		}
      		ownerRec.refIds[srcRec.count] = srcRec.nameId;
    	}
    	// Cleared so a later call does not attach the same records twice.
    	heapDump.pending.clear();
  	}
	
  	private static void readSubRecords(DataInputStream dstrm, int size, ProfileSession dump, ProgressListener reader, IProgressMonitor mon, HeapDump heapDump) throws IOException {
    	// The reader may be null here; cancellation comes from the monitor on every record instead
    	// of every tenth.
    	int cnt = dstrm.readInt();
    	if (reader != null) {
      		reader.onRange(1, cnt / 10);
    	}
    	byte lastType = -1;
    	for (int i = 0; i < cnt; i++) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		if (reader != null && i % 10 == 0) {
        		reader.onRangeEnd(1, i);
      		}
     		byte type = dstrm.readByte();
      		Object record = readRecord(dstrm, size, dump, type, heapDump);
      		if (record == null) {
        		// Unlike the DataChannel path, an unknown tag fails the read with IOException.
        		throw new IOException("Unknown heap dump sub-record type = " + type + ", previous sub-record type = " + lastType);
      		}
			lastType = type;
    	}
    	// This path has no JVMTI attachment step; references resolve directly, with the monitor
    	// reporting progress.
    	resolveRefs(mon, heapDump);
  	}
	
  	private static void writeSubRecords(DataOutputStream dstrm, IProgressMonitor mon, HeapDump heapDump) {
   		try {
      		// The count written is the sum of the three collections, so each entry must write
      		// exactly one tagged record. Order here is instances, classes, roots, which differs
      		// from the print order.
      		int remaining = (heapDump.instances.size() + heapDump.classes.size()  + heapDump.roots.size());
      		dstrm.writeInt(remaining);
      		int remainder = remaining / 99;
      		int nextWorked = 0;
      		for (Enumeration iter = heapDump.instances.elements(); iter.hasMoreElements();) {
        		ProfilerDataSerializer.checkCancelled(mon);
        		ObjectRecord record = (ObjectRecord)iter.nextElement();
        		// The tag byte is what readRecord switches on when the stream is read back.
        		dstrm.writeByte(record.getTypeTag());
        		record.write(dstrm);
        		if (remainder != 0 && (++nextWorked % remainder) == 0) {
          			mon.worked(1);
        		}
      		}
      		for (Enumeration iter = heapDump.classes.elements(); iter.hasMoreElements();) {
        		ProfilerDataSerializer.checkCancelled(mon);
        		ClassObject record = (ClassObject)iter.nextElement();
        		dstrm.writeByte(record.getTypeTag());
        		record.write(dstrm);
        		if (remainder != 0 && (++nextWorked % remainder) == 0) {
          			mon.worked(1);
        		}
      		}
      		for (int i = 0; i < heapDump.roots.size(); i++) {
        		ProfilerDataSerializer.checkCancelled(mon);
        		ValueRecord record = (ValueRecord)heapDump.roots.get(i);
        		dstrm.writeByte(record.getTypeTag());
        		record.write(dstrm);
        		if (remainder != 0 && (++nextWorked % remainder) == 0) {
          			mon.worked(1);
        		}
      		}
      		if (remainder == 0) {
        		mon.worked(99);
      		}
   		} 
   		catch (Throwable t) {
   			rethrow(t);
   		}
  	}

  	/**
  	 * Tags -1 through 7 build root records, 32 through 35 build class, instance, object-array and
  	 * primitive-array records, and 64 through 67 build JVMTI records. Any other tag returns null,
  	 * which the caller treats as fatal.
  	 */
  	private static Object readRecord(DataChannel file, ProfileSession dump, byte type, HeapDump heapDump) throws IOException {
    	switch (type) {
     		/*** root sub-records ***/
	 		case -1:
				return new HeapRootUnknown(file, dump, heapDump);
				
    	  	case 1:
				return new HeapRootJniGlobal(file, dump, heapDump);
				
    	  	case 2:
				return new HeapRootJniLocal(file, dump, heapDump);
				
    	  	case 3:
				return new HeapRootJavaFrame(file, dump, heapDump);
				
    	  	case 4:
				return new HeapRootNativeStack(file, dump, heapDump);
				
    	  	case 5:
				return new HeapRootStickyClass(file, dump, heapDump);
				
    	  	case 6:
				return new HeapRootThreadBlock(file, dump, heapDump);
				
    	  	case 7:
				return new HeapRootMonitorUsed(file, dump, heapDump);
				
    	  	case 32:
				return new ClassObject(file, dump, heapDump);
				
    	  	case 33:
				return new InstanceObject(file, dump, heapDump);
				
    	  	case 34:
				return new ObjectArray(file, dump, heapDump);
				
    	  	case 35:
				return new PrimitiveArray(file, dump, heapDump);
			
    	 	/*** JVMTI sub-records ***/
    	  	case 64:
				return new StackRootRecord(file, dump, heapDump);
				
    	  	case 65:
				return new LocalRootRecord(file, dump, heapDump);
				
   	 	  	case 66:
				return new GlobalRootRecord(file, dump, heapDump);
				
    	  	case 67:
				return new FrameRootRecord(file, dump, heapDump);
				
			default:
				return null;
			}
	}
  
  	/**
  	 * Same tags as the DataChannel version, except that 64 to 66 are absent and 67 builds
  	 * HeapRootConstantPool instead of FrameRootRecord.
  	 */
  	private static HeapRecord readRecord(DataInputStream dstrm, int size, ProfileSession dump, byte type, HeapDump heapDump) throws IOException {
    	switch (type) {
    	  	/*** root sub-records ***/
     	  	case -1:
        		return new HeapRootUnknown(dstrm, size, dump, heapDump);
        		
     	  	case 1:
        		return new HeapRootJniGlobal(dstrm, size, dump, heapDump);
        		
     	  	case 2:
        		return new HeapRootJniLocal(dstrm, size, dump, heapDump);
        		
     	  	case 3:
        		return new HeapRootJavaFrame(dstrm, size, dump, heapDump);
        		
     	  	case 4:
        		return new HeapRootNativeStack(dstrm, size, dump, heapDump);
        		
     	  	case 5:
        		return new HeapRootStickyClass(dstrm, size, dump, heapDump);
        		
     	  	case 6:
        		return new HeapRootThreadBlock(dstrm, size, dump, heapDump);
        		
     	  	case 7:
        		return new HeapRootMonitorUsed(dstrm, size, dump, heapDump);
        		
      	  	case 32:
        		return new ClassObject(dstrm, size, dump, heapDump);
        		
     	  	case 33:
        		return new InstanceObject(dstrm, size, dump, heapDump);
        		
     	  	case 34:
        		return new ObjectArray(dstrm, size, dump, heapDump);
        		
     	  	case 35:
        		return new PrimitiveArray(dstrm, size, dump, heapDump);

      	  	case 67:
        		return new HeapRootConstantPool(dstrm, size, dump, heapDump);
        		
      		default:
				return null;
    	}
  	}
  
  	/**
  	 * Each record's own resolveRefs turns refIds into outRefs: instances first, then classes, then
  	 * roots. Progress follows the 99-unit scheme, and every monitor call is skipped when mon is
  	 * null.
  	 */
  	public static void resolveRefs(IProgressMonitor mon, HeapDump heapDump) {
    	// resolve all refs
    	int remaining = (heapDump.instances.size() + heapDump.classes.size() + heapDump.roots.size());
    	int remainder = remaining / 99;
    	int nextWorked = 0;
    	for (Enumeration iter = heapDump.instances.elements(); iter.hasMoreElements();) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		ObjectRecord record = (ObjectRecord)iter.nextElement();
      		record.resolveRefs(heapDump);
      		if (mon != null && remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	for (Enumeration iter = heapDump.classes.elements(); iter.hasMoreElements();) {
     		ProfilerDataSerializer.checkCancelled(mon);
      		ClassObject classObj = (ClassObject)iter.nextElement();
      		classObj.resolveRefs(heapDump);
      		if (mon != null && remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
    	}
    	// leak reporting is switched off
    	int leakId = 0;
    	for (int i = 0; i < heapDump.roots.size(); i++) {
      		ProfilerDataSerializer.checkCancelled(mon);
      		ValueRecord record = (ValueRecord)heapDump.roots.get(i);
      		record.resolveRefs(heapDump);
      		if ((leakId != 0) && (record instanceof HeapRootJniLocal)) {
        		// check for leaks
        		HeapRootJniLocal frame = (HeapRootJniLocal)record;
        		if (frame.thread != null && frame.thread.thread.isProfiler()) {
          			String label = "";
          			if (frame.outRefs != null && frame.outRefs.length > 0) {
            			label = " " + frame.outRefs[0].getLabel2();
          			}
          			ProfilerUtils.debug("DumpHeap.resolveOutRefs", "Leak detected: " + frame + label);
        		}
      		}
      		if (mon != null && remainder != 0 && (++nextWorked % remainder) == 0) {
        		mon.worked(1);
      		}
   		}
   		if (mon != null && remainder == 0) {
      		mon.worked(99);
    	}
  	}

	/**
	 * Same helper as in the base class, repeated because that one is private.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

}
