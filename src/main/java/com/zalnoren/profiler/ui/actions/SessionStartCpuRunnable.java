package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ui.ProfilerTarget;

class SessionStartCpuRunnable implements Runnable {
	
	final SessionStartCpuAction action;

	SessionStartCpuRunnable(final SessionStartCpuAction action) {
		this.action = action;
	}
	
	public void run() {
		// Passes null because onTargetChanged re-reads the selection itself.
		action.onTargetChanged((ProfilerTarget) null);
	}
}
