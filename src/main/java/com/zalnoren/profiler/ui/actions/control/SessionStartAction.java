/*
 * Toolbar action that sends a one-byte command to the profiled process to start a session, then
 * disables itself and the continue action for the same model id. create first looks in
 * ActionRegistry under "sessionStart" plus the model id and builds a new action only when nothing
 * is found.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.actions.ActionRegistry;

import java.io.IOException;

import org.eclipse.jface.action.IAction;

/**
 * Action for starting a profiling session.
 *
 */
public final class SessionStartAction extends ProfilerAction {
  private SessionStartAction(String modelId) {
      super("sessionStart", modelId); //$NON-NLS-1$
      setToolTipText(NLSMessages.sessionViewStartAction);
      setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/session_start.gif")); //$NON-NLS-1$
      setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/session_start.gif")); //$NON-NLS-1$
  }

  public static IAction create(String modelId) {
    String actionId = "sessionStart" + modelId; //$NON-NLS-1$
    IAction action = ActionRegistry.get(actionId);

    if (action == null)
      action = new SessionStartAction(modelId);

    return action;
  }

  public void run() {
    try {
      sendCommand((byte)1);
      setEnabled(false);
      // Both buttons are disabled only after sendCommand returns, so a failed send leaves them
      // enabled.
      SessionContinueAction.getOrCreate(modelId).setEnabled(false);
    } catch (IOException e) {
      // communication errors are not logged
      boolean exists = ProfilerStreamThread.isConnectionClosed(e);
      // An IOException that ProfilerStreamThread recognises as a closed connection is dropped
      // silently; any other one is reported through ProfilerUtils.error.
      if (!exists) {
        ProfilerUtils.error("SessionStartAction.run", "Send command session start failed", e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }
}
