/*
 * Supplies one checkable toolbar toggle per allocation filter index (0 to 3) for a session's
 * filter views. The private constructor picks a tooltip and icon for the index. create reuses an
 * action already registered for that index and session, or builds a new one, and then attaches the
 * view. run asks every attached view to toggle the filter at the stored index.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractFilterView;

/**
 * The <code>AllocFilterAction</code> allows enabling and disabling 
 * 				allocation filtering.
 * 
 */
public final class AllocFilterAction extends ViewListAction {
	
	/**
	 * Fixed at construction to a value from 0 to 3. It is passed unchanged to toggleFilter on each
	 * view.
	 */
	private final int filterIndex;
	
	private AllocFilterAction(String sessionId, int index) {
		super("allocFilter" + index, sessionId);
		this.filterIndex = index;
		
		String tooltip;
		String path;
		switch (index) {
		case 0: {
			tooltip = NLSMessages.memViewFilterLive;
			path = "icons/etool16/filter_live.gif";
			break;
		}
		case 1: {
			tooltip = NLSMessages.memViewFilterTemps;
			path = "icons/etool16/filter_temps.gif";
			break;
		}
		case 2: {
			tooltip = NLSMessages.memViewFilterMarkLive;
			path = "icons/etool16/filter_mark_live.gif";
			break;
		}
		case 3: {
			tooltip = NLSMessages.memViewFilterMarkTemps;
			path = "icons/etool16/filter_mark_temps.gif";
			break;
		}
		// An index outside 0 to 3, such as 4 or -1, fails here, before any tooltip or icon is set.
		default:
			throw new IllegalArgumentException("Unknown allocation filter: " + index);
		}
		
		this.setToolTipText(tooltip);
		this.setImageDescriptor(UIImage.getImageDescriptor(path));
		// run never changes this flag; it only toggles each view's filter.
		this.setChecked(true); // Enabled by default.
	}
	
	public static ViewListAction create(String sessionId, AbstractFilterView view, int index) {
		// The key is the prefix, the index and the session id joined, e.g. index 2 with session
		// "s1" gives "allocFilter2s1". The cast expects whatever is stored under it to be a
		// ViewListAction.
		ViewListAction action = (ViewListAction)ActionRegistry.lookup("allocFilter" + index + sessionId);
		if (action == null) {
			action = new AllocFilterAction(sessionId, index);
		}
		action.addView(view);
		return action;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// Holds the views lock while walking the shared list, as the other view-list actions here
		// do. The cast relies on create adding only AbstractFilterView instances.
		synchronized (views) {
			for (int i = 0; i < views.size(); ++i) {
				AbstractFilterView view = (AbstractFilterView)views.get(i);
				view.toggleFilter(filterIndex);
			}
		}
	}
}
