/*
 * Base for heap records holding a single referenced id; every constructor registers the record
 * with dump.addRoot. When parsed from a channel in a JVMTI session, it also reads a class id and
 * an offset and has the dump create the referenced object.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.classinfo.ClassInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class ValueRecord extends HeapRecord implements Weighted {
	ValueRecord(HeapDump dump) {
		dump.addRoot(this);
	}

	ValueRecord(DataChannel data, ProfileSession session, HeapDump dump) {
		// readIds always yields a one-element array, so refIds[0] below is the only referenced id.
		refIds = readIds(data);
		if (session.getRoot().jvmti) {
			int runtimeId = data.available();
			ClassInfo frameInfo = session.getFrame(runtimeId, false);
			int offset = data.readChar();
			// Create the referenced object only if the dump does not know it yet.
			if (dump.getInstance(refIds[0]) == null) {
				dump.createInstance(refIds[0], frameInfo, offset, session);
			}
		}
		dump.addRoot(this);
	}

	ValueRecord(DataInputStream in, int format, ProfileSession session, HeapDump dump) throws IOException {
		super(in, format, session);
		dump.addRoot(this);
	}

	/**
	 * Final, so every value record reports type 64.
	 */
	public final byte getType() {
		return 64;
	}

	public int weight(Object value) {
		return 3;
	}

	private static int[] readIds(DataChannel data) {
		int[] value = new int[1];
		value[0] = data.available();
		return value;
	}

	void print(PrintStream out, String name, PrintOptions options) {
		printRecord(out, name, null, null, options);
	}
}
