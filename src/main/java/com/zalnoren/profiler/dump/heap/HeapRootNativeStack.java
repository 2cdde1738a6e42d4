/*
 * Heap root for a thread found on a native stack, built entirely on HeapRootBaseThread. It adds no
 * frame index, so descriptions are the native-stack label followed by "(threadName)". The printed
 * rootNativeStack element carries only the thread attribute that the base class merges in.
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
 * Heap root representing a thread from native stack.
 * 
 * @see HeapRootBaseThread
 */
public final class HeapRootNativeStack extends HeapRootBaseThread {
	public HeapRootNativeStack(HeapDump dump, StackTrace thread) {
		super(dump, thread);
	}
	
	HeapRootNativeStack(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootNativeStack(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	public String toString() {
        return describe(true);
    }

    /**
     * With no thread the result is the label followed by the unknown-trace text, because the base
     * describe returns that text.
     */
    public String describe(boolean fullName) {
		return NLSMessages.heapRootNativeStack + super.describe(fullName);
	}

	/**
	 * Tag that separates this thread-only root from the thread-block root.
	 */
	byte getTypeTag() {
		return 4;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
		super.print(out, "rootNativeStack", opts); //$NON-NLS-1$
	}
}
