/*
 * Heap root marking an object that is held as a monitor. It carries no data beyond what
 * ValueRecord reads and writes, so all three constructors only delegate. Its text output is a
 * fixed label, and detailed output adds the first outgoing reference.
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
 * Heap root representing an object used as a monitor.
 */
public final class HeapRootMonitorUsed extends ValueRecord {
	public HeapRootMonitorUsed(HeapDump dump) {
        super(dump);
	}
	
	HeapRootMonitorUsed(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
	}
	
	HeapRootMonitorUsed(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
	}

	/**
	 * Depends on outRefs having at least one entry, because element 0 is printed after the label.
	 */
	public void printDetailsTo(PrintStream out, PrintOptions opts) {
		out.print(toString());
		out.println(outRefs[0]);
	}

	public String toString() {
		return NLSMessages.heapRootMonitorUsed;
	}

	/**
	 * Tag that distinguishes monitor roots from the other root kinds.
	 */
	byte getTypeTag() {
		return 7;
	}

	public void printTo(PrintStream out, PrintOptions opts) {
		super.print(out, "rootMonitorUsed", opts); //$NON-NLS-1$
	}
}
