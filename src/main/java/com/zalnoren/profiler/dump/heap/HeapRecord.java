/*
 * Base for heap dump records that hold outgoing references. While loading, a record keeps raw ids
 * in refIds; resolveRefs turns them into HeapNode links through the dump's tables and then drops
 * refIds, after which write and printing use outRefs. On the stream, a reference list is an int
 * count, or -1 for no list, followed by one int id per slot, with 0 meaning an empty slot.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.records.AgentHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class HeapRecord implements DetailedPrintable {
	
	public HeapNode[] outRefs;
	// temp for post-load
  	public int[] refIds;
	
	/*
	** Constructors
	*/ 

	HeapRecord(){		
	}
	
  	HeapRecord(DataInputStream dstrm, int size, ProfileSession dump) throws IOException {
		refIds = readIds(dstrm, size);
  	}
	
	/*
	** Implementation
	*/ 
	
  	public void write(DataOutputStream dstrm) throws IOException {
    	// Writes outRefs, not refIds, so a record not yet resolved writes -1.
    	writeRefs(dstrm, outRefs);
  	}
  
  	void printRecord(PrintStream pstrm, String tag, String[] attributeValues, String[] propertyValues, PrintOptions options) {
    	XmlWriter.openTag(pstrm, 2, tag, attributeValues, propertyValues);
    	// One outRef element per non-null slot, with the id printed as unsigned.
    	if (outRefs != null) {
      		for (int i = 0; i < outRefs.length; i++) {
        		if (outRefs[i] != null) {
          			String[] values = new String[attributeNames.length];
          			values[0] = ProfilerUtils.toUnsignedString(outRefs[i].objectId);
          			XmlWriter.writeEmptyTag(pstrm, 3, "outRef", attributeNames, values);
        		}
      		}
    	}
    	XmlWriter.closeTag(pstrm, 2, tag);
  	}
  	
  	abstract byte getTypeTag();
  	
  	public abstract byte getType();
	
	// Printable
	
  	public void printDetailsTo(PrintStream pstrm, PrintOptions options) {
    	pstrm.println(toString());
    	if (!options.heapOutRefs || outRefs == null) {
      		return;
    	}
    	for (int i = 0; i < outRefs.length; i++) {
      		if (outRefs[i] != null) {
        		pstrm.print("  ");
        		pstrm.println(outRefs[i]);
      		}
    	}
  	}
	
	public abstract String toString();
	
	/*
	** Post-load mode 
	*/ 
	
	void resolveRefs(HeapDump heapDump) {		
		if(refIds == null){
			return;
		}
		// primitive arrays hold no references
		if(getTypeTag() == 35){
			return;
		}
		this.outRefs = new HeapNode[refIds.length];
		for (int index = 0; index < refIds.length; index++) {
			int refId = refIds[index];
			// 0 marks an empty slot, including gaps left by resolveJvmtiRefs, and the slot stays
			// null.
			if (refId == 0) {
				continue;
			}
			AgentHeader header = heapDump.dump.getRoot();
			// Parsed as (JVMTI header) or (type tag other than 5), so only tag-5 records without
			// JVMTI skip the instance table.
			if (header != null && header.jvmti || getTypeTag() != 5) {
				outRefs[index] = heapDump.getInstance(refId);
				if (outRefs[index] != null) {
					// A found target gets a back reference naming this record and the slot index.
					outRefs[index].addReference(this, index);
				}
				else {
					// A missing instance falls back to the class table, so the slot ends up
					// holding a class object or null.
					outRefs[index] = resolveRef(heapDump, refId, "Heap instance ID does not exist: ");
				}
			}
			else {
				// without JVMTI, sticky class roots refer to class objects
				outRefs[index] = resolveRef(heapDump, refId, "Heap class ID does not exist: ");
			}
		}
		// Cleared so a second call returns at once.
		refIds = null;
	}
	
	/*
	** Internal 
	*/ 
	
  	private static void writeRef(DataOutputStream dstrm, HeapNode obj) throws IOException {
    	if (obj == null) {
    		// Null is written as 0, which resolveRefs and readers treat as no reference.
    		dstrm.writeInt(0);
    	}
    	else {
      		dstrm.writeInt(obj.objectId);
    	}
  	}
  
  	private static int[] readIds(DataInputStream dstrm, int size) throws IOException {
    	// a count of -1 means no ID list
    	int ids = dstrm.readInt();
    	if (ids == -1) {
      		return null;
    	}
    	if (ids < 0) {
      		throw new IOException("Invalid heap reference count = " + ids);
    	}
    	// grow the list as IDs are actually read, so a wrong count ends at EOF
    	int[] refIds = new int[Math.min(ids, 1024)];
    	for (int i = 0; i < ids; i++) {
      		if (i == refIds.length) {
        		// Doubling is done in long so it cannot overflow before being capped at ids.
        		int[] grown = new int[(int) Math.min((long) ids, 2L * refIds.length)];
        		System.arraycopy(refIds, 0, grown, 0, i);
        		refIds = grown;
      		}
      		refIds[i] = dstrm.readInt();
    	}
    	return refIds;
  	}
	
  	private static void writeRefs(DataOutputStream dstrm, HeapNode[] outRefs) throws IOException {
    	if (outRefs != null) { 
      		dstrm.writeInt(outRefs.length);
      		for (int i = 0; i < outRefs.length; i++) {
        		writeRef(dstrm, outRefs[i]);
      		}
    	}
    	else {
      		// unknown ID list
      		dstrm.writeInt(-1);
   	 	}
  	}
  
  	private static HeapNode resolveRef(HeapDump dump, int id, String err) {
    	return dump.getClass(id);
  	}
  
    /*
    ** Private 
    */ 

  	private static final String[] attributeNames = { "id" }; 

}
