/*
 * Pairs a thread's stack trace, inherited from ThreadTrace, with the thread's status. When read
 * from a DataChannel with the session root's extraFlag set, it also reads the object the thread
 * waits on and the objects it owns. MonitorsDump turns those objects into monitors and then clears
 * them. The stream form and XML output carry only the trace and the status.
 */
package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ThreadTrace;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.osgi.util.NLS;

/**
 * A record describing a stack trace and thread status.
 */
public final class ThreadRecord extends ThreadTrace implements Weighted {

	private static final String[] statusFieldNames = {"status"}; //$NON-NLS-1$

	/** The current status of the thread. */
	public final int status;

	/**
	 * The object monitor this thread is waiting on, if any.
	 */
	HeapObject waitingOn;

	/**
	 * If this thread owns any monitors, then this array will contain them.
	 */
	HeapObject[] ownedMonitors;

	ThreadRecord(final DataChannel reader, ProfileSession data) {
		super(reader, data);

		// Skip the unused frame slots of the fixed-size trace.
		for (int i = 0; i < (256 - this.frames.length); i++) {
			reader.readId();
			reader.readInt();
		}

		int rawStatus = reader.readInt();
		// With extraFlag the raw value is converted through Signatures.toThreadStatus; without it
		// the value is stored as read.
		this.status = data.getRoot().extraFlag ? Signatures.toThreadStatus(rawStatus) : rawStatus;

		if (data.getRoot().extraFlag) {
			this.waitingOn = HeapObject.loadById(reader, data, 1);
			int count = reader.readInt();
			// A count of zero or less leaves ownedMonitors null, and MonitorsDump checks for that
			// null.
			if (count > 0) {
				this.ownedMonitors = new HeapObject[count];
				for (int i = 0; i < count; i++) {
					this.ownedMonitors[i] = HeapObject.loadById(reader, data, 1);
				}
			}
		}
	}

	/**
	 * waitingOn and ownedMonitors stay null here, because this format does not carry them.
	 */
	ThreadRecord(DataInputStream in, int fmt, ProfileSession data) throws IOException {
		super(in, fmt, data);
		this.status = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(this.status);
	}

	public void print(PrintStream p, PrintOptions opts) {
		String[] values = new String[statusFieldNames.length];
		values[0] = statusText();
		XmlWriter.openTag(p, 2, "trace", statusFieldNames, values); //$NON-NLS-1$
		printFrames(p, 3, opts);
		XmlWriter.closeTag(p, 2, "trace"); //$NON-NLS-1$
	}

	public void dump(PrintStream p, PrintOptions opts) {
		// System threads are skipped unless opts.includeSystem is set.
		if (!opts.includeSystem && this.thread.isSystemThread()) {
			return;
		}

		p.print(this.thread.getName());
		Object[] args = new Object[] {Signatures.describeThreadStatus(this.status)};
		p.println(NLS.bind(NLSMessages.dumpMonitorsStatus, args));
		for (int i = 0; i < this.frames.length; i++) {
			p.print("  "); //$NON-NLS-1$
			p.println(this.frames[i].format(true, true, true, true));
		}
	}

	public String statusText() {
		return Signatures.describeThreadStatus(this.status);
	}

	/**
	 * Returns the same weight of 2 whatever the argument.
	 */
	public int weight(Object what) {
		return 2;
	}

}
