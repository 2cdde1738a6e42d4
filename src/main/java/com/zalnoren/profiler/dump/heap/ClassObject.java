/*
 * Represents a class in a heap dump, whose outgoing references are the values of its static fields
 * with type code 2. A record is built from a bare id, parsed from a DataChannel, or read back from
 * a DataInputStream written by write; all three constructors resolve the ClassInfo through the
 * session and call dump.addClass. The channel path keeps the ids of those fields in refIds in
 * declaration order. When classInfo.fieldCount is -1, the labelling and parsing methods walk the
 * static fields in that same order to map a slot of outRefs back to a field.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.classinfo.ClassInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ClassObject extends HeapNode implements Weighted, Converter {
	private static final String[] typeNames = new String[] {"class"};

	public final ClassInfo classInfo;

	/**
	 * Builds the record from an id alone: no reference ids are read, and the class is looked up
	 * with session.getFrame using the id HeapNode just stored.
	 */
	ClassObject(int objectId, ProfileSession session, HeapDump dump) {
		super(objectId);
		this.classInfo = session.getFrame(super.objectId, false);
		dump.addClass(super.objectId, this);
	}

	ClassObject(DataChannel data, ProfileSession session, HeapDump dump)
			throws IOException {
		super(data, session, dump);
		classInfo = session.getFrame(objectId, false);
		refIds = readReferenceIds(data, session, classInfo);
		dump.addClass(objectId, this);
	}

	ClassObject(DataInputStream in, int format, ProfileSession session,
			HeapDump dump) throws IOException {
		super(in, format, session);
		// Reads back the int that write appends after the base fields, so the two must keep the
		// same order; that int is classInfo.hashKey, resolved here with session.getFrameAt.
		classInfo = session.getFrameAt(in.readInt());
		dump.addClass(objectId, this);
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(classInfo.hashKey);
	}

	public void printTo(PrintStream out, PrintOptions options) {
		String[] values = new String[typeNames.length];
		// The single extra attribute is this class's own hashKey as an unsigned string;
		// HeapNode.printRecord then puts the id in front, so the attributes print as id, class.
		values[0] = ProfilerUtils.toUnsignedString(classInfo.hashKey);
		super.printRecord(out, "class", typeNames, values, options);
	}

	public String toString() {
		return classInfo.getName2();
	}

	@Override
	public byte getType() {
		return 2;
	}

	@Override
	byte getTypeTag() {
		return 32;
	}

	public String getLabel2() {
		return classInfo.getDescription();
	}

	@Override
	void resolveRefs(HeapDump dump) {
		super.resolveRefs(dump);
		// The class is passed to dump.getInfo only when at least one slot of outRefs is non-null
		// after base resolution, and the returned value is not kept.
		if (hasReferences(dump, outRefs)) {
			dump.getInfo(classInfo, false);
		}
	}

	private static boolean hasReferences(HeapDump dump, HeapNode[] outRefs) {
		if (outRefs == null || outRefs.length == 0) {
			return false;
		}
		for (int i = 0; i < outRefs.length; i++) {
			if (outRefs[i] != null) {
				return true;
			}
		}
		return false;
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

	public String formatValue(Object value) {
		HeapNode ref;
		// A HeapNode is used as is; any other Converter is unwrapped once through getDefaultValue
		// and used only if that yields a HeapNode, so another ClassObject takes the first branch.
		if (value instanceof HeapNode) {
			ref = (HeapNode)value;
		} else if (value instanceof Converter) {
			value = ((Converter)value).getDefaultValue();
			if (value instanceof HeapNode) {
				ref = (HeapNode)value;
			} else {
				return null;
			}
		} else {
			return null;
		}
		return getReferenceLabel(ref);
	}

	public Object parseValue(Object value) {
		HeapNode ref;
		if (value instanceof HeapNode) {
			ref = (HeapNode)value;
		} else if (value instanceof Converter) {
			value = ((Converter)value).getDefaultValue();
			if (value instanceof HeapNode) {
				ref = (HeapNode)value;
			} else {
				return null;
			}
		} else {
			return null;
		}
		if (classInfo.fieldCount != -1) {
			for (int i = 0; i < outRefs.length; i++) {
				if (outRefs[i] == ref) {
					return classInfo.classOfMember(i);
				}
			}
		} else {
			// counter is the position of the current type-2 static field among all type-2 fields,
			// the order readIds filled the id array; a match returns this class, since static
			// fields belong to it.
			int counter = 0;
			if (classInfo.staticFields != null) {
				for (int i = 0; i < classInfo.staticFields.length; i++) {
					if (classInfo.staticFields[i].type == 2) {
						if (outRefs[counter] == ref) {
							return classInfo;
						} else {
							counter++;
						}
					}
				}
			}
		}
		return null;
	}

	public Object getDefaultValue() {
		return classInfo;
	}

	public int weight(Object value) {
		return 3;
	}

	public String getReferenceLabel(HeapNode ref) {
		if (classInfo.fieldCount != -1) {
			for (int i = 0; i < outRefs.length; i++) {
				if (outRefs[i] == ref) {
					return classInfo.memberNameAt(i);
				}
			}
			return null;
		} else {
			// Example: static fields int x, Object a, long y, Object b give a counter 0 and b
			// counter 1, so a ref found in outRefs[1] is labelled b.
			int counter = 0;
			if (classInfo.staticFields != null) {
				for (int i = 0; i < classInfo.staticFields.length; i++) {
					if (classInfo.staticFields[i].type == 2) {
						if (outRefs[counter] == ref) {
							return classInfo.staticFields[i].name;
						} else {
							counter++;
						}
					}
				}
			}
			return null;
		}
	}

	public String getLabelAt(int index) {
		if (classInfo.fieldCount != -1) {
			return classInfo.memberNameAt(index);
		} else {
			int counter = 0;
			if (classInfo.staticFields != null) {
				for (int i = 0; i < classInfo.staticFields.length; i++) {
					if (classInfo.staticFields[i].type == 2) {
						// Matches on the position itself: with the fields above, index 1 passes x,
						// a and y and returns b, and an index past the last type-2 field gives
						// null.
						if (counter == index) {
							return classInfo.staticFields[i].name;
						} else {
							counter++;
						}
					}
				}
			}
			return null;
		}
	}

	// Reads the static field block; anything not consumed by readIds is skipped.
	private static int[] readReferenceIds(DataChannel data, ProfileSession session, ClassInfo ci) throws IOException {
		int numFields = data.readChar();
		if (numFields == 0) {
			return null;
		}
		// Without static field descriptions readIds cannot interpret the block, so the whole value
		// read above goes to data.writeInt and no ids are kept.
		if (ci.staticFields == null) {
			data.writeInt(numFields);
			return null;
		}
		int start = data.getPosition();
		int[] idx = readIds(data, session, ci);
		// The value read above is reduced by how far the position moved during readIds; for
		// example 24 with 16 consumed leaves 8 for data.writeInt, and an exact match leaves
		// nothing.
		numFields -= data.getPosition() - start;
		if (numFields != 0) {
			data.writeInt(numFields);
		}
		return idx;
	}

	// Keeps the ids of reference fields and skips the primitive values.
	private static int[] readIds(DataChannel data, ProfileSession session, ClassInfo ci) throws IOException {
		// countReferences walks the same fields with the same test, so p ends exactly at count.
		int count = countReferences(ci);
		int[] idx = new int[count];
		int p =  0;
		for (int i = 0; i < ci.staticFields.length; i++) {
			byte typeCode = ci.staticFields[i].type;
			if (typeCode == 2) {
				idx[p++] = data.available();
			} else {
				data.writeInt(Signatures.getSizeByObjectType(typeCode));
			}
		}
		return idx;
	}

	private static int countReferences(ClassInfo ci) {
		int count =  0;
		for (int i = 0; i < ci.staticFields.length; i++) {
			if (ci.staticFields[i].type == 2) {
				count++;
			}
		}
		return count;
	}
}
