/*
 * Extends the session counters with a real-time tick total and a kind byte read from the data
 * channel. A value of -1 in realTimeTicks means no real time has been recorded. On the channel,
 * the kind byte follows each start tick, and each stop tick is followed by a real-time delta that
 * is added to the total.
 */
package com.zalnoren.profiler.model.session.cpu;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.SessionBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class RealTimeSession extends SessionBase {

	//result data
	public int realTimeTicks;
	public int sysTicks;
	public int sysOwnTicks;
	public int childTicks;
	public int callCount;

	//info
	private static final String[] TIMED_NAMES = {"realTime"}; //$NON-NLS-1$
	public byte kind;

	protected RealTimeSession(ProfileSession profiler) {
		super(0, profiler);
		this.realTimeTicks = -1;
	}

	protected RealTimeSession(final DataChannel channel, ProfileSession profiler, ProgressListener listener) {
		super(channel, profiler, listener);
		this.realTimeTicks = -1;
		kind = channel.readByte();
	}

	protected RealTimeSession(final DataInputStream stream, final int version, ProfileSession profiler) throws IOException {
		super(stream, version, profiler);
		// Sessions loaded from a stream keep the saved value, including -1, and leave kind at
		// zero.
		this.realTimeTicks = stream.readInt();
	}

	@Override
	public void start(DataChannel channel, ProfileSession profiler, ProgressListener listener) {
		super.start(channel, profiler, listener);
		kind = channel.readByte();
	}

	@Override
	protected void stop(DataChannel channel) {
		super.stop(channel);
		final int diff = channel.readInt();
		// The first delta replaces the -1 marker instead of adding to it; e.g. deltas 40 then 25
		// give 40, then 65.
		if (realTimeTicks == -1) {
			realTimeTicks = diff;
		} else {
			realTimeTicks += diff;
		}
	}

	@Override
	public void writeTo(final DataOutputStream stream, final PrintOptions options, final IProgressMonitor monitor) throws IOException {
		// Writes elapsed() in the end-tick slot, so a session that is still running saves its
		// wall-clock duration.
		super.write(stream, options, monitor, elapsed());
		stream.writeInt(realTimeTicks);
	}

	protected final void printRealTime(final PrintStream stream, final String tag) {
		final String[] values = new String[TIMED_NAMES.length];
		values[0] = realTimeTicks == -1 ? null : Integer.toString(realTimeTicks);
		super.printFields(stream, tag, TIMED_NAMES, values);
	}

	public final boolean hasRealTime() {
		return realTimeTicks != -1 ;
	}
}
