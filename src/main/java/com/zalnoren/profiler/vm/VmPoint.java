/*
 * Holds one sample of VM counters and moves it between a live ProfileSession, a binary stream and
 * two text outputs. A point built from a session copies one VmSnapshot and then hands itself,
 * under the session lock, to the VmSession sink, whose recordPoint rewrites several cumulative
 * counters in the point into per-sample deltas through setValue. getValue and setValue address
 * fields by the column indices below, so the index constants, SINCE_VERSIONS, readLimits and the
 * sink's peak array must keep the same order. The stream constructor and write must agree field
 * for field, with the stream constructor skipping the columns absent before version 327937.
 */
package com.zalnoren.profiler.vm;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/*
 * A single VM sample: memory, instance, thread, class loading, GC and CPU
 * counters. The W_BYTES and W_INSTS values are not stored; they are derived
 * from the live and array counters.
*/
public final class VmPoint implements Marker, DetailedPrintable {
	/**
	 * Column indices used by getValue, setValue and readLimits; W_BYTES and W_INSTS have no
	 * backing field, so setValue rejects them.
	 */
	static final int LIVE_BYTES = 0;
	static final int MOVED_BYTES = 1;
	static final int FREED_BYTES = 2;
	static final int LIVE_INSTS = 3;
	static final int MOVED_INSTS = 4;
	static final int FREED_INSTS = 5;
	static final int ARRAY_BYTES = 6;
	static final int W_BYTES = 7;
	static final int ARRAY_INSTS = 8;
	static final int W_INSTS = 9;
	static final int THREADS = 10;
	static final int LOADERS = 11;
	static final int LOADED_CLASSES = 12;
	static final int UNLOADED_CLASSES = 13;
	static final int GC_TIME = 14;
	static final int CPU_TIME = 15;
	/**
	 * Number of indexed columns, which sizes the session's peak array and bounds readLimits; it
	 * counts the two derived columns, so it is two more than the fourteen stored fields.
	 */
	static final int COLUMNS = 16;
	/**
	 * Fourteen names, one per stored field and none for the derived columns, so a position here is
	 * not a column index: arrayInsts sits at position 7 but is column 8.
	 */
	private static final String FIELD_NAMES[] = {"liveBytes", "movedBytes", //$NON-NLS-1$ //$NON-NLS-2$
									  "freedBytes", "liveInsts", //$NON-NLS-1$ //$NON-NLS-2$
									  "movedInsts", "freedInsts", //$NON-NLS-1$ //$NON-NLS-2$
									  "arrayBytes", "arrayInsts", //$NON-NLS-1$ //$NON-NLS-2$
									  "totalThreads", "classLoaders", //$NON-NLS-1$ //$NON-NLS-2$
									  "loadedClasses", "unloadedClasses", //$NON-NLS-1$ //$NON-NLS-2$
									  "GCActivity", "CPUTime"}; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Shared point with every field -1, the marker that formatInt and formatLong print as unknown
	 * text and that VmSession's delta code leaves unchanged.
	 */
	static final VmPoint UNKNOWN = new VmPoint(-1, -1L, -1L, -1, -1L, -1L, -1, -1, -1, -1, -1, -1, -1, -1);
	/**
	 * Shared all-zero point that opens the series of a VmSession created without an existing sink.
	 */
	static final VmPoint ZERO = new VmPoint(0, 0L, 0L, 0, 0L, 0L, 0, 0, 0, 0, 0, 0, 0, 0);
	// file format version from which each column is stored
	private static final int SINCE_VERSIONS[] = {
		327681, 327681, 327681, 327681,
		327681, 327681, 327937, 327937,
		327937, 327937, 327681, 327937,
		327681, 327937, 327681, 327937};
	/**
	 * Fields mirror the columns: moved and freed counts are long and the rest are int, which is
	 * why setValue casts only for the int columns.
	 */
	private int liveBytes;
	private long movedBytes;
	private long freedBytes;
	private int liveInsts;
	private long movedInsts;
	private long freedInsts;
	private int arrayBytes;
	private int arrayInsts;
	private int totalThreads;
	private int classLoaders;
	private int loadedClasses;
	private int unloadedClasses;
	private int gcActivity;
	private int cpuTime;
	
	/**
	 * Creates a point from the current VM snapshot of the given data and
	 * registers it.
	 */
	VmPoint(ProfileSession data) {
		// data.getStats() is evaluated once and passed on, so all fourteen fields come from the
		// same snapshot object.
		this(data, data.getStats());
	}

