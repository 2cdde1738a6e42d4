/*
 * Checkable action that toggles whether temporary objects are kept. run writes the new mode to
 * both the current memory session and the ProfilerTarget singleton, then refreshes the action
 * states of every view added through create. As with the other heap actions, one instance per
 * model id is looked up in ActionRegistry first and collects views across create calls.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.ProfilerTarget;

import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractProfilerView;

/**
 * Action for toggling the temp mode of a memory session.<br>
 * The control for this action is located in the heap dump view.
 *
 */
public final class TempKeepAction extends HeapDumpAction {
  private TempKeepAction(String modelId) {
    super("tempKeep", modelId); //$NON-NLS-1$
    setToolTipText(NLSMessages.memViewTempsKeepAction);
    setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/temps_keep.gif")); //$NON-NLS-1$
    setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/temps_keep.gif")); //$NON-NLS-1$

    // initial check state follows the current session
    MemorySession session = getSession();
    // Starts unchecked when there is no session, or when the session is stopped even though its
    // temp mode is on.
    boolean state = session == null ? false : session.isRunning() && session.isTempMode();
    setChecked(state);
  }

  public static HeapDumpAction create(String modelId, AbstractProfilerView view) {
    String actionId = "tempKeep" + modelId; //$NON-NLS-1$
    HeapDumpAction action = (HeapDumpAction)ActionRegistry.get(actionId);

    if (action == null)
      action = new TempKeepAction(modelId);

    action.addView(view);
    return action;
  }

  public void run() {
    MemorySession session = getSession();
    ProfilerTarget profTarget = ProfilerTarget.getInstance();

    // With no ProfilerTarget the mode is left unchanged, but the views are still refreshed.
    if (profTarget != null) {
      boolean tempMode = profTarget.isTempsKept();
      boolean newTempMode;

      // The session's mode takes precedence over the target's flag: with the session in temp mode
      // and the target flag false, newTempMode becomes false and both end up false.
      if (session != null) {
        newTempMode = !session.isTempMode();
        session.setTempMode(newTempMode);
      } else {
        newTempMode = !tempMode;
      }

      profTarget.setTempsKept(newTempMode);
    }

    synchronized (views) {
      for (int i = 0; i < views.size(); i++) {
        AbstractProfilerView view = (AbstractProfilerView) views.get(i);
        view.updateActionStates();
      }
    }
  }
}
