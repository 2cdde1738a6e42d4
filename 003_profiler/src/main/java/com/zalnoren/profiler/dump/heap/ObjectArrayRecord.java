/*
 * Represents an object array inside a heap record: its length and, when read from a record reader,
 * its element ids in referenceIds. Every constructor registers the new node with the record's info
 * ClassObject for its class, passing true as the primitive flag to getInfoClass. It reads from
 * either a record reader or a versioned binary stream, writes its length after the superclass
 * fields, and supplies the size, names, type bytes and element labels used by dumps and views.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.heap.ObjectInstance;
import com.zalnoren.profiler.io.DataChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.osgi.util.NLS;

public final class ObjectArrayRecord extends HeapObjectNode {
    private static final String [] fieldNames = new String [] {"length"};

    // Length of the array.
    public final int length;


    /** Create an object array by class information. */
    public ObjectArrayRecord(ProfileData profileData, HeapRecord heapRecord,
                              ObjectInstance reference, ClassInfo classInfo, int length) {
        super(reference, classInfo, heapRecord);
        this.length = length;

        ClassObject heapObject = heapRecord.getInfoClass(this.classInfo, true);
        heapObject.addInstance(this, heapRecord);
    }

    ObjectArrayRecord(int id, ObjectInstance reference, ClassInfo classInfo,
                               int length, ProfileData profileData, HeapRecord heapRecord) {
        super(id, reference, classInfo, heapRecord);

        // The length is derived by Signatures.getArrayLength from the size passed in as length,
        // rather than stored as given.
        this.length = Signatures.getArrayLength(4, length);

        ClassObject heapObject = heapRecord.getInfoClass(this.classInfo, true);
        heapObject.addInstance(this, heapRecord);
    }

    /** Read an object array from a record reader. */
    ObjectArrayRecord(DataChannel recordReader, ProfileData profileData, HeapRecord heapRecord) {
        super(recordReader, profileData, heapRecord);

        // Reads an element count followed by that many ids; the array length is the id count, so
        // an empty array gives length 0.
        referenceIds = readIntArray(recordReader);
        length = referenceIds.length;

        ClassObject heapObject = heapRecord.getInfoClass(classInfo, true);
        heapObject.addInstance(this, heapRecord);
    }

    ObjectArrayRecord(DataInputStream in, int version, ProfileData profileData, HeapRecord heapRecord)
        throws IOException {
        super(in, version, profileData, heapRecord);

        // Older stream versions don't store the length.
        if (version >= 393217) {
            length = in.readInt();
        } else {
            // Falls back to the count of referenceIds, or 0 when referenceIds is null.
            length = (referenceIds == null) ? 0 : referenceIds.length;
        }

        ClassObject heapObject = heapRecord.getInfoClass(classInfo, true);
        heapObject.addInstance(this, heapRecord);
    }


    /** Stores the array length to a binary stream. */
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        // Written last, so it lines up with the readInt in the stream constructor for versions at
        // or above 393217.
        out.writeInt(length);
    }

    /** Returns the size of the array object. */
    public int getSize() {
        // The size is computed from the length, not read from the stream.
        return Signatures.getArrayObjectSize(4, length);
    }

    public String toString() {
        return Signatures.formatArrayObjectId(classInfo.getClassName(), length, id);
    }

    /** Gets the type constant of the {@link ObjectArrayRecord}. */
    public byte getType() {
        // This is not the stream type byte: the factories map 32 to HeapClass, and this class is
        // read back through 34, the value of getSubRecordType.
        return 32;
    }

    /** Gets the heap object dump sub-record type. */
    byte getSubRecordType() {
        return 34;
    }

    /** Returns a short name of this object instance. */
    public String getShortName() {
        return Signatures.formatArrayObjectId(classInfo.getSimpleName(), length, id);
    }


    /** Dumps an heap array to a stream. */
    public void dumpBody(PrintStream out, PrintOptions options) {
        String [] values = new String [fieldNames.length];
        values[0] = Integer.toString(length);
        super.dumpEntry(out, "arrayObject", fieldNames, values, options);
    }

    public String describeReference(Reference reference) {
        // Finds the reference by identity and labels it with its index in references; returns null
        // when it is not there.
        for (int i = 0; i < references.length; i++) {
            if (references[i] == reference) {
                return NLS.bind(NLSMessages.heapDumpViewTextFieldObjArray,
                               new Object[] {ProfilerUtils.numberFormat.format(i)});
            }
        }
        return null;
    }

    public String describeElement(int index) {
        return NLS.bind(NLSMessages.heapDumpViewTextFieldObjArray,
                       new Object[] {ProfilerUtils.numberFormat.format(index)});
    }

    /**
     * Reads an int count, then that many ids through readId.
     */
    private static int[] readIntArray(DataChannel recordReader) {
        int length = recordReader.readInt();
        int[] intArray = new int[length];

        for (int i = 0; i < length; i++) {
            intArray[i] = recordReader.readId();
        }
        return intArray;
    }

}
