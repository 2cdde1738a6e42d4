/*
 * Represents an array of object references in a heap dump. Parsed from a channel, its element ids
 * become refIds and its length is their count; read from a stream, newer formats store the length
 * explicitly. The derived length and the byte size both pass a fixed 4 to Signatures where
 * PrimitiveArray passes classInfo.size. Elements are labelled by index through a localized
 * message.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.osgi.util.NLS;

public final class ObjectArray extends ObjectRecord {

	private static final String[] LENGTH_NAMES = new String[] {"length"};

	public final int length;

	public ObjectArray(ProfileSession session, HeapDump dump, HeapObject classRef, ClassInfo classInfo, int length) {
		super(classRef, classInfo, dump);
		this.length = length;
		// Arrays register with getInfo(..., true), while instances pass false.
		dump.getInfo(this.classInfo, true).addFrame(this, dump);
	}

	ObjectArray(int nameId, HeapObject classRef, ClassInfo classInfo, int useLength, ProfileSession session, HeapDump dump) {
		super(nameId, classRef, classInfo, dump);
		int fullLength = Signatures.getArrayLength(4, useLength);
		this.length = fullLength;
		dump.getInfo(this.classInfo, true).addFrame(this, dump);
	}

	ObjectArray(DataChannel data, ProfileSession session, HeapDump dump) {
		super(data, session, dump);
		refIds = readIds(data);
		// The length is the number of ids read, so an empty array gives length 0 and an empty
		// refIds.
		this.length = refIds.length;
		dump.getInfo(classInfo, true).addFrame(this, dump);
	}

	ObjectArray(DataInputStream in, int format, ProfileSession session, HeapDump dump) throws IOException {
		super(in, format, session, dump);
		if (format >= 393217) {
			this.length = in.readInt();
		} else {
			// Older formats store no length, so it is taken from refIds, with null counting as 0.
			this.length = refIds == null ? 0 : refIds.length;
		}
		dump.getInfo(classInfo, true).addFrame(this, dump);
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(length);
	}

	public int getByteSize() {
		return Signatures.getArrayObjectSize(4, length);
	}

	public String toString() {
		return Signatures.formatArrayObjectId(classInfo.getName2(), length, objectId);
	}

	@Override
	public byte getType() {
		return 32;
	}

	@Override
	byte getTypeTag() {
		return 34;
	}

	public String getLabel2() {
		return Signatures.formatArrayObjectId(classInfo.getDescription(), length, objectId);
	}

	public void printTo(PrintStream out, PrintOptions options) {
		String[] values = new String[LENGTH_NAMES.length];
		values[0] = Integer.toString(length);
		super.printRecord(out, "arrayObject", LENGTH_NAMES, values, options);
	}

	public String getReferenceLabel(HeapNode ref) {
		// Labels the first index holding ref, formatted with ProfilerUtils.numberFormat; a node
		// stored at indexes 2 and 5 is labelled only as index 2.
		for (int i = 0; i < outRefs.length; i++) {
			if (outRefs[i] == ref) {
				Object[] args = new Object[]{ProfilerUtils.numberFormat.format(i)};
	 			return NLS.bind(NLSMessages.heapDumpViewTextFieldObjArray, args);
			}
		}
		return null;
	}

	public String getLabelAt(int index) {
		Object[] args = new Object[]{ProfilerUtils.numberFormat.format(index)};
		return NLS.bind(NLSMessages.heapDumpViewTextFieldObjArray, args);
	}

	private static int[] readIds(DataChannel data) {
		// The leading char is the element count, and one id per element follows it.
		int length = data.readChar();
		int[] ids = new int[length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = data.available();
		}
		return ids;
	}
}
