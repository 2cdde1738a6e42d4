/*
 * Toolbar action that asks the current allocation marker to refresh its bundle data and then has
 * each attached bundles view update itself. create shares one instance per session id and adds the
 * view. Unlike the mark actions, run does nothing at all when no marker exists.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.BundlesView;

/**
 * The <code>RefreshBundlesAction</code> allows refreshing 
 * 				of Bundles view.
 * 
 */
public final class RefreshBundlesAction extends ViewListAction {
	
	RefreshBundlesAction(String id) {
		super("refreshBundles", id);
		this.setToolTipText(NLSMessages.bundlesViewRefreshAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/refresh.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/refresh.gif"));
	}
	
	public static ViewListAction create(String sessionId, BundlesView view) {
		// If an action is already registered under "refreshBundles" plus the session id, the view
		// is added to it instead of a new action being built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("refreshBundles" + sessionId);
		if (action == null) {
			action = new RefreshBundlesAction(sessionId);
		}
		action.addView(view);
		return action;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// Views are updated only inside this check, so without a marker they keep their current
		// content.
		AllocationMarker marker = ViewListAction.getDebugSession();
		if (marker != null) {
			marker.refreshBundles();
			// The views lock is held during iteration. The cast relies on create adding only
			// BundlesView instances.
			synchronized (views) {
				for (int i = 0; i < views.size(); ++i) {
					((BundlesView)views.get(i)).updateBundles();
				}
			}
		}
	}
}
