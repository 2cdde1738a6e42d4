/*
 * Button that requests a monitors dump. For each attached monitors view that has a current export
 * source, it sets that source's mode byte and disables itself. getOrCreate reuses the registered
 * action or makes a new one and attaches the target view. Any exception in the loop ends it and is
 * logged unless it signals a closed connection.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;

import java.io.IOException;

public final class RefreshMonitorsAction extends HeapDumpAction {

    RefreshMonitorsAction(String viewId) {
        super("refreshMonitors", viewId);
        setToolTipText(NLSMessages.bundlesViewRefreshAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/refresh.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/refresh.gif"));
    }
    
    public static HeapDumpAction getOrCreate(String viewId, MonitorsDumpView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry
                .get("refreshMonitors" + viewId);
        if (action == null) {
            action = new RefreshMonitorsAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        try {
            synchronized (views) {
                for (int i = 0; i < views.size(); i++) {
                    MonitorsDumpView view = (MonitorsDumpView) views.get(i);
                    // A view with no current source is skipped; if none has one, the action stays
                    // enabled and nothing is sent.
                    ExportTarget exportTarget = view.getCurrentSource();
                    if (exportTarget != null) {
                        // dump monitors command
                        exportTarget.setMode((byte) 62);
                        setEnabled(false);
                    }
                }
            }
        } catch (Exception ioe) {
            // Closed-connection errors are ignored; all other errors are reported through
            // ProfilerUtils.error.
            if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
                ProfilerUtils.error("RefreshMonitorsAction.run",
                        "Send command dump monitors failed", ioe);
            }
        }
    }
}
