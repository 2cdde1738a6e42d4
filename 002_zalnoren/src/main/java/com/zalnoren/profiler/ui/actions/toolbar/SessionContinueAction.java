/*
 * Toolbar action that sends mode 2 through applyMode for its session. After a successful send it
 * disables both itself and the session's start action. create returns the registered action for
 * the session id, or a new one, without attaching any view. An IOException leaves both actions
 * enabled and is logged unless the connection is closed.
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
 * The <code>SessionContinueAction</code> allows running of the 
 * 				profiling session, paused at specified point. 
 * 
 */
public final class SessionContinueAction extends ProfilerAction {
	
	private SessionContinueAction(String id) {
		super("sessionContinue", id);
		this.setToolTipText(NLSMessages.sessionViewContinueAction);
		this.setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/session_continue.gif"));
		this.setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/session_continue.gif"));
	}
	
	public static IAction create(String sessionId) {
		// No view list is involved, so repeated calls with the same session id return the
		// registered instance unchanged.
		IAction result = ActionRegistry.lookup("sessionContinue" + sessionId);
		if (result == null) {
			result = new SessionContinueAction(sessionId);
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			// The two disable calls below run only if applyMode did not throw.
			this.applyMode((byte) 2);
			this.setEnabled(false);
			// This goes through create, so a start action is built if none is registered yet for
			// this session id.
			SessionStartAction.create(this.sessionId).setEnabled(false);
		}
		catch (IOException ioe) {
			// Closed-connection errors are ignored; any other failure is reported under this
			// action's name.
			if (!ProfilerStreamThread.isConnectionClosed(ioe)) {
				ProfilerUtils.error("SessionContinueAction.run", "Send command session continue failed", ioe);
			}
		}
	}
}
