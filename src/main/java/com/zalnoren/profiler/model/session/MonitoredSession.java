/*
 * Adds a started/stopped flag pair to a session, changing them only while holding the profile
 * session's lock so concurrent callers see one transition. start runs the subclass's onStart hook
 * only on the first call after construction or after a pause; markStarted sets the same flag
 * without running the hook.
 */
package com.zalnoren.profiler.model.session;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.ProfileSession;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class MonitoredSession extends SessionBase {
	public boolean started2 = false;
	public boolean stopped = false;

	protected MonitoredSession(int startTicks, ProfileSession profiler) {
		super(startTicks, profiler);
	}

	protected MonitoredSession(final DataChannel channel, ProfileSession profiler, ProgressListener listener) {
		super(channel, profiler, listener);
	}

	protected MonitoredSession(final DataInputStream stream, final int version, ProfileSession profiler) throws IOException {
		super(stream, version, profiler);
	}

	public final void start() {
		synchronized (profiler.getLock()) {
			if (started2) {
				return;
			}
			started2 = true;

			onStart();
		}
	}

	public abstract void onStart();

	public final void markStarted() {
		synchronized (profiler.getLock()) {
			if (started2) {
				return;
			}
			started2 = true;
		}
	}

	/** Notifies that the session monitor has been paused. */
	public final void pause() {
		synchronized (profiler.getLock()) {
			if (!started2) {
				return;
			}
			// Clearing started2 lets a later start call run onStart again, while stopped stays
			// true once set.
			started2 = false;
			stopped = true;
		}
	}

	public abstract boolean isComplete();
}
