/*
 * Toolbar action that tells the current allocation marker to start marking and then refreshes the
 * attached views. create shares one instance per session id through ActionRegistry and adds each
 * calling view. run uses the marker returned by getDebugSession at the moment it is invoked.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractSessionView;

/**
 * The <code>MarkStartAction</code> allows profiling 
 * 				the application memory allocations using the markers allocations 
 * 				mechanism.
 * 
 */
public final class MarkStartAction extends ViewListAction {
	
	private MarkStartAction(String id) {
		super("markStart", id);
		this.setToolTipText(NLSMessages.markViewStartAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_start.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_start.gif"));
	}
	
	public static ViewListAction create(String sessionId, AbstractSessionView view) {
		// If an action is already registered under "markStart" plus the session id, the view joins
		// that instance; otherwise a new action is built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("markStart" + sessionId);
		if (action == null) {
			action = new MarkStartAction(sessionId);
		}
		action.addView(view);
		return action;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// With no marker, startMark is skipped, but refreshViews is called anyway.
		AllocationMarker marker = ViewListAction.getDebugSession();
		if (marker != null) {
			marker.startMark();
		}
		this.refreshViews();
	}
}
