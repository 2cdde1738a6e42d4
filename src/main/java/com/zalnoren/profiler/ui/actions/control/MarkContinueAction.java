/*
 * Button that resumes marking on the memory session of its views and then recomputes its own
 * enabled state. getOrCreate reuses the action registered under "markContinue" plus the view id,
 * or creates one, and attaches the target view either way.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractSessionView;

public final class MarkContinueAction extends HeapDumpAction {

    private MarkContinueAction(String viewId) {
        super("markContinue", viewId);
        setToolTipText(NLSMessages.markViewContinueAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_continue.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_continue.gif"));
    }
    
    public static HeapDumpAction getOrCreate(String viewId, AbstractSessionView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry
                .get("markContinue" + viewId);
        if (action == null) {
            action = new MarkContinueAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        // With no session the markStarted call is skipped, but updateState still runs.
        MemorySession model = getSession();
        if (model != null) {
            model.markStarted();
        }
        updateState();
    }
}
