/*
 * Holds per-thread run, wait and total times plus a long total cost for a thread, and serializes
 * them to a binary stream or an XML element. The binary layout is the thread's hash key, then
 * three ints and one long, and the stream constructor reads them back in that same order. toString
 * delegates to the thread.
 */
package com.zalnoren.profiler.cpu.sampling;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ThreadRecord implements Weighted, Printable {
	private static final String[] FIELD_NAMES = {"thread", "runTime", "waitTime", "totalTime", "totalCost"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	public final ThreadInfo thread;
	public int runTime, waitTime, totalTime;
	public long totalCost;
	/**
	 * Neither written nor read by the stream methods, so it is zero on any record loaded from a
	 * stream.
	 */
	public int count;

	ThreadRecord(ThreadInfo thread) {
		super();
		this.thread = thread;
	}

	ThreadRecord(DataInputStream stream, int version, ProfileSession session) throws IOException {
		super();
		// Resolves the stored hash key back to the thread through the session.
		this.thread = session.getItem(stream.readInt());
		this.runTime = stream.readInt();
		this.waitTime = stream.readInt();
		this.totalTime = stream.readInt();
		this.totalCost = stream.readLong();
	}

	public void write(final DataOutputStream stream) throws IOException {
		stream.writeInt(this.thread.hashKey);
		stream.writeInt(this.runTime);
		stream.writeInt(this.waitTime);
		stream.writeInt(this.totalTime);
		stream.writeLong(this.totalCost);
	}

	public void printTo(PrintStream stream, PrintOptions options) {
		final String[] values = new String[FIELD_NAMES.length];
		values[0] = ProfilerUtils.toUnsignedString(this.thread.hashKey);
		values[1] = Integer.toString(this.runTime);
		values[2] = Integer.toString(this.waitTime);
		values[3] = Integer.toString(this.totalTime);
		values[4] = Long.toString(this.totalCost);
		XmlWriter.writeElement(stream, 2, "thread", FIELD_NAMES, values); //$NON-NLS-1$
	}

	@Override
	public int weight(Object obj) {
		return 2;
	}

	@Override
	public String toString() {
		return thread.toString();
	}
}
