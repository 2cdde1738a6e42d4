/*
 * Heap root of unknown kind that carries nothing beyond the ValueRecord fields. It supplies a
 * fixed label, a negative type tag and the rootUnknown element name for printing.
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
 * Unknown heap root.
 */
public final class HeapRootUnknown extends ValueRecord {
	public HeapRootUnknown(HeapDump dump) {
        super(dump);
	}
	
	HeapRootUnknown(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootUnknown(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	public String toString() {
		return NLSMessages.heapRootUnknownRoot;
	}

    /**
     * A negative tag, unlike the positive ones used by the other root kinds in this package.
     */
    byte getTypeTag() {
		return -1;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
        super.print(out, "rootUnknown", opts); //$NON-NLS-1$
	}
}
