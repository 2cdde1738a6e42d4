/*
 * Button that starts marking on the memory session of its views and then recomputes its enabled
 * state. getOrCreate reuses the action registered under "markStart" plus the view id, or creates
 * one, and attaches the target view either way.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractSessionView;

public final class MarkStartAction extends HeapDumpAction {

    private MarkStartAction(String viewId) {
        super("markStart", viewId);
        setToolTipText(NLSMessages.markViewStartAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_start.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_start.gif"));
    }
    
    public static HeapDumpAction getOrCreate(String viewId, AbstractSessionView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry
                .get("markStart" + viewId);
        if (action == null) {
            action = new MarkStartAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        // Without a session only the start call is skipped; updateState always runs.
        MemorySession model = getSession();
        if (model != null) {
            model.start();
        }
        updateState();
    }
}
