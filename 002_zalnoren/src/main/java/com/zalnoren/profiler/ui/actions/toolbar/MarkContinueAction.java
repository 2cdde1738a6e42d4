/*
 * Toolbar action that tells the current allocation marker to continue marking and then refreshes
 * the attached views. create shares one instance per session id through ActionRegistry and adds
 * each calling view to its list. run takes the marker from getDebugSession rather than from the
 * views themselves.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractSessionView;

/**
 * The <code>MarkContinueAction</code> allows profiling 
 * 				the application memory allocations using the markers allocations 
 * 				mechanism.
 * 
 */
public final class MarkContinueAction extends ViewListAction {
	
	private MarkContinueAction(String id) {
		super("markContinue", id);
		this.setToolTipText(NLSMessages.markViewContinueAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_continue.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_continue.gif"));
	}
	
	public static ViewListAction create(String sessionId, AbstractSessionView view) {
		// If an action is already registered under "markContinue" plus the session id, the view
		// joins that instance instead of a new one being built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("markContinue" + sessionId);
		if (action == null) {
			action = new MarkContinueAction(sessionId);
		}
		action.addView(view);
		return action;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// When no marker is returned, continueMark is skipped but the views are still refreshed.
		AllocationMarker marker = ViewListAction.getDebugSession();
		if (marker != null) {
			marker.continueMark();
		}
		this.refreshViews();
	}
}
