/*
 * Button that sends a session continue command through sendCommand and then disables both itself
 * and the start action for the same model. getOrCreate returns the registered action or a new one,
 * but unlike the heap dump actions it attaches no view. A send failure leaves both actions
 * unchanged and is logged unless the connection is already closed.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.actions.ActionRegistry;

import java.io.IOException;

import org.eclipse.jface.action.IAction;

public final class SessionContinueAction extends ProfilerAction {

    private SessionContinueAction(String viewId) {
        super("sessionContinue", viewId);
        setToolTipText(NLSMessages.sessionViewContinueAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/session_continue.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/session_continue.gif"));
    }
    
    public static IAction getOrCreate(String viewId) {
        IAction action = ActionRegistry
                .get("sessionContinue" + viewId);
        if (action == null) {
            action = new SessionContinueAction(viewId);
        }
        return action;
    }

    public void run() {
        try {
            // session continue command
            sendCommand((byte) 2);

            // Disable self and the session start action.
            setEnabled(false);
            // create is given modelId, so the start action disabled here belongs to this model.
            SessionStartAction.create(modelId).setEnabled(false);
        } catch (IOException e) {
            if (!ProfilerStreamThread.isConnectionClosed(e)) {
                String msg = "Send command session continue failed"; //$NON-NLS-1$
                ProfilerUtils.error("SessionContinueAction.run", msg, e);
            }
        }
    }
}
