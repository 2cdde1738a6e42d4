/*
 * Toolbar action that sends mode byte 0x3e to the profiler target of each attached monitors dump
 * view. After a send it disables itself. create shares one instance per session id and adds the
 * view. I/O failures are logged unless ProfilerStreamThread reports that the connection is closed.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;

import java.io.IOException;

/**
 * The <code>RefreshMonitorsAction</code> allows refreshing 
 * 				of Monitors view.
 * 
 */
public final class RefreshMonitorsAction extends ViewListAction {
	
	RefreshMonitorsAction(String id) {
		super("refreshMonitors", id);
		this.setToolTipText(NLSMessages.bundlesViewRefreshAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/refresh.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/refresh.gif"));
	}
	
	public static ViewListAction create(String sessionId, MonitorsDumpView view) {
		// If an action is already registered under "refreshMonitors" plus the session id, the view
		// joins it; otherwise a new action is built.
		ViewListAction action = (ViewListAction) ActionRegistry.lookup("refreshMonitors" + sessionId);
		if (action == null) {
			action = new RefreshMonitorsAction(sessionId);
		}
		action.addView(view);
		return action;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			// An IOException from one target ends the loop, so the remaining views are not sent
			// the mode.
			synchronized (views) {
				for (int i = 0; i < views.size(); ++i) {
					MonitorsDumpView view = (MonitorsDumpView)views.get(i);
					ProfilerTarget target = view.getTarget();
					// Views without a target are skipped. setEnabled(false) is reached only when
					// setMode did not throw.
					if (target != null) {
						target.setMode((byte)0x3e);
						this.setEnabled(false);
					}
				}
			}
		}
		catch(IOException ioe) {
			// Errors caused by a closed connection are dropped silently; any other I/O failure is
			// logged.
			if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
				ProfilerUtils.error("RefreshMonitorsAction.run", "Send command dump monitors failed", ioe);
			}
		}
	}
}
