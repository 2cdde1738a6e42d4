/*
 * Heap root for a thread block, keyed to a whole thread rather than to one frame. Reading, writing
 * and the thread attribute all come from HeapRootBaseThread. The class adds only the thread-block
 * label prefix, its type tag and the rootThreadBlock element name.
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
 * Heap root representing a thread.
 * 
 * @see HeapRootBaseThread
 */
public final class HeapRootThreadBlock extends HeapRootBaseThread {
	public HeapRootThreadBlock(HeapDump dump, StackTrace thread) {
		super(dump, thread);
	}
	
	HeapRootThreadBlock(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootThreadBlock(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	public String toString() {
        return describe(true);
    }

    /**
     * The result is the thread-block label followed by "(threadName)", or by the unknown-trace
     * text when there is no trace.
     */
    public String describe(boolean fullName) {
		return NLSMessages.heapRootThreadBlock + super.describe(fullName);
	}

	/**
	 * Tag that keeps thread-block roots distinct from native-stack roots built on the same base.
	 */
	byte getTypeTag() {
		return 6;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
        super.print(out, "rootThreadBlock", opts); //$NON-NLS-1$
	}
}
