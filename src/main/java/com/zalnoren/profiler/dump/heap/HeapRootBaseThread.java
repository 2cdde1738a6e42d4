/*
 * Base class for heap roots tied to a thread's StackTrace. It reads the trace after the
 * ValueRecord fields from either a live DataChannel or a saved DataInputStream, and writes it back
 * in the same order. For printing, it merges a thread attribute into whatever labels a subclass
 * supplies before handing off to ValueRecord.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Generic heap root representing a Java thread.
 */
public abstract class HeapRootBaseThread extends ValueRecord {
	private static final String[] threadLabels = { "thread" };
	
	/**
	 * The stack trace of the thread.
	 */
	public final StackTrace thread;
	
	HeapRootBaseThread(HeapDump dump, StackTrace thread) {
		super(dump);
		this.thread = thread;
	}
	
	/**
	 * The superclass must consume its fields first, because the trace follows them in the channel.
	 */
	HeapRootBaseThread(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
		thread = StackTrace.read(channel, session, dump);
	}
	
	HeapRootBaseThread(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
		thread = StackTrace.read(in, version, profile, dump);
	}

	/**
	 * The StackTrace is written last to mirror the stream constructor's read order.
	 */
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		StackTrace.write(out, thread);
	}

	public String toString() {
		return describe(true);
	}

	public String describe(boolean fullName) {
		if (thread == null) {
			return NLSMessages.unknownTrace;
		}
		StringBuffer sb = new StringBuffer();
		sb.append('(');
        sb.append(thread.getThreadName());
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Names and values are merged with the thread entry in the same position so that they stay
	 * paired. A null trace gives a null thread value.
	 */
	void printRecord(PrintStream out, String tagName, String[] attNames, String[] attValues, PrintOptions opts) {
		String[] leafAttValues = new String[threadLabels.length];
		leafAttValues[0] = thread == null ? null : ProfilerUtils.toUnsignedString((thread.thread).hashKey);
		String[] mergedAttValues = XmlWriter.merge(leafAttValues, attValues);
		String[] mergedAttNames = XmlWriter.merge(threadLabels, attNames);
		super.printRecord(out, tagName, mergedAttNames, mergedAttValues, opts);
	}
}
