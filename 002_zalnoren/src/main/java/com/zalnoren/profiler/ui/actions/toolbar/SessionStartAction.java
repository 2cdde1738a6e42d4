/*
 * Toolbar action that sends mode 1 through applyMode for its session. After a successful send it
 * disables itself and the session's continue action, mirroring the continue action, which disables
 * this one. create returns the action registered for the session id, or a new one. On an
 * IOException both stay enabled, and the error is logged unless the connection is closed.
 */
package com.zalnoren.profiler.ui.actions.toolbar;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.actions.ActionRegistry;

import java.io.IOException;

import org.eclipse.jface.action.IAction;

/**
 * The <code>SessionStartAction</code> allows starting of the 
 * 				profiling session.
 * 
 */
public final class SessionStartAction extends ProfilerAction {
	
	private SessionStartAction(String id) {
		super("sessionStart", id);
		this.setToolTipText(NLSMessages.sessionViewStartAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/session_start.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/session_start.gif"));
	}
	
	public static IAction create(String sessionId) {
		// A lookup hit under "sessionStart" plus the session id is returned unchanged; otherwise a
		// new action is built.
		IAction result = ActionRegistry.lookup("sessionStart" + sessionId);
		if (result == null) {
			result = new SessionStartAction(sessionId);
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			// Neither disable call below runs when this send throws.
			this.applyMode((byte) 1);
			this.setEnabled(false);
			// Resolved through create, which builds a continue action if none is registered for
			// this session id yet.
			SessionContinueAction.create(this.sessionId).setEnabled(false);
		}
		catch (IOException ioe) {
			// Failures caused by a closed connection are ignored; others are reported.
			if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
				ProfilerUtils.error("SessionStartAction.run", "Send command session start failed", ioe);
			}
		}
	}
}
