/*
 * Holds the lock state that both monitor kinds share: the owning thread, its entry count, the
 * threads blocked trying to enter, and the threads waiting to be notified. A record is built in
 * one of three ways: from a MonitorAggregate merged from per-thread data, from a DataChannel, or
 * from a DataInputStream. The write method emits fields in exactly the order the DataInputStream
 * constructor reads them, and subclass fields follow. printTo opens a monitor XML element and
 * leaves it open, so each subclass can append its own child element and then close it.
 */
package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ThreadInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.osgi.util.NLS;

/**
 * Lock monitor base class.
 */
public abstract class MonitorRecord implements DetailedPrintable {

	/**
	 * Parallel to the values arrays built in printTo: index 0 is the owner attribute and index 1
	 * is the entry count.
	 */
	private static final String[] monitorFieldNames = {"ownerThread", "entryCount"}; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] enterThreadFieldNames = {"id"}; //$NON-NLS-1$
	private static final String[] notifyThreadFieldNames = {"id"}; //$NON-NLS-1$

	/** The owning thread for this monitor. */
	public final ThreadInfo owner;

	/** The entry count for this monitor. */
	public final int entryCount;

	/** An array of threads waiting for this monitor to become unlocked. */
	public final ThreadInfo[] entryWaiters;

	/** An array of threads waiting for this monitor. */
	public final ThreadInfo[] notifyWaiters;

	MonitorRecord(MonitorAggregate monitor) {
		this.owner = monitor.owner;
		this.entryCount = monitor.count;
		this.entryWaiters = monitor.entryWaiters();
		this.notifyWaiters = monitor.notifyWaiters();
	}

	/**
	 * Stream order is the owner id, the entry count, then two count-prefixed id lists: entry
	 * waiters first, then notify waiters.
	 */
	MonitorRecord(DataChannel reader, ProfileSession data) {
		this.owner = readReference(reader, data, "Owner"); //$NON-NLS-1$
		this.entryCount = reader.readInt();
		this.entryWaiters = readReferences(reader, data, "Entry"); //$NON-NLS-1$
		this.notifyWaiters = readReferences(reader, data, "Notify"); //$NON-NLS-1$
	}

	MonitorRecord(DataInputStream in, int fmt, ProfileSession data) throws IOException {
		this.owner = ThreadInfo.readThreadRef(in, fmt, data);
		this.entryCount = in.readInt();
		this.entryWaiters = readReferenceArray(in, fmt, data);
		this.notifyWaiters = readReferenceArray(in, fmt, data);
	}

	/**
	 * The order must match the DataInputStream constructor, because a reader has no other way to
	 * tell where one list ends and the next begins.
	 */
	public void write(DataOutputStream out) throws IOException {
		ThreadInfo.writeThreadRef(out, this.owner);
		out.writeInt(this.entryCount);
		writeReferences(out, this.entryWaiters);
		writeReferences(out, this.notifyWaiters);
	}

	public void printTo(PrintStream p, PrintOptions opts) {
		String[] values = new String[monitorFieldNames.length];
		// A monitor with no owner gets a null attribute value instead of an id.
		values[0] = owner == null ? null : ProfilerUtils.toUnsignedString(this.owner.hashKey);
		values[1] = Integer.toString(this.entryCount);
		// The element stays open on purpose: ObjectMonitor and RawMonitor add their own child
		// element and then emit the closing tag.
		XmlWriter.openTag(p, 2, "monitor", monitorFieldNames, values); //$NON-NLS-1$
		for (int i = 0; i < this.entryWaiters.length; i++) {
			ThreadInfo ti = this.entryWaiters[i];
			values = new String[enterThreadFieldNames.length];
			values[0] = ti == null ? null : ProfilerUtils.toUnsignedString(ti.hashKey);
			XmlWriter.writeEmptyTag(p, 3, "enterThread", enterThreadFieldNames, values); //$NON-NLS-1$
		}
		for (int i = 0; i < this.notifyWaiters.length; i++) {
			ThreadInfo ti = this.notifyWaiters[i];
			values = new String[notifyThreadFieldNames.length];
			values[0] = ti == null ? null : ProfilerUtils.toUnsignedString(ti.hashKey);
			XmlWriter.writeEmptyTag(p, 3, "notifyThread", notifyThreadFieldNames, values); //$NON-NLS-1$
		}
	}

	public void printDetailsTo(PrintStream p, PrintOptions opts) {
		p.println(toString());
		p.print("  "); //$NON-NLS-1$
		// Ownership is judged by entryCount and not by whether owner is set, so a record with an
		// owner but a count of 0 prints as unowned.
		if (this.entryCount > 0) {
			Object[] args = new Object[] {ThreadInfo.nameOf(this.owner), ProfilerUtils.numberFormat.format(this.entryCount)};
			p.println(NLS.bind(NLSMessages.dumpMonitorsOwned, args));
		} else {
			p.println(NLSMessages.dumpMonitorsUnowned);
		}
		// The heading appears only when there are waiters; with an empty array the loop below
		// prints nothing.
		if (this.entryWaiters.length > 0) {
			p.print("  "); //$NON-NLS-1$
			p.println(NLSMessages.dumpMonitorsWaitEnter);
		}
		for (int i = 0; i < this.entryWaiters.length; i++) {
			p.print("    "); //$NON-NLS-1$
			p.println(ThreadInfo.nameOf(this.entryWaiters[i]));
		}
		if (this.notifyWaiters.length > 0) {
			p.print("  "); //$NON-NLS-1$
			p.println(NLSMessages.dumpMonitorsWaitNotify);
		}
		for (int i = 0; i < this.notifyWaiters.length; i++) {
			p.print("    "); //$NON-NLS-1$
			p.println(ThreadInfo.nameOf(this.notifyWaiters[i]));
		}
	}

	public abstract String toString();

	/**
	 * MonitorsDump writes this byte before each record and reads it back to choose the subclass to
	 * construct: ObjectMonitor returns 1 and RawMonitor returns 2.
	 */
	abstract byte typeCode();

	/**
	 * Reads a count and then that many thread ids; a negative count makes the array allocation
	 * throw.
	 */
	private static ThreadInfo[] readReferences(final DataChannel reader, ProfileSession data, String label) {
		int count = reader.readInt();
		ThreadInfo[] refs = new ThreadInfo[count];
		for (int j = 0; j < count; j++) {
			refs[j] = readReference(reader, data, label);
		}
		return refs;
	}

	private static ThreadInfo[] readReferenceArray(DataInputStream in, int d, ProfileSession data) throws IOException {
		int count = in.readInt();
		ThreadInfo[] refs = new ThreadInfo[count];
		for (int j = 0; j < count; j++) {
			refs[j] = ThreadInfo.readThreadRef(in, d, data);
		}
		return refs;
	}

	/**
	 * Writes the array length and then each reference, which is the layout readReferenceArray
	 * expects.
	 */
	private static void writeReferences(DataOutputStream out, ThreadInfo[] refs) throws IOException {
		int total = refs.length;
		out.writeInt(total);
		for (int i = 0; i < total; i++) {
			ThreadInfo ref = refs[i];
			ThreadInfo.writeThreadRef(out, ref);
		}
	}

	/**
	 * Resolves the id read from the channel through the session's lookup; the label does not
	 * affect the result.
	 */
	private static ThreadInfo readReference(final DataChannel reader, ProfileSession data, String label) {
		return data.findItem(reader.readId(), false);
	}

}
