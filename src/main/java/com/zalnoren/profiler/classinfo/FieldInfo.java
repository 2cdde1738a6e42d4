/*
 * Describes one class field by a type byte, a numeric id and a name; it is read from the agent
 * channel or a saved stream and written back in the saved layout, and ClassInfo prints it through
 * printAs.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.io.DataChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class FieldInfo implements Printable {
	public final byte type;
	public final int fieldId;
	public final String name;
	private static final String[] ATTRIBUTE_NAMES = new String[] { "type", "name" };

	public FieldInfo(byte type, String name) {
		this.type = type;
		this.fieldId = 0;
		this.name = name;
	}

	/**
	 * The channel carries a field id only under extraFlag; otherwise it is 0.
	 */
	FieldInfo(DataChannel pipe, ProfileSession s) {
		type = pipe.readByte();
		fieldId = s.getRoot().extraFlag ? pipe.readChar() : 0;
		name = pipe.readLine();
	}

	FieldInfo(DataInputStream in, int version, ProfileSession s) throws IOException {
		type = in.readByte();
		// Saved streams carry the id only from version 0x60001, yet write always emits it, so
		// output always follows that layout.
		fieldId = version >= 0x60001 ? in.readInt() : 0;
		name = StreamUtil.readUtf(in);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeInt(fieldId);
		StreamUtil.writeUtf(out, name);
	}

	/**
	 * Prints nothing; ClassInfo uses printAs with "static" or "instance" as the element name.
	 */
	public void printTo(PrintStream out, PrintOptions opts) {
	}

	void printAs(PrintStream out, String rootName) {
		String[] v = new String[ATTRIBUTE_NAMES.length];
		// Type code 2 is printed as "Object"; other codes get their names from Signatures.
		v[0] = type == 2 ? "Object" : Signatures.getTypeNameByObjectType(type);
		v[1] = name;
		XmlWriter.element(out, 3, rootName, ATTRIBUTE_NAMES, v);
	}

	public String toString() {
		return name;
	}
}
