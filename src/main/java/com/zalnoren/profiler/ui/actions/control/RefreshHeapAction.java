/*
 * Button that requests a heap dump. For each attached heap view that has a current export source,
 * it sets that source's mode byte and disables itself. getOrCreate reuses the registered action or
 * makes a new one and attaches the target view. Any exception in the loop ends it and is logged
 * unless it signals a closed connection.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import java.io.IOException;

public final class RefreshHeapAction extends HeapDumpAction {

    RefreshHeapAction(String viewId) {
        super("refreshHeap", viewId);
        setToolTipText(NLSMessages.bundlesViewRefreshAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/refresh.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/refresh.gif"));
    }
    
    public static HeapDumpAction getOrCreate(String viewId, HeapDumpView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry
                .get("refreshHeap" + viewId);
        if (action == null) {
            action = new RefreshHeapAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        try {
            synchronized (views) {
                for (int i = 0; i < views.size(); i++) {
                    HeapDumpView view = (HeapDumpView) views.get(i);
                    // Views without a current source are skipped; if no view has one, the action
                    // stays enabled and nothing is sent.
                    ExportTarget exportTarget = view.getCurrentSource();
                    if (exportTarget != null) {
                        // dump heap command
                        exportTarget.setMode((byte) 60);
                        setEnabled(false);
                    }
                }
            }
        } catch (Exception ioe) {
            // Closed-connection errors are dropped silently; all other errors go to
            // ProfilerUtils.error.
            if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
                ProfilerUtils.error("RefreshHeapAction.run",
                        "Send command dump heap failed", ioe);
            }
        }
    }

}
