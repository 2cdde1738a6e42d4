/*
 * Runnable that hands a target and its marker to ProcessTreeViewer.showHeader. run casts the
 * marker to AgentHeader, so callers may only pass AgentHeader markers.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.ui.ProfilerTarget;

class LaunchShowTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ProfilerTarget target;
	private final Marker marker;

	LaunchShowTask(ProcessTreeViewer viewer, ProfilerTarget target, Marker marker) {
		super();
		this.viewer= viewer;
		this.target= target;
		this.marker= marker;
	}

	public void run() {
		ProcessTreeViewer.showHeader(viewer, target, (AgentHeader)marker);
	}
}
