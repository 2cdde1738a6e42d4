/*
 * Button that restarts marking. It calls onStart on the session if there is one, asks every
 * attached view to request a start, and finally recomputes its enabled state. Its views are
 * AbstractProfilerView instances, and getOrCreate attaches the target to the registered action or
 * to a newly made one.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractProfilerView;

public final class MarkResetAction extends HeapDumpAction {

    private MarkResetAction(String viewId) {
        super("markReset", viewId);
        setToolTipText(NLSMessages.markViewResetAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_reset.gif"));
        setDisabledImageDescriptor(UIImage
                .getImageDescriptor("icons/dtool16/mark_reset.gif"));
    }

    public static HeapDumpAction getOrCreate(String viewId, AbstractProfilerView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry.get("markReset"
                + viewId);
        if (action == null) {
            action = new MarkResetAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        MemorySession model = getSession();
        if (model != null) {
            model.onStart();
        }
        
        // Views are told to start even when there is no session; the lock keeps the list stable
        // during the loop.
        synchronized (views) {
            for (int i = 0; i < views.size(); i++) {
                AbstractProfilerView target = (AbstractProfilerView) views.get(i);
                target.requestStart();
            }
        }
        updateState();
    }
}
