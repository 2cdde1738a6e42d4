/*
 * Represents an array of primitive values in a heap dump: it keeps only a length and no element
 * ids, so both label methods return null. Its length derivation and byte size use classInfo.size.
 * Its type tag makes ObjectRecord read a primitive type code instead of a class id when parsing a
 * channel.
 */
package com.zalnoren.profiler.dump.heap;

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

public final class PrimitiveArray extends ObjectRecord {

	private static final String[] LENGTH_NAMES = new String[] {"length"};

	public final int length;

	public PrimitiveArray(ProfileSession session, HeapDump dump, HeapObject classRef, ClassInfo classInfo, int length) {
		super(classRef, classInfo, dump);
		this.length = length;
		dump.getInfo(this.classInfo, true).addFrame(this, dump);
	}

	PrimitiveArray(int nameId, HeapObject classRef, ClassInfo classInfo, int useLength, ProfileSession session, HeapDump dump) {
		super(nameId, classRef, classInfo, dump);
		// this.classInfo was set by the super call just above, so its size is available here.
		int fullLength = Signatures.getArrayLength(this.classInfo.size, useLength);
		this.length = fullLength;
		dump.getInfo(this.classInfo, true).addFrame(this, dump);
	}

	PrimitiveArray(DataChannel data, ProfileSession session, HeapDump dump) {
		super(data, session, dump);
		// Only the element count is read here; the element values are not kept.
		this.length = data.readChar();
		dump.getInfo(classInfo, true).addFrame(this, dump);
	}

	PrimitiveArray(DataInputStream in, int format, ProfileSession session, HeapDump dump) throws IOException {
		super(in, format, session, dump);
		this.length = in.readInt();
		dump.getInfo(classInfo, true).addFrame(this, dump);
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(length);
	}

	public int getByteSize() {
		return Signatures.getArrayObjectSize(classInfo.size, length);
	}

	public String toString() {
		return Signatures.formatArrayObjectId(classInfo.getName2(), length, objectId);
	}

	@Override
	public byte getType() {
		// The type is the low byte of the class hashKey, so it varies with the element class
		// rather than being a constant like the other records' types.
		return (byte)classInfo.hashKey;
	}

	@Override
	byte getTypeTag() {
		return 35;
	}

	public String getLabel2() {
		return Signatures.formatArrayObjectId(classInfo.getDescription(), length, objectId);
	}

	public void printTo(PrintStream out, PrintOptions options) {
		String[] values = new String[LENGTH_NAMES.length];
		values[0] = Integer.toString(length);
		super.printRecord(out, "arrayPrimitive", LENGTH_NAMES, values, options);
	}

	public String getReferenceLabel(HeapNode ref) {
		return null;
	}

	public String getLabelAt(int index) {
		return null;
	}
}