	private VmPoint(ProfileSession data, VmSnapshot snapshot) {
		this(snapshot.liveBytes, snapshot.movedBytes, snapshot.freedBytes, snapshot.liveInsts, snapshot.movedInsts,
			 snapshot.freedInsts, snapshot.arrayBytes, snapshot.arrayInsts, snapshot.totalThreads, snapshot.classLoaders,
			 snapshot.loadedClasses, snapshot.unloadedClasses, snapshot.gcActivity, snapshot.cpuTime);
		// Registration runs only after every field is set, because the sink's recordPoint reads
		// the values at once and replaces the cumulative CPU, GC, unloaded, moved and freed values
		// with deltas.
		register(data);
	}

	/**
	 * Plain assignment in stream order, used for the shared constants and by the snapshot
	 * constructor.
	 */
	private VmPoint(int liveBytes, long movedBytes, long freedBytes,
			int liveInsts, long movedInsts, long freedInsts,
			int arrayBytes, int arrayInsts, int totalThreads,
			int classLoaders, int loadedClasses, int unloadedClasses,
			int gcActivity, int cpuTime) {
		this.liveBytes = liveBytes;
		this.movedBytes = movedBytes;
		this.freedBytes = freedBytes;
		this.liveInsts = liveInsts;
		this.movedInsts = movedInsts;
		this.freedInsts = freedInsts;
		this.arrayBytes = arrayBytes;
		this.arrayInsts= arrayInsts;
		this.totalThreads = totalThreads;
		this.classLoaders = classLoaders;
		this.loadedClasses = loadedClasses;
		this.unloadedClasses = unloadedClasses;
		this.gcActivity = gcActivity;
		this.cpuTime = cpuTime;
	}

	/**
	 * Reads in exactly the order write emits; for versions below 327937 the array counts, class
	 * loaders, unloaded classes and CPU time are not in the stream and keep their default of 0.
	 */
	VmPoint(DataInputStream in, int version, ProfileSession data) throws IOException {
		this.liveBytes = in.readInt();
		this.movedBytes = in.readLong();
		this.freedBytes = in.readLong();
		this.liveInsts = in.readInt();
		this.movedInsts = in.readLong();
		this.freedInsts = in.readLong();
		if (version >= 327937) {
			this.arrayBytes = in.readInt();
			this.arrayInsts = in.readInt();
		}
		this.totalThreads = in.readInt();
		if (version >= 327937) this.classLoaders = in.readInt();
		this.loadedClasses = in.readInt();
		if (version >= 327937) this.unloadedClasses = in.readInt();
		this.gcActivity = in.readInt();
		if (version >= 327937) this.cpuTime = in.readInt();
	}

	/**
	 * Writes all fourteen fields every time, the layout the stream constructor expects for version
	 * 327937 and later.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(this.liveBytes);
		out.writeLong(this.movedBytes);
		out.writeLong(this.freedBytes);
		out.writeInt(this.liveInsts);
		out.writeLong(this.movedInsts);
		out.writeLong(this.freedInsts);
		out.writeInt(this.arrayBytes);
		out.writeInt(this.arrayInsts);
		out.writeInt(this.totalThreads);
		out.writeInt(this.classLoaders);
		out.writeInt(this.loadedClasses);
		out.writeInt(this.unloadedClasses);
		out.writeInt(this.gcActivity);
		out.writeInt(this.cpuTime);
	}

	@Override
	public void printTo(PrintStream out, PrintOptions session) {
		String values[] = new String[FIELD_NAMES.length];
		values[0] = formatInt(this.liveBytes);
		values[1] = formatLong(this.movedBytes);
		values[2] = formatLong(this.freedBytes);
		values[3] = formatInt(this.liveInsts);
		values[4] = formatLong(this.movedInsts);
		values[5] = formatLong(this.freedInsts);
		values[6] = formatInt(this.arrayBytes);
		values[7] = formatInt(this.arrayInsts);
		values[8] = formatInt(this.totalThreads);
		values[9] = formatInt(this.classLoaders);
		values[10] = formatInt(this.loadedClasses);
		values[11] = formatInt(this.unloadedClasses);
		values[12] = formatInt(this.gcActivity);
		values[13] = formatInt(this.cpuTime);
		XmlWriter.writeEmptyTag(out, 2, "point", FIELD_NAMES, values); //$NON-NLS-1$
	}

	/**
	 * -1 is the marker held by UNKNOWN points, so it prints as the unknown text instead of a
	 * number.
	 */
	private static String formatInt(int x) {
		return x == -1? NLSMessages.schemaUnknown : Integer.toString(x);
	}

	private static String formatLong(long x) {
		return x == -1? NLSMessages.schemaUnknown : Long.toString(x);
	}

