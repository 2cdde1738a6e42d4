/*
 * Button that pauses the memory session of its views and then recomputes its enabled state.
 * getOrCreate reuses the action registered under "markEnd" plus the view id, or creates a new one,
 * and attaches the target view in both cases.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractSessionView;

public final class MarkEndAction extends HeapDumpAction {

    private MarkEndAction(String viewId) {
        super("markEnd", viewId);
        setToolTipText(NLSMessages.markViewEndAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_end.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_end.gif"));
    }

    public static HeapDumpAction getOrCreate(String viewId, AbstractSessionView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry.get("markEnd" + viewId);
        if (action == null) {
            action = new MarkEndAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        // A missing session only skips pause; updateState runs either way.
        MemorySession model = getSession();
        if (model != null) {
            model.pause();
        }
        updateState();
    }
}
