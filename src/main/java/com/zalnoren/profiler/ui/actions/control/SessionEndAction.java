/*
 * Button that sends a session end command through sendCommand and then disables itself.
 * getOrCreate returns the action registered under "sessionEnd" plus the view id, or a new one, and
 * attaches no view. A failed send leaves the button enabled and is logged unless the connection is
 * already closed.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.actions.ActionRegistry;

import java.io.IOException;

import org.eclipse.jface.action.IAction;

public final class SessionEndAction extends ProfilerAction {

    private SessionEndAction(String viewId) {
        super("sessionEnd", viewId);
        setToolTipText(NLSMessages.sessionViewEndAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/session_end.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/session_end.gif"));
    }

    public static IAction getOrCreate(String viewId) {
        IAction action = ActionRegistry.get("sessionEnd" + viewId);
        if (action == null) {
            action = new SessionEndAction(viewId);
        }
        return action;
    }

    public void run() {
        try {
            // session end command
            sendCommand((byte) 0);
            // Disable self.
            setEnabled(false);
        } catch (IOException e) {
            if (!ProfilerStreamThread.isConnectionClosed(e)) {
                String msg = "Send command session end failed"; //$NON-NLS-1$
                ProfilerUtils.error("SessionEndAction.run", msg, e);
            }
        }
    }
}