	/**
	 * Prints raw values, -1 included, each followed by the separator, so every row ends with a
	 * trailing separator before the newline.
	 */
	public void printDetailsTo(PrintStream out, PrintOptions session) {
		out.print(this.liveBytes);
		out.print(session.separator);
		out.print(this.movedBytes);
		out.print(session.separator);
		out.print(this.freedBytes);
		out.print(session.separator);
		out.print(this.liveInsts);
		out.print(session.separator);
		out.print(this.movedInsts);
		out.print(session.separator);
		out.print(this.freedInsts);
		out.print(session.separator);
		out.print(this.arrayBytes);
		out.print(session.separator);
		out.print(this.arrayInsts);
		out.print(session.separator);
		out.print(this.totalThreads);
		out.print(session.separator);
		out.print(this.classLoaders);
		out.print(session.separator);
		out.print(this.loadedClasses);
		out.print(session.separator);
		out.print(this.unloadedClasses);
		out.print(session.separator);
		out.print(this.gcActivity);
		out.print(session.separator);
		out.print(this.cpuTime);
		out.print(session.separator);
		out.println();
	}
	
	/**
	 * Returns a column by index, computing W_BYTES as live minus array bytes and W_INSTS as live
	 * minus array instances; for example 5000 live and 1200 array bytes give 3800. Any other index
	 * returns 0.
	 */
	public long getValue(int which) {
		switch (which) {
		case LIVE_BYTES:
			return this.liveBytes;
		case MOVED_BYTES:
			return this.movedBytes;
		case FREED_BYTES:
			return this.freedBytes;
		case LIVE_INSTS:
			return this.liveInsts;
		case MOVED_INSTS:
			return this.movedInsts;
		case FREED_INSTS:
			return this.freedInsts;
		case ARRAY_BYTES:
			return this.arrayBytes;
		case W_BYTES:
			return this.liveBytes - this.arrayBytes;
		case ARRAY_INSTS:
			return this.arrayInsts;
		case W_INSTS:
			return this.liveInsts - this.arrayInsts;
		case THREADS:
			return this.totalThreads;
		case LOADERS:
			return this.classLoaders;
		case LOADED_CLASSES:
			return this.loadedClasses;
		case UNLOADED_CLASSES:
			return this.unloadedClasses;
		case GC_TIME:
			return this.gcActivity;
		case CPU_TIME:
			return this.cpuTime;
		default:
			return 0L;
		}
	}
	
	/**
	 * Stores a column by index, truncating the value to int for int fields; the two derived
	 * columns and any out-of-range index throw IllegalArgumentException.
	 */
	void setValue(int which, long value) {
		switch (which) {
		case LIVE_BYTES:
			this.liveBytes = (int) value;
			break;
		case MOVED_BYTES:
			this.movedBytes = value;
			break;
		case FREED_BYTES:
			this.freedBytes = value;
			break;
		case LIVE_INSTS:
			this.liveInsts = (int) value;
			break;
		case MOVED_INSTS:
			this.movedInsts = value;
			break;
		case FREED_INSTS:
			this.freedInsts = value;
			break;
		case ARRAY_BYTES:
			this.arrayBytes = (int) value;
			break;
		case ARRAY_INSTS:
			this.arrayInsts = (int) value;
			break;
		case THREADS:
			this.totalThreads = (int) value;
			break;
		case LOADERS:
			this.classLoaders = (int) value;
			break;
		case LOADED_CLASSES:
			this.loadedClasses = (int) value;
			break;
		case UNLOADED_CLASSES:
			this.unloadedClasses = (int) value;
			break;
		case GC_TIME:
			this.gcActivity = (int) value;
			break;
		case CPU_TIME:
			this.cpuTime = (int) value;
			break;
		default:
			throw new IllegalArgumentException("Illegal VM point index: " + which); //$NON-NLS-1$
		}
	}
	/**
	 * Adds the point to the session's VmSession sink while holding the session lock, so recording
	 * and total updates do not interleave with other code synchronizing on that lock.
	 */
	private void register(ProfileSession data) {
		Object lock = data.getLock();
		synchronized (lock) {
			data.getSink().addPoint(this);
		}
	}
	
	/**
	 * Fills one peak value per column: columns newer than the given version get 10, the same floor
	 * a new VmSession starts from, and the rest are read as longs in column order; values needs at
	 * least COLUMNS entries.
	 */
	static void readLimits(DataInputStream in, int version, long values[]) throws IOException {
		for(int idx = 0; idx < COLUMNS; ++idx) {
			// With version 327681, columns 6 to 9, 11, 13 and 15 take 10 and nine longs are read.
			if(SINCE_VERSIONS[idx] > version)
				values[idx] = 10L;
			else
				values[idx] = in.readLong();
		}
	}
}
