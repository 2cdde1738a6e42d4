package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;

/**
 * Finds or opens the monitors dump view, clears the owner's dumping flag and logs the event.
 */
class MonitorsDumpTask implements Runnable {
    final ProfileDocument owner;
    private final ProfilerTarget target;

    MonitorsDumpTask(ProfileDocument owner, ProfilerTarget target) {
        this.owner = owner;
        this.target = target;
    }

    public void run() {
        ProfileDocument.findView(MonitorsDumpView.VIEW_ID, target);
        ProfileDocument.setMonitorDumping(owner, false);
        ProfilerUtils.warn("DUMP_MONITORS", ProfileDocument.getSourceName(owner)); //NON-NLS-1
    }
}
