/*
 * Tracks a profiling session's tick counters (start, end and accumulated running ticks) and gives
 * subclasses shared helpers: binary and XML output of those counters, a localized header, sorted
 * detail printing with progress reporting, and method filter matching. A session is built from a
 * start tick, a live data channel or a saved stream, and it counts as running while endTicks is
 * zero. startAt and stopAt move it between running and stopped, and stopAt adds the length of each
 * run to totalTicks. When dates are printed, tick values are used as millisecond offsets from
 * startTime.
 */
package com.zalnoren.profiler.model.session;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.memory.hash.HashBase;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.Exportable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class SessionBase implements Marker, Exportable {
	private static final String[] TICK_LABELS = {"startTicks", "endTicks", "totalTicks"}; //$NON-NLS-1$ //$NON-NLS-2$
	public final ProfileSession profiler;
	public final long startTime;
	public final int startTicks;
	public int lastTicks;
	public int endTicks, totalTicks;
	protected boolean started;

	protected SessionBase(int startTicks, ProfileSession profiler) {
		this.profiler = profiler;
		this.startTicks = startTicks;
		this.lastTicks = this.startTicks;
		// The store's own snapshot is built before any header has come.
		this.startTime = profiler.getRoot() == null ? 0 : profiler.getRoot().startTime;
	}

	/**
	 * Reads only the start tick from the channel; the profile session's root must already exist,
	 * since its startTime is read here.
	 */
	protected SessionBase(final DataChannel channel, ProfileSession profiler, ProgressListener listener) {
		super();
		this.profiler = profiler;
		this.startTicks = channel.readInt();
		this.lastTicks = this.startTicks;
		this.startTime = profiler.getRoot().startTime;
	}

	/**
	 * Reads the three ints in the order write emits them; the second slot holds whatever elapsed
	 * value the writer passed, and it is loaded here as endTicks.
	 */
	protected SessionBase(final DataInputStream stream, final int version, ProfileSession profiler) throws IOException {
		super();
		this.profiler = profiler;
		this.startTicks = stream.readInt();
		this.endTicks = stream.readInt();
		this.totalTicks = stream.readInt();
		this.startTime = profiler.getRoot().startTime;
	}

	public void start(DataChannel channel, ProfileSession profiler, ProgressListener listener) {
		startAt(channel.readInt());
	}

	/**
	 * Resetting endTicks to zero makes isRunning true again, and lastTicks marks where the next
	 * accumulated interval begins.
	 */
	protected final void startAt(int ticks) {
		this.lastTicks = ticks;
		this.endTicks = 0;
	}

	protected void stop(DataChannel channel) {
		stopAt(channel.readInt());
	}

	/**
	 * Does nothing unless running; e.g. with lastTicks 100 and ticks 250, it sets endTicks to 250
	 * and adds 150 to totalTicks.
	 */
	protected final void stopAt(final int ticks) {
		if (isRunning()) {
			started = true;
			endTicks = ticks;
			totalTicks += endTicks - lastTicks;
		}
	}

	public final void write(final DataOutputStream stream, final PrintOptions options, final IProgressMonitor monitor, final int elapsedTicks) throws IOException {
		stream.writeInt(startTicks);
		stream.writeInt(elapsedTicks);
		stream.writeInt(totalTicks);
	}

	protected final void printFields(PrintStream stream, String tag, final String[] fields, final String[] values) {
		final String[] allTicks = new String[TICK_LABELS.length];
		allTicks[0] = Integer.toString(this.startTicks);
		allTicks[1] = Integer.toString(this.endTicks);
		allTicks[2] = Integer.toString(this.totalTicks);
		final String[] allValues = XmlWriter.concat(allTicks, values);
		XmlWriter.writeElementStart(stream, 1, tag, XmlWriter.concat(TICK_LABELS, fields), allValues);
	}

	public final void printHeader(PrintStream stream, PrintOptions options) {
		final Object[] args = {
				new Date(startTime + startTicks),
				ProfilerUtils.numberFormat.format(startTicks),
				new Date(startTime + endTicks),
				ProfilerUtils.numberFormat.format(elapsed()),
		};
		stream.print(NLS.bind(NLSMessages.sessionBaseHeader, args));
	}

	protected final int elapsed() {
		// While running, this falls back to wall-clock milliseconds since startTime, narrowed to
		// int; a session built before the header came takes the header's start time.
		final long start = startTime == 0 && profiler.getRoot() != null ? profiler.getRoot().startTime : startTime;
		// Once stopped, this returns endTicks itself rather than endTicks minus startTicks.
		return endTicks == 0 ? (int) (System.currentTimeMillis() - start) : endTicks;
	}

	public abstract void accumulate(int ticks);

	protected static final void printSorted(final PrintStream stream, final PrintOptions options, HashBase table,
			Comparator comparator, int progressCount, IProgressMonitor monitor) {
		// An empty table prints nothing and reports no progress.
		if (table.size() == 0) {
			return;
		}

		DetailedPrintable[] data = new DetailedPrintable[table.size()];
		Enumeration iterator = table.elements();
		for (int i = 0; i < data.length; i++) {
			data[i] = (DetailedPrintable) iterator.nextElement();
		}
		Arrays.sort(data, comparator);

		// Progress is reported as one unit per progressStep printed rows, or all progressCount
		// units at once when the table has fewer rows than progressCount; e.g. 50 rows with
		// progressCount 100 gives step 0 and a single worked(100).
		final int progressStep = table.size() / progressCount;

		for (int i = 0; i < data.length; i++) {
			// Checked before each row, so cancellation stops output between rows.
			ProfilerDataSerializer.checkCancelled(monitor);
			data[i].printDetailsTo(stream, options);
			if (progressStep != 0 && (i + 1) % progressStep == 0) {
				monitor.worked(1);
			}
		}

		if (progressStep == 0) {
			monitor.worked(progressCount);
		}
	}

	public final boolean isRunning() {
		return this.endTicks == 0 ? true : false;
	}

	protected static boolean matches(final MethodRef[] filters, FrameInfo[] frames) {
		if (filters == null) {//filter not defined
			return false;
		}
		for (int i = 0; i < frames.length; i++) {
			if (matchesOne(filters, frames[i].method)) {
				return true;
			}
		}
		return false;
	}

	protected static final boolean matches(final MethodRef[] filters, MethodRef method) {
		if (filters == null) {//filter not defined
			return false;
		}
		return matchesOne(filters, method);
	}

	/**
	 * A method with neither owner nor name matches any filter list. Otherwise each filter is tried
	 * with two flags: whether its class full name ends with '.', and whether it has no method
	 * name.
	 */
	private static boolean matchesOne(final MethodRef[] filters, MethodRef method) {
		if (method.owner == null && method.name == null) { //not filtered
			return true;
		}
		for (int i = 0; i < filters.length; i++) {
			final MethodRef filter = filters[i];
			final String filterOwner = filter.getClassFullName();
			if (method.matches(filter, filterOwner.charAt(filterOwner.length() - 1) == '.',
					filter.name == null)) {
				return true;
			}
		}
		return false;
	}
}
