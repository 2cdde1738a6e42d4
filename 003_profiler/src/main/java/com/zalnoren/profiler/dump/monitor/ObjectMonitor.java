package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.agent.protocol.RecordReader;
import com.zalnoren.profiler.data.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.TextWriter;
import com.zalnoren.profiler.heap.ObjectInstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Object monitor.
 */
public final class ObjectMonitor extends MonitorRecord {

	private static final String[] objectFieldNames = {"id"}; //$NON-NLS-1$

	/** The object referenced by this monitor. */
	public final ObjectInstance object;

	/**
	 * Built from an aggregate so the object comes from the thread data rather than the stream.
	 */
	ObjectMonitor(MonitorAggregate monitor) {
		super(monitor);
		this.object = monitor.object;
	}

	ObjectMonitor(RecordReader reader, ProfileData data) {
		super(reader, data);
		this.object = ObjectInstance.resolve(reader, data, 1);
	}

	ObjectMonitor(DataInputStream in, int fmt, ProfileData data) throws IOException {
		super(in, fmt, data);
		this.object = ObjectInstance.readObjectRef(in, fmt, data, 1);
	}

	/**
	 * The object reference is written after the base fields, in the same order the stream
	 * constructor reads it.
	 */
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		ObjectInstance.writeRef(out, this.object);
	}

	public void dumpFields(PrintStream p, PrintOptions opts) {
		super.dumpFields(p, opts);
		String[] values = new String[objectFieldNames.length];
		values[0] = object == null ? null :  ProfilerLog.formatId(object.id);
		TextWriter.emptyTag(p, 3, "object", objectFieldNames, values); //$NON-NLS-1$
		// Closes the monitor tag that the base dumpFields opened.
		TextWriter.closeTag(p, 2, "monitor"); //$NON-NLS-1$
	}

	public String toString() {
		return describe(true);
	}

	public String describe(boolean showId) {
		// Monitors with no resolved object print a generic unknown label.
		return this.object == null ? NLSMessages.unknownMonitor : this.object.formatWithId(showId);
	}

	byte typeCode() {
		return 1;
	}

}
