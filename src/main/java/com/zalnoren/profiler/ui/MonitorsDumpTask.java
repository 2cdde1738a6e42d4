/*
 * Looks up the monitors dump view for a target. It then clears the owner's monitors-dumping flag
 * and writes the DUMP_MONITORS counters from the owner's start times.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;

class MonitorsDumpTask implements Runnable {
    final ProfilerTarget owner;
    private final ProfilerTarget target;

    MonitorsDumpTask(ProfilerTarget owner, ProfilerTarget target) {
        this.owner = owner;
        this.target = target;
    }

    public void run() {
        // The returned view is discarded.
        ProfilerTarget.findViewFor(MonitorsDumpView.className, target);
        ProfilerTarget.setMonitorsDumpingOf(owner, false);
        ProfilerUtils.writeCounters("DUMP_MONITORS", ProfilerTarget.getStartTimesOf(owner)); //NON-NLS-1
    }
}
