package com.zalnoren.profiler.vm;

import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.ProfileSession;

/**
 * Takes one VM point per second for a live VM session until it is shut down. Each point registers
 * itself with the VM session of the data and then goes to the listener of the connection.
 */
final class Sampler extends Thread {
	private final VmSession session;
	private final ProfileSession data;
	private final ProgressListener observer;
	/**
	 * Volatile so the flag set by shutdown on another thread is seen by the loop.
	 */
	private volatile boolean stopped;

	Sampler(VmSession session, ProfileSession data, ProgressListener observer) {
		super("VM sampler"); //$NON-NLS-1$
		this.session = session;
		this.data = data;
		this.observer = observer;
		setDaemon(true);
	}

	public void run() {
		while (!this.stopped) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (this.stopped) {
				return;
			}
			VmPoint point = new VmPoint(this.data);
			if (this.observer != null) {
				// Registration has already rewritten the point's cumulative columns as deltas, so
				// the listener sees deltas.
				this.observer.onEvent(point);
			}
		}
	}

	/**
	 * Stops the sampler; a point being taken is still completed, none follows.
	 */
	static void shutdown(Sampler sampler) {
		sampler.stopped = true;
		sampler.interrupt();
	}
}
