/*
 * Button that refreshes the session's counters and then reloads the menu state of each attached
 * bundles view. When there is no session it does nothing at all, not even a state update. The
 * constructor is package-private, and getOrCreate reuses or creates the action and attaches the
 * target view.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.BundlesView;

public final class RefreshBundlesAction extends HeapDumpAction {

    RefreshBundlesAction(String viewId) {
        super("refreshBundles", viewId);
        setToolTipText(NLSMessages.bundlesViewRefreshAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/refresh.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/refresh.gif"));
    }
    
    public static HeapDumpAction getOrCreate(String viewId, BundlesView target) {
        HeapDumpAction action = (HeapDumpAction) ActionRegistry
                .get("refreshBundles" + viewId);
        if (action == null) {
            action = new RefreshBundlesAction(viewId);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        MemorySession model = getSession();
        if (model != null) {
            // Views reload only after refreshCounters returns, and only when a session exists.
            model.refreshCounters();

            // The lock keeps the views list stable while each view reloads.
            synchronized (views) {
                for (int i = 0; i < views.size(); i++) {
                    BundlesView view = (BundlesView) views.get(i);
                    view.loadMenuState();
                }
            }
        }
    }
}
