/*
 * Toolbar action that clears temporary allocations in the current marker and then updates the
 * attached views according to their type. create accepts any ProfilerView, shares one instance per
 * session id and adds the view. run handles memory views and bundles views differently and leaves
 * any other view type untouched.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.BundlesView;
import com.zalnoren.profiler.ui.views.MemView;
import com.zalnoren.profiler.ui.views.ProfilerView;

/**
 * The <code>TempClearAction</code> allows clearing 
 * 				of temporarily allocated objects.
 * 
 */
public final class TempClearAction extends ViewListAction {
	
	private TempClearAction(String id) {
		super("tempClear", id);
		this.setToolTipText(NLSMessages.memViewTempsClearAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/temps_clear.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/temps_clear.gif"));
	}
	
	public static ViewListAction create(String sessionId, ProfilerView view) {
		// If an action is already registered under "tempClear" plus the session id, the view is
		// added to it instead of a new action being built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("tempClear" + sessionId);
		if (action == null) {
			action = new TempClearAction(sessionId);
		}
		action.addView(view);
		return action;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// The marker is cleared only when one exists; the views are processed either way.
		AllocationMarker marker = ViewListAction.getDebugSession();
		if (marker != null) {
			marker.clearTemps();
		}
		synchronized (views) {
			for (int i = 0; i < views.size(); ++i) {
					ProfilerView view = (ProfilerView)views.get(i);
					// A memory view first refreshes its temps and then clears them, in that order.
					if (view instanceof MemView) {
						MemView memView = (MemView)view;
						memView.refreshTemps();
						memView.clearTemps();
					}
					// Bundles views get menu action 102 instead. Views of any other type are
					// skipped.
					if (view instanceof BundlesView) {
						view.handleMenuAction(102);
					}
			}
		}
	}
}
