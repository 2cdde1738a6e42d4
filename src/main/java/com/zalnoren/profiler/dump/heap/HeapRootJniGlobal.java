/*
 * Heap root for a global JNI reference, holding only an int reference index. Unlike the thread and
 * frame roots, it has no stack trace. The stream form writes and reads back refIndex after the
 * ValueRecord fields, and text output shows it in hex.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Heap root representing a global JNI reference.
 */
public final class HeapRootJniGlobal extends ValueRecord {
	/**
	 * Reference index of the root.
	 */
	public final int refIndex;
	
	public HeapRootJniGlobal(HeapDump dump, int refIndex) {
	    super(dump);
		this.refIndex = refIndex;
	}
	
	/**
	 * Takes refIndex from channel.available() instead of reading a value after the superclass
	 * fields.
	 */
	HeapRootJniGlobal(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
		refIndex = channel.available();
	}
	
	HeapRootJniGlobal(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
		refIndex = in.readInt();
	}

	/**
	 * Mirrors the stream constructor: superclass fields, then refIndex.
	 */
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(refIndex);
	}

	public String toString() {
		return NLSMessages.heapRootJniGlobal + '(' + ProfilerUtils.toHexString(refIndex) + ')';
	}
	
	byte getTypeTag() {
		return 1;
	}

	/**
	 * refIndex is not passed to print, so the rootJNIGlobal element carries no attributes of its
	 * own.
	 */
	public void printTo(PrintStream out, PrintOptions opts) {
        super.print(out, "rootJNIGlobal", opts); //$NON-NLS-1$
	}
}
