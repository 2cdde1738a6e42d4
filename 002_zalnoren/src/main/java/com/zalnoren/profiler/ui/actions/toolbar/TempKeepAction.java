/*
 * Toolbar toggle that flips whether temporary allocations are kept for the active profiler target.
 * The constructor sets the checked state from the current marker. run flips the marker's flag when
 * a marker exists, otherwise the target's own flag, and stores the result on the target. Every
 * attached memory view then refreshes its temps.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ProfileDocument;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.MemView;

/**
 * <p>The <code>TempKeepAction</code> allows preventing the temporarily 
 * 				allocated objects from actual deletion.</p>
 * 
 */
public final class TempKeepAction extends ViewListAction {
	
	private TempKeepAction(String id) {
		super("tempKeep", id);
		this.setToolTipText(NLSMessages.memViewTempsKeepAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/temps_keep.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/temps_keep.gif"));
		
		// The action is checked only when a marker exists and is both active and keeping temps;
		// with no marker it starts unchecked.
		AllocationMarker marker = ViewListAction.getDebugSession();
		this.setChecked(marker != null ? 
						marker.isActive() && marker.isKeepTemps() :
						false);
	}
	
	public static ViewListAction create(String sessionId, MemView view) {
		// If an action is already registered under "tempKeep" plus the session id, the view joins
		// that instance.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("tempKeep" + sessionId);
		if (action == null) {
			action = new TempKeepAction(sessionId);
		}
		action.addView(view);
		return action;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		AllocationMarker marker = ViewListAction.getDebugSession();
		boolean enabled;
		// The target comes from ProfileDocument, not from the attached views. If it is null, no
		// flag changes, but the views still refresh.
		ProfilerTarget target = ProfileDocument.getActiveTarget();
		if (target != null) {
			boolean collectGarbage = target.isTempsKept();
			// With a marker, the marker's flag is flipped and copied to the target, e.g. marker
			// keepTemps false gives true on both. Without a marker, the target's own value is
			// inverted, e.g. true becomes false.
			if (marker != null) {
				enabled = !marker.isKeepTemps();
				marker.setKeepTemps(enabled);
			}
			else {
				enabled = !collectGarbage;
			}
			target.setTempsKept(enabled);
		}
		// Runs whether or not a target was found. The cast relies on create adding only MemView
		// instances.
		synchronized (views) {
			for (int i = 0; i < views.size(); ++i) {
				MemView view = (MemView)views.get(i);
				view.refreshTemps();
			}
		}
	}
}
