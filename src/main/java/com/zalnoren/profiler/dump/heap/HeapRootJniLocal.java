/*
 * Heap root for a local JNI reference made inside a particular stack frame. It reuses
 * HeapRootBaseFrame for the thread, the frame index and its conversion. It prefixes descriptions
 * with the JNI-local label and prints a rootJNILocal element carrying thread and frameNumber
 * attributes.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Heap root representing a local JNI reference.
 * 
 * @see HeapRootBaseFrame
 */
public final class HeapRootJniLocal extends HeapRootBaseFrame {
	public HeapRootJniLocal(HeapDump dump, StackTrace thread, int frameIndex) {
		super(dump, thread, frameIndex);
	}
	
	HeapRootJniLocal(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootJniLocal(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	public String toString() {
        return describe(true);
    }

	/**
	 * The result is the JNI-local label followed by "(thread, method)", "(thread)" when the index
	 * is negative, or the unknown-trace text when there is no thread.
	 */
	public String describe(boolean fullName) {
		return NLSMessages.heapRootJniLocal + super.describe(fullName);
	}

	/**
	 * Tag that keeps this root distinct from the Java-frame root, which shares the same base
	 * class.
	 */
	byte getTypeTag() {
		return 2;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
        super.print(out, "rootJNILocal", opts); //$NON-NLS-1$
	}
}
