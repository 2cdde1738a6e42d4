/*
 * Heap root for a Java stack frame. All reading, writing and frame-index mapping are inherited
 * from HeapRootBaseFrame. This class only adds its own label prefix, type tag and the
 * rootJavaFrame element name, which is printed with thread and frameNumber attributes.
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
 * Heap root representing a Java stack frame.
 * 
 * @see HeapRootBaseFrame
 */
public final class HeapRootJavaFrame extends HeapRootBaseFrame {
	public HeapRootJavaFrame(HeapDump dump, StackTrace thread, int frameIndex) {
		super(dump, thread, frameIndex);
	}
	
	HeapRootJavaFrame(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootJavaFrame(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	public String toString() {
        return describe(true);
    }

    /**
     * Prepends the Java-frame label to "(thread, method)", or to the unknown-trace text when there
     * is no thread.
     */
    public String describe(boolean fullName) {
		return NLSMessages.heapRootJavaFrame + super.describe(fullName);
	}

	/**
	 * Tag that tells this root kind apart from the other root records.
	 */
	byte getTypeTag() {
		return 3;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
		super.print(out, "rootJavaFrame", opts); //$NON-NLS-1$
	}
}
