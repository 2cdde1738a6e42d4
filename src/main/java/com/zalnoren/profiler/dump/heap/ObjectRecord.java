/*
 * Shared base for instances and arrays in a heap dump, holding the object's class reference and
 * ClassInfo and calling dump.addInstance from every constructor. write emits the base fields, then
 * the class reference, then classInfo.hashKey, and the stream constructor reads them back in that
 * order. Reference slots are named through classInfo.memberNameAt when fieldCount is not -1;
 * otherwise the class and its superclasses are walked, counting type-2 fields in the order
 * InstanceObject stores their ids. formatValue and parseValue accept a HeapNode, or a Converter
 * whose default value is one, and map it to a label or declaring class.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class ObjectRecord extends HeapNode implements Weighted, NamedItem {
	private static final String[] TYPE_NAMES = new String[] {"class"};

	public final HeapObject classRef;
	public final ClassInfo classInfo;
	public int index = -1;

	ObjectRecord(int nameId, HeapObject classRef, ClassInfo classInfo, HeapDump dump) {
		super(nameId);
		this.classRef = classRef;
		this.classInfo = classInfo;
		dump.addInstance(super.objectId, this);
	}

	ObjectRecord(HeapObject classRef, ClassInfo classInfo, HeapDump dump) {
		// The object id is classRef.intKey, or 0 when no class reference is given.
		this(classRef != null ? classRef.intKey : 0, classRef, classInfo, dump);
	}

	ObjectRecord(DataChannel data, ProfileSession session, HeapDump dump) {
		super(data, session, dump);
		this.classRef = HeapObject.findObject(session, objectId, 0);
		// readClassInfo calls the overridable getTypeTag while the subclass is still under
		// construction; this works because each override in these classes returns a constant and
		// touches no subclass field.
		this.classInfo = readClassInfo(data, session);
		dump.addInstance(objectId, this);
	}

	ObjectRecord(DataInputStream in, int format, ProfileSession session, HeapDump dump) throws IOException {
		super(in, format, session);
		this.classRef = HeapObject.readWithId(in, format, session, 2);
		this.classInfo = readClassInfo(in, format, session);
		dump.addInstance(objectId, this);
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		HeapObject.write(out, classRef);
		writeClassInfo(out, classInfo);
	}

	void printRecord(PrintStream out, String title, String[] names, String[] values, PrintOptions options) {
		String[] knownValues = new String[TYPE_NAMES.length];
		// The class hashKey is printed under class ahead of subclass attributes, and HeapNode then
		// adds id in front, giving id, class, then any subclass names such as length.
		knownValues[0] = ProfilerUtils.toUnsignedString(classInfo.hashKey);
		values = XmlWriter.concat(knownValues, values);
		names = XmlWriter.concat(TYPE_NAMES, names);
		super.printRecord(out, title, names, values, options);
	}

	public abstract int getByteSize();

	public String getReferenceLabel(HeapNode ref) {
		if (classInfo.fieldCount != -1) {
			for (int i = 0; i < outRefs.length; i++) {
				if (outRefs[i] == ref) {
					return classInfo.memberNameAt(i);
				}
			}
			return null;
		} else {
			int counter = 0;
			ClassInfo current = classInfo;
			while (current != null) {
				if (current.instanceFields != null) {
					for (int i = 0; i < current.instanceFields.length; i++) {
						if (current.instanceFields[i].type == 2) {
							// counter is the position of the current type-2 field across the class
							// and its superclasses; a subclass reference x over a superclass
							// reference y maps outRefs[0] to x and outRefs[1] to y.
							if (outRefs[counter] == ref) {
								return current.instanceFields[i].name;
							} else {
								counter++;
							}
						}
					}
				}
				current = current.superClass;
			}
			return null;
		}
	}

	public String getLabelAt(int index) {
		if (classInfo.fieldCount != -1) {
			return classInfo.memberNameAt(index);
		} else {
			int counter = 0;
			ClassInfo current = classInfo;
			while (current != null) {
				if (current.instanceFields != null) {
					for (int i = 0; i < current.instanceFields.length; i++) {
						if (current.instanceFields[i].type == 2) {
							if (counter == index) {
								return current.instanceFields[i].name;
							} else {
								counter++;
							}
						}
					}
				}
				current = current.superClass;
			}
			return null;
		}
	}

	public final String getName() {
		return classInfo.getName();
	}

	public final String getDescription() {
		return classInfo.getDescription();
	}

	public final String getPath() {
		return classInfo.getPath();
	}

	public boolean isActive() {
		return classInfo.isActive();
	}

	public int weight(Object value) {
		// Only HeapNode values weigh 3; anything else weighs 0.
		return value instanceof HeapNode ? 3 : 0;
	}

	public final String formatValue(Object value) {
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
		// getReferenceLabel is overridable, so subclasses decide the text: ObjectArray gives index
		// labels and PrimitiveArray gives null.
		return getReferenceLabel(ref);
	}

	public final Object parseValue(Object value) {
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
		if (classInfo.fieldCount == -1) {
			int counter = 0;
			ClassInfo current = classInfo;
			while (current != null) {
				if (current.instanceFields != null) {
					for (int i = 0; i < current.instanceFields.length; i++) {
						if (current.instanceFields[i].type == 2) {
							if (outRefs[counter] == ref) {
								// Returns the class in the chain that declares the matching field,
								// which may be a superclass rather than classInfo itself.
								return current;
							} else {
								counter++;
							}
						}
					}
				}
				current = current.superClass;
			}
		} else {
			for (int i = 0; i < outRefs.length; i++) {
				if (outRefs[i] == ref) {
					return classInfo.classOfMember(i);
				}
			}
		}
		return null;
	}

	// Primitive arrays store a one-byte type code instead of a class id.
	private ClassInfo readClassInfo(DataChannel data, ProfileSession session) {
		if (getTypeTag() == 35) {
			int code = data.readByte();
			// A JVMTI agent announces the primitive-array classes itself (ProfilerStore.addSink registers
			// none at the type codes then): found by the name the class record gave it.
			ClassInfo announced = session.getRoot().jvmti
					? session.getEntry(Signatures.getTypeNameByObjectType(code) + "[]") : null;
			return announced != null ? announced : session.getFrameAt(code);
		} else {
			// Other object records carry a class id here, resolved with session.getFrame.
			int clsRuntimeId = data.available();
			return session.getFrame(clsRuntimeId, false);
		}
	}

	private static ClassInfo readClassInfo(DataInputStream in, int format, ProfileSession session) throws IOException {
		// The int read is the hashKey that writeClassInfo writes, resolved with
		// session.getFrameAt.
		return session.getFrameAt(in.readInt());
	}

	private static void writeClassInfo(DataOutputStream out, ClassInfo info) throws IOException {
		out.writeInt(info.hashKey);
	}
}
