/*
 * Toolbar action that sends mode 0 through applyMode for its session and then disables itself.
 * create returns the action registered for the session id, or a new one, without attaching views.
 * On an IOException the action stays enabled, and the error is logged unless the connection is
 * closed.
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
 * The <code>SessionEndAction</code> allows stopping of the 
 * 				profiling session.
 * 
 */
public final class SessionEndAction extends ProfilerAction {
	
	private SessionEndAction(String id) {
		super("sessionEnd", id);
		this.setToolTipText(NLSMessages.sessionViewEndAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/session_end.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/session_end.gif"));
	}
	
	public static IAction create(String sessionId) {
		// With no view list, a lookup hit is returned as is; otherwise a new action is
		// constructed.
		IAction result = ActionRegistry.lookup("sessionEnd" + sessionId);
		if (result == null) {
			result = new SessionEndAction(sessionId);
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			// setEnabled(false) runs only if this send succeeds, so a failed end can be tried
			// again.
			this.applyMode((byte) 0);
			this.setEnabled(false);
		}
		catch (IOException ioe) {
			// A closed connection produces no report; other I/O errors are logged.
			if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
				ProfilerUtils.error("SessionEndAction.run", "Send command session end failed", ioe);
			}
		}
	}
}
