/*
 * Toolbar action that sends mode byte 0x3c to the profiler target of each attached heap dump view.
 * After a send it disables itself. create shares one instance per session id and adds the view.
 * I/O failures are logged unless ProfilerStreamThread reports that the connection is closed, in
 * which case they are dropped silently.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import java.io.IOException;

/**
 * The <code>RefreshHeapAction</code> allows refreshing 
 * 				of Heap view.
 * 
 */
public final class RefreshHeapAction extends ViewListAction {
	
	RefreshHeapAction(String id) {
		super("refreshHeap", id);
		this.setToolTipText(NLSMessages.bundlesViewRefreshAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/refresh.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/refresh.gif"));
	}
	
	public static ViewListAction create(String sessionId, HeapDumpView view) {
		// If an action is already registered under "refreshHeap" plus the session id, the view
		// joins it; otherwise a new action is built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("refreshHeap" + sessionId);
		if (action == null) {
			action = new RefreshHeapAction(sessionId);
		}
		action.addView(view);
		return action;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			// An IOException from one view's target leaves the loop, so later views in the list
			// are not sent the mode.
			synchronized (views) {
				for (int i = 0; i < views.size(); ++i) {
					HeapDumpView view = (HeapDumpView)views.get(i);
					ProfilerTarget target = view.getTarget();
					// Views without a target are skipped. The action is disabled only after
					// setMode returns without throwing.
					if (target != null) {
						target.setMode((byte)0x3c);
						this.setEnabled(false);
					}
				}
			}
		}
		catch(IOException ioe) {
			// A closed connection is treated as expected and produces no error report.
			if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
				ProfilerUtils.error("RefreshHeapAction.run", "Send command dump heap failed", ioe);
			}
		}
	}
}
