/*
 * Heap root for a class the JVM keeps from collection. It adds no fields of its own, so the
 * constructors only delegate to ValueRecord. toString returns the system-class message, and
 * detailed output appends the first outgoing reference.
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
 * Heap root representing a JVM class preserved from collection.
 */
public final class HeapRootStickyClass extends ValueRecord {
	public HeapRootStickyClass(HeapDump dump) {
        super(dump);
	}
	
	HeapRootStickyClass(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootStickyClass(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	/**
	 * outRefs must hold at least one entry, because element 0 is printed right after the label.
	 */
	public void printDetailsTo(PrintStream out, PrintOptions opts) {
		out.print(toString());
		out.println(outRefs[0]);
	}

	public String toString() {
		return NLSMessages.heapRootSystemClass;
	}

	/**
	 * Tag used to tell sticky-class roots apart from the other root kinds.
	 */
	byte getTypeTag() {
		return 5;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
        super.print(out, "rootStickyClass", opts); //$NON-NLS-1$
	}
}
