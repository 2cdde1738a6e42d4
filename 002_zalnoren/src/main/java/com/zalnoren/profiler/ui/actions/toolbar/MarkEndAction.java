/*
 * Toolbar action that tells the current allocation marker to end marking and then refreshes the
 * attached views. create shares one instance per session id through ActionRegistry and adds each
 * calling view. run uses whatever marker getDebugSession returns at the time of the click.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractSessionView;

/**
 * The <code>MarkEndAction</code> allows profiling the application 
 * 				memory allocations using the markers allocations mechanism.
 * 
 */
public final class MarkEndAction extends ViewListAction {
	
	private MarkEndAction(String id) {
		super("markEnd", id);
		this.setToolTipText(NLSMessages.markViewEndAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_end.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_end.gif"));
	}
	
	public static ViewListAction create(String sessionId, AbstractSessionView view) {
		// If an action is already registered under "markEnd" plus the session id, the view joins
		// that instance; otherwise a new action is built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("markEnd" + sessionId);
		if (action == null) {
			action = new MarkEndAction(sessionId);
		}
		action.addView(view);
		return action;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// With no marker, endMark is skipped, yet refreshViews still runs.
		AllocationMarker marker = ViewListAction.getDebugSession();
		if (marker != null) {
			marker.endMark();
		}
		this.refreshViews();
	}
}
