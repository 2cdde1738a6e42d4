/*
 * Base for control actions that keep a list of attached profiler views, reach the memory session
 * of the current profiler target, and ask attached session views to refresh their action states.
 * Adding, removing and the refresh walk all lock the same list, so views may attach or detach from
 * other threads.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.views.AbstractSessionView;
import com.zalnoren.profiler.ui.views.ProfilerViewBase;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The <code>ViewListAction</code> provides 
 * 				list of views.</p> 
 * 
 */
public abstract class HeapDumpAction extends ProfilerAction {
	
	final List views;
	
	/**
	 * ProfilerAction registers this action under prefix followed by id.
	 */
	HeapDumpAction(String prefix, String id) {
		super(prefix, id);
		this.views = new ArrayList();
	}
	
	final void addView(ProfilerViewBase view) {
		synchronized (views) {
			views.add(view);
		}
	}
	
	public final void detach(ProfilerViewBase view) {
		synchronized (views) {
			views.remove(view);
		}
	}
	
	/**
	 * <p>Returns current <code>AllocationMarker</code>.</p>
	 * 
	 * @return current <code>AllocationMarker</code>
	 */
	static final MemorySession getSession() {
		// Null comes back when there is no target or it has no statistics yet, so callers must
		// handle a null session.
		ProfilerTarget target = ProfilerTarget.getInstance();
		if (target == null) {
			return null;
		}
		ProfileSession session = target.getStatistics();
		if (session == null) {
			return null;
		}
		return session.getIndex();
	}
	
	final void updateState() {
		synchronized (views) {
			for (int i = 0; i < views.size(); ++i) {
				ProfilerViewBase view = (ProfilerViewBase)views.get(i);
				// Only session views have action states to refresh; other attached views are
				// skipped.
				if (view instanceof AbstractSessionView) {
					((AbstractSessionView)view).updateActionStates();
				}
			}
		}
	}
}
