/*
 * Heap root for a class's constant pool, holding the ClassInfo it belongs to. The stream form
 * stores the class's hashKey and resolves it again through the ProfileSession when read back.
 * Printing emits a rootConstantPool record whose class attribute is that key in unsigned form.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.ClassInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Heap root representing constant pool of a class.
 */
public final class HeapRootConstantPool extends ValueRecord {
	private static final String[] classLabels = { "class" };
	
	/**
	 * The class whose constant pool is specified by this root.
	 */
	public final ClassInfo constantPool;
	
	/**
	 * Looks the class up by id through getFrame, passing false.
	 */
	public HeapRootConstantPool(int classId, ProfileSession profile, HeapDump dump) {
	    super(dump);
	    constantPool = profile.getFrame(classId, false);
	}
	
	/**
	 * Reads the int that write stores, the class's hashKey, and resolves it through getFrameAt.
	 */
	HeapRootConstantPool(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
		constantPool = profile.getFrameAt(in.readInt());
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(constantPool.hashKey);
	}

	public void printTo(PrintStream out, PrintOptions opts) {
		String[] values = new String[classLabels.length];
		values[0] = ProfilerUtils.toUnsignedString(constantPool.hashKey);
		super.printRecord(out, "rootConstantPool", classLabels, values, opts); //$NON-NLS-1$
	}

	/**
	 * Prints the description followed by the first outgoing reference on one line, so outRefs must
	 * hold at least one entry.
	 */
	public void printDetailsTo(PrintStream out, PrintOptions opts) {
		out.print(toString());
		out.println(outRefs[0]);
	}

	public String toString() {
		return describe(true);
	}

	/**
	 * fullName chooses getName2; otherwise the shorter getDescription is used.
	 */
	public String describe(boolean fullName) {
		return NLSMessages.heapRootConstantPool + (fullName ? constantPool.getName2() : constantPool.getDescription());
	}

	byte getTypeTag() {
		return 67;
	}
}
