/*
 * Keeps the time series of VmPoint samples for one VM session, along with running totals and
 * per-column peaks, and writes it as binary, markup or separated text. Points arrive through
 * addPoint, which VmPoint's register calls, and recordPoint turns their cumulative counters into
 * per-sample deltas while keeping the latest cumulative readings as totals. A live session is
 * built from a DataChannel and starts a Sampler; start resumes it and pads the gap with unknown
 * points, while accumulate and restore stop it and shut the Sampler down. A stored session is
 * rebuilt by the stream constructor, which reads the layout that writeTo produces.
 */
package com.zalnoren.profiler.vm;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.model.session.SessionBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public final class VmSession extends SessionBase {
	/**
	 * Attribute names for the totals, matched by index with the values array built in printTo.
	 */
	private static final String STAT_NAMES[] = {"totalMovedBytes", //$NON-NLS-1$
												 "totalFreedBytes", //$NON-NLS-1$
												 "totalMovedInsts", //$NON-NLS-1$
												 "totalFreedInsts", //$NON-NLS-1$
												 "totalUnloadedClasses", //$NON-NLS-1$
												 "totalCPUTime", //$NON-NLS-1$
												 "totalGCTime"}; //$NON-NLS-1$
	/**
	 * Offset added to each point's index when printDetails labels rows, so row idx is shown as
	 * intervalSeconds + idx.
	 */
	public final int intervalSeconds;
	/**
	 * Upper bound per column, starting at 10 and raised only through roundUp in recordPoint.
	 */
	public final long[] peakValues = new long[VmPoint.COLUMNS];
	public int pointCount = 0;
	/**
	 * Growable buffer in which only the first pointCount entries are valid; recordPoint extends it
	 * by 600 at a time.
	 */
	public VmPoint[] points = new VmPoint[600];
	/**
	 * Totals hold the latest cumulative reading rather than a sum: accumulateDelta leaves -1 after
	 * an unknown point, while the CPU and GC totals change only on non-negative readings.
	 */
	public int totalUnloadedClasses = 0;
	public int totalCpuTime = 0;
	public int totalGcTime = 0;
	public long totalMovedBytes;
	public long totalFreedBytes;
	public long totalMovedInsts;
	public long totalFreedInsts;
	private Sampler sampler = null;

	public VmSession(DataChannel in, ProfileSession data, ProgressListener observer) {
		super(in, data, observer);
		// Peaks start at 10, the same default readLimits gives columns that an older file lacks.
		for (int idx = 0; idx < VmPoint.COLUMNS; ++idx)
			this.peakValues[idx] = 10L;
		this.intervalSeconds = this.startTicks/1000;
		// Without an existing sink the series opens with ZERO; otherwise the totals start from the
		// current snapshot, so the first sample yields deltas instead of full cumulative values.
		if(data.getSink() == null)
			recordPoint(VmPoint.ZERO);// no earlier VM session: start from a zero point
		else {
			VmSnapshot snapshot = data.getStats();
			this.totalUnloadedClasses = snapshot.unloadedClasses;
			this.totalCpuTime = snapshot.cpuTime;
			this.totalGcTime = snapshot.gcActivity;
			this.totalMovedBytes = snapshot.movedBytes;
			this.totalFreedBytes = snapshot.freedBytes;
			this.totalMovedInsts = snapshot.movedInsts;
			this.totalFreedInsts = snapshot.freedInsts;
		}
		data.setConfig(this);
		// start sampling
		if(sampler == null) {
			this.sampler = new Sampler(this, data, observer);
			sampler.start();
		}
	}

	/**
	 * Field order mirrors writeTo: base header, peak limits, point count and points, then totals;
	 * versions below 327937 lack the unloaded-class and CPU totals, which stay 0.
	 */
	public VmSession(DataInputStream in, int version, ProfileSession data, IProgressMonitor monitor) throws IOException {
		super(in, version, data);
		data.setConfig(this);
		VmPoint.readLimits(in, version, peakValues);
		this.intervalSeconds = this.startTicks/1000;
		this.pointCount = in.readInt();
		this.points = readPoints(in, version, data, monitor, this.pointCount);
		if(version >= 327937) {
			this.totalUnloadedClasses = in.readInt();
			this.totalCpuTime = in.readInt();
		}
		this.totalGcTime = in.readInt();
		this.totalMovedBytes = in.readLong();
		this.totalFreedBytes = in.readLong();
		this.totalMovedInsts = in.readLong();
		this.totalFreedInsts = in.readLong();
	}
	
	@Override 
	public void start(DataChannel in, ProfileSession data, ProgressListener observer) {
		super.start(in, data, observer);
		// Add empty points between the old and the new one
		AgentHeader header = data.getRoot();
		// Milliseconds elapsed since the agent header's start time.
		int stopTicks = (int) (System.currentTimeMillis() - header.startTime);
		// Counts the whole seconds elapsed past the slot after the last point, truncating toward
		// zero; for example intervalSeconds 5, 10 points and 20500 ms give (16000 - 20500)/-1000 =
		// 4 filler points, and a negative result adds none.
		stopTicks = ((this.intervalSeconds + this.pointCount + 1)*1000 - stopTicks)/-1000;
		for(int idx = 0; idx < stopTicks; ++idx)
			recordPoint(VmPoint.UNKNOWN);
		// Only the CPU, GC and unloaded totals are resynced to the current snapshot; the moved and
		// freed totals keep their last values.
		VmSnapshot snapshot = data.getStats();
		this.totalUnloadedClasses = snapshot.unloadedClasses;
		this.totalCpuTime = snapshot.cpuTime;
		this.totalGcTime = snapshot.gcActivity;
		if (this.sampler == null) {
			this.sampler = new Sampler(this, data, observer);
			this.sampler.start();
		}
	}
	
	/**
	 * Stops the session held as the sink and shuts its sampler down; getSink must return a session
	 * here, since the result is dereferenced.
	 */
	public static VmSession restore(DataChannel in, ProfileSession data) {
		VmSession session = data.getSink();
		session.stop(in);
		if(session.sampler != null) {
			Sampler.shutdown(session.sampler);
			session.sampler = null;
		}
		return session;
	}

	@Override
	public void accumulate(int ticks) {
		stopAt(ticks);
		if (this.sampler != null) {
			Sampler.shutdown(this.sampler);
			this.sampler = null;
		}
	}

	@Override
	public void writeTo(DataOutputStream out, PrintOptions previous, IProgressMonitor monitor) throws IOException {
		super.write(out, previous, monitor, elapsed());
		for (int idx = 0; idx < VmPoint.COLUMNS; idx++)
			out.writeLong(this.peakValues[idx]);
		writePoints(out, monitor, this.pointCount, this.points);
		out.writeInt(this.totalUnloadedClasses);
		out.writeInt(this.totalCpuTime);
		out.writeInt(this.totalGcTime);
		out.writeLong(this.totalMovedBytes);
		out.writeLong(this.totalFreedBytes);
		out.writeLong(this.totalMovedInsts);
		out.writeLong(this.totalFreedInsts);
	}

	@Override
	public void printTo(PrintStream out, PrintOptions previous, IProgressMonitor monitor) {
		String values[] = new String[STAT_NAMES.length];
		values[0] = formatLong(this.totalMovedBytes);
		values[1] = formatLong(this.totalFreedBytes);
		values[2] = formatLong(this.totalMovedInsts);
		values[3] = formatLong(this.totalFreedInsts);
		values[4] = formatInt(this.totalUnloadedClasses);
		values[5] = formatInt(this.totalCpuTime);
		values[6] = formatInt(this.totalGcTime);
		super.printFields(out, "vm", STAT_NAMES, values); //$NON-NLS-1$
		// Progress is reported every pointCount/2 points, e.g. 10 points report at 5 and 10; with
		// zero or one point the step is 0 and 2 units are reported after the loop.
		int progressStep = this.pointCount/2;
		for(int idx = 0; idx < this.pointCount; ++idx) {
			ProfilerDataSerializer.checkCancelled(monitor);
			this.points[idx].printTo(out, previous);
			if(progressStep != 0 && (idx + 1)%progressStep == 0)
				monitor.worked(1);
		}
		if(progressStep == 0)
			monitor.worked(2);
		XmlWriter.writeEndTag(out, 1, "vm"); //$NON-NLS-1$
	}

	private static String formatInt(int x) {
		return x == -1? NLSMessages.schemaUnknown : Integer.toString(x);
	}

	private static String formatLong(long x) {
		return x == -1? NLSMessages.schemaUnknown : Long.toString(x);
	}

	@Override
	public void printDetails(PrintStream out, PrintOptions previous, IProgressMonitor monitor) {
		out.print(NLSMessages.sessionVmHeader);
		super.printHeader(out, previous);
		out.println();
		Object args[] = {previous.separator};
		out.println(NLS.bind(NLSMessages.sessionVmColumns, args));
		int progressStep = this.pointCount/2;
		for(int idx = 0; idx < this.pointCount; ++idx) {
			ProfilerDataSerializer.checkCancelled(monitor);
			out.print(this.intervalSeconds + idx);
			out.print(previous.separator);
			this.points[idx].printDetailsTo(out, previous);
			if(progressStep != 0 && (idx + 1)%progressStep == 0)
				monitor.worked(1);
		}
		if(progressStep == 0)
			monitor.worked(2);
		out.println(NLSMessages.sessionVmFooter);
	}

	void addPoint(VmPoint point) {
		recordPoint(point);
	}
	
	/**
	 * Appending marks the session started; the point's cumulative fields are then rewritten in
	 * place into deltas, so the stored object no longer holds raw readings.
	 */
	private void recordPoint(VmPoint point) {
		this.started = true;
		// Add new point
		if(this.pointCount == this.points.length) {
			// Grows by 600 slots when full, e.g. from 600 to 1200, copying the existing points.
			VmPoint dup[] = new VmPoint[this.points.length + 600];
			System.arraycopy(this.points, 0, dup, 0, this.points.length);
			this.points = dup;
		}
		this.points[this.pointCount++] = point;
		// Updates totals
		this.totalUnloadedClasses = (int) accumulateDelta(point, VmPoint.UNLOADED_CLASSES, this.totalUnloadedClasses);
		// CPU and GC readings become the change since the previous reading, divided by 10 and
		// capped at 99; for example a total of 1200 and a reading of 1750 store 55 and set the
		// total to 1750. A -1 reading is left as it is.
		int cpuTimeDelta = (int) point.getValue(VmPoint.CPU_TIME);
		if (cpuTimeDelta >= 0) {
			cpuTimeDelta -= this.totalCpuTime;
			this.totalCpuTime += cpuTimeDelta;
			cpuTimeDelta = cpuTimeDelta/10;
			if (cpuTimeDelta > 99)
				cpuTimeDelta = 99;
			point.setValue(VmPoint.CPU_TIME, cpuTimeDelta);
		}
		int gcTimeDelta = (int) point.getValue(VmPoint.GC_TIME);
		if (gcTimeDelta >= 0) {
			gcTimeDelta -= this.totalGcTime;
			this.totalGcTime += gcTimeDelta;
			gcTimeDelta = gcTimeDelta/10;
			if (gcTimeDelta > 99)
				gcTimeDelta = 99;
			point.setValue(VmPoint.GC_TIME, gcTimeDelta);
		}
		this.totalMovedBytes = accumulateDelta(point, VmPoint.MOVED_BYTES, this.totalMovedBytes);
		this.totalFreedBytes = accumulateDelta(point, VmPoint.FREED_BYTES, this.totalFreedBytes);
		this.totalMovedInsts = accumulateDelta(point, VmPoint.MOVED_INSTS, this.totalMovedInsts);
		this.totalFreedInsts = accumulateDelta(point, VmPoint.FREED_INSTS, this.totalFreedInsts);
		/* Update peak values */
		for(int idx = 0; idx < VmPoint.COLUMNS; ++idx) {
			long value = point.getValue(idx);
			if(value > this.peakValues[idx])
				this.peakValues[idx] = roundUp(value, 10);
		}
	}

	/**
	 * Replaces the column with its increase over total, clamped at 0 and forced to 0 when total is
	 * -1, and returns the raw reading as the new total; e.g. total 1000 and reading 1300 store 300
	 * and return 1300. A -1 reading is kept and returned, so the next known reading gets a delta
	 * of 0.
	 */
	private static long accumulateDelta(VmPoint point, int which, long total) {
		long value = point.getValue(which);
		if(value != -1) {
			long delta = total == -1? 0L : value - total;
			if(delta < 0L)
				delta = 0L;
			point.setValue(which, delta);
		}
		return value;
	}

	/**
	 * Reads exactly pointCount points, so the returned array has no spare slots until recordPoint
	 * grows it.
	 */
	private static VmPoint[] readPoints(DataInputStream in, int version, ProfileSession data, IProgressMonitor monitor, int pointCount) throws IOException {
		VmPoint points[] = new VmPoint[pointCount];
		int progressStep = pointCount/2;
		for(int idx = 0; idx < pointCount; ++idx) {
			ProfilerDataSerializer.checkCancelled(monitor);
			points[idx] = new VmPoint(in, version, data);
			if(progressStep != 0 && (idx + 1)%progressStep == 0)
				monitor.worked(1);
		}
		if(progressStep == 0)
			monitor.worked(2);
		return points;
	}

	/**
	 * Writes the count, then only the first pointCount entries of the buffer.
	 */
	private static void writePoints(DataOutputStream out, IProgressMonitor monitor, int pointCount, VmPoint[] points) throws IOException {
		out.writeInt(pointCount);
		int progressStep = pointCount/2;
		for(int idx = 0; idx < pointCount; ++idx) {
			ProfilerDataSerializer.checkCancelled(monitor);
			points[idx].write(out);
			if(progressStep != 0 && (idx + 1)%progressStep == 0)
				monitor.worked(1);
		}
		if(progressStep == 0)
			monitor.worked(2);
	}

	/**
	 * Rounds up to one more than the leading digit times a power of base: values below base give
	 * base, 347 gives 4*100 = 400, and an exact 1000 gives 2000.
	 */
	private static long roundUp(long x, int base) {
		if(x < base)
			return base;
		int power = 0;
		while(x >= base) {
			x /= base;
			++power;
		}
		long rounded = x + 1L;
		while(power-- > 0)
			rounded *= base;
		return rounded;
	}
}
