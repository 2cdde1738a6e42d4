/*
 * Toolbar action that clears allocation marks in the current marker and in every attached memory
 * view. create accepts only MemView, shares one instance per session id and adds the view. run
 * resets the marker first, then each view, and refreshes last.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.MemView;

/**
 * The <code>MarkResetAction</code> allows profiling 
 * 				the application memory allocations using the markers allocations 
 * 				mechanism.
 * 
 */
public final class MarkResetAction extends ViewListAction {
	
	private MarkResetAction(String id) {
		super("markReset", id);
		this.setToolTipText(NLSMessages.markViewResetAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/mark_reset.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/mark_reset.gif"));
	}
	
	public static ViewListAction create(String sessionId, MemView view) {
		// A lookup hit under "markReset" plus the session id means the view joins the existing
		// action and its view list.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("markReset" + sessionId);
		if (action == null) {
			action = new MarkResetAction(sessionId);
		}
		action.addView(view);
		return action;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// Marker reset is skipped when there is no marker, but the views are still reset and
		// refreshed.
		AllocationMarker marker = ViewListAction.getDebugSession();
		if (marker != null) {
			marker.resetMarks();
		}
		
		// Casting each entry to MemView relies on create being the only way views are added here.
		synchronized (views) {
			for (int i = 0; i < views.size(); ++i) {
				MemView view = (MemView)views.get(i);
				view.resetMarks();
			}
		}
		// Runs only after both the marker and every view have dropped their marks.
		this.refreshViews();
	}	
}
