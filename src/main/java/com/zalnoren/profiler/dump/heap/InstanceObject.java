/*
 * Represents an ordinary object instance in a heap dump, with a byte size and reference ids
 * gathered from its class and each superclass. Every constructor, whether building from session
 * data, parsing a DataChannel or reading a DataInputStream, ends by passing the record to addFrame
 * on dump.getInfo(classInfo, false), after ObjectRecord has registered it as an instance. On the
 * channel path, reference fields are taken from the object's own class first and then up the
 * superclass chain, which is the order ObjectRecord's field-walking label methods also follow.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class InstanceObject extends ObjectRecord implements Converter {
	private final int objectSize;

	public InstanceObject(ProfileSession session, HeapDump dump, HeapObject classRef, ClassInfo classInfo) {
		super(classRef, classInfo, dump);
		// this.classInfo is the value ObjectRecord just stored, so without an explicit size the
		// object takes its class's size.
		this.objectSize = this.classInfo.size;
		dump.getInfo(this.classInfo, false).addFrame(this, dump);
	}

	InstanceObject(int nameId, HeapObject classRef, ClassInfo classInfo, int size, ProfileSession session, HeapDump dump) {
		super(nameId, classRef, classInfo, dump);
		this.objectSize = size;
		dump.getInfo(this.classInfo, false).addFrame(this, dump);
	}

	InstanceObject(DataChannel data, ProfileSession session, HeapDump dump) throws IOException {
		super(data, session, dump);
		this.objectSize = classInfo.size;
		refIds = readReferenceIds(data, session, objectId, classInfo);
		dump.getInfo(this.classInfo, false).addFrame(this, dump);
	}

	InstanceObject(DataInputStream in, int format, ProfileSession session, HeapDump dump) throws IOException {
		super(in, format, session, dump);
		// Streams of format 393217 or later carry the size explicitly after the base fields,
		// matching write; older streams fall back to the class size.
		if (format >= 393217) {
			this.objectSize = in.readInt();
		} else {
			this.objectSize = classInfo.size;
		}
		dump.getInfo(this.classInfo, false).addFrame(this, dump);
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(objectSize);
	}

	public int getByteSize() {
		return objectSize;
	}

	public String toString() {
		return Signatures.formatObjectId(classInfo.getName2(), objectId);
	}

	@Override
	public byte getType() {
		return 0;
	}

	@Override
	byte getTypeTag() {
		return 33;
	}

	public String getLabel2() {
		return Signatures.formatObjectId(classInfo.getDescription(), objectId);
	}

	public void printTo(PrintStream out, PrintOptions options) {
		super.printRecord(out, "instance", null, null, options);  //$NON-NLS-1$
	}

	public String getPrefix() {
		return classInfo.getName();
	}

	public String getSuffix() {
		return classInfo.getDescription();
	}

	public String getLabel() {
		return classInfo.getPath();
	}

	public Object getDefaultValue() {
		return classInfo;
	}

	// Reads the instance field block; anything not consumed by readIds is skipped.
	private static int[] readReferenceIds(DataChannel data, ProfileSession session, int nameId, ClassInfo ci) throws IOException {
		// Unlike the static block in ClassObject, a zero here still runs readIds; the value is
		// reduced by the bytes readIds consumes, so 20 with 12 consumed leaves 8 for
		// data.writeInt.
		int numFields = data.readChar();
		int start = data.getPosition();
		int[] idx = readIds(data, session, ci);
		numFields -= data.getPosition() - start;
		if (numFields != 0) {
			data.writeInt(numFields);
		}
		return idx;
	}

	// Walks the class and its superclasses, keeping reference ids and skipping primitive values.
	private static int[] readIds(DataChannel data, ProfileSession session, ClassInfo ci) throws IOException {
		// countReferences walks the same chain with the same test, so idx fits exactly; a class
		// with one reference field over a superclass with two gives three slots, the subclass's
		// first.
		int count = countReferences(ci);
		int[] idx = new int[count];
		int p =  0;
		ClassInfo current = ci;
		while (current != null) {
			if (current.instanceFields != null) {
				for (int i = 0; i < current.instanceFields.length; i++) {
					byte typeCode = current.instanceFields[i].type;
					if (typeCode == 2) {
						idx[p++] = data.available();
					} else {
						data.writeInt(Signatures.getSizeByObjectType(typeCode));
					}
				}
			}
			current = current.superClass;
		}
		return idx;
	}

	private static int countReferences(ClassInfo ci) {
		int count =  0;
		ClassInfo current = ci;
		while (current != null) {
			if (current.instanceFields != null) {
				for (int i = 0; i < current.instanceFields.length; i++) {
					if (current.instanceFields[i].type == 2) {
						count++;
					}
				}
			}
			current = current.superClass;
		}
		return count;
	}
}
