/*
 * A monitor tied to a heap object, adding that object to the shared MonitorRecord fields. The
 * object is serialized after the base fields, and in XML it is emitted as an object child element
 * just before the monitor element is closed. Its type code is 1, which is the value MonitorsDump
 * uses to construct this class when reading.
 */
package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.heap.HeapObject;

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
	public final HeapObject object;

	ObjectMonitor(MonitorAggregate monitor) {
		super(monitor);
		this.object = monitor.object;
	}

	ObjectMonitor(DataChannel reader, ProfileSession data) {
		super(reader, data);
		// The object id follows the base fields in the channel, so the super constructor must run
		// first.
		this.object = HeapObject.loadById(reader, data, 1);
	}

	ObjectMonitor(DataInputStream in, int fmt, ProfileSession data) throws IOException {
		super(in, fmt, data);
		this.object = HeapObject.readWithId(in, fmt, data, 1);
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		HeapObject.write(out, this.object);
	}

	public void printTo(PrintStream p, PrintOptions opts) {
		super.printTo(p, opts);
		String[] values = new String[objectFieldNames.length];
		values[0] = object == null ? null :  ProfilerUtils.toUnsignedString(object.hashKey);
		XmlWriter.writeEmptyTag(p, 3, "object", objectFieldNames, values); //$NON-NLS-1$
		// Closes the element that MonitorRecord.printTo opened.
		XmlWriter.closeTag(p, 2, "monitor"); //$NON-NLS-1$
	}

	public String toString() {
		return describe(true);
	}

	public String describe(boolean showId) {
		// A null object prints the unknownMonitor message; otherwise the object formats itself,
		// and toString always asks for the id to be shown.
		return this.object == null ? NLSMessages.unknownMonitor : this.object.format(showId);
	}

	byte typeCode() {
		return 1;
	}

}
