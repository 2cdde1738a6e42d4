/*
 * Action that discards the temporary objects held by the current memory session and then refreshes
 * the views attached to it. create reuses the registry entry for the model id when one exists, and
 * adds the given view on every call, so run visits all views collected across calls.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractProfilerView;
import com.zalnoren.profiler.ui.views.BundlesView;
import com.zalnoren.profiler.ui.views.ProfilerViewBase;

/**
 * Action for clearing temporary objects.
 *
 */
public final class TempClearAction extends HeapDumpAction {
  private TempClearAction(String modelId) {
      super("tempClear", modelId); //$NON-NLS-1$
      setToolTipText(NLSMessages.memViewTempsClearAction);
      setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/temps_clear.gif")); //$NON-NLS-1$
      setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/temps_clear.gif")); //$NON-NLS-1$
  }

  public static HeapDumpAction create(String modelId, ProfilerViewBase view) {
    String actionId = "tempClear" + modelId; //$NON-NLS-1$
    HeapDumpAction action = (HeapDumpAction)ActionRegistry.get(actionId);

    if (action == null)
      action = new TempClearAction(modelId);

    action.addView(view);
    return action;
  }

  public void run() {
    MemorySession session = getSession();
    // Without a session nothing is flushed, but the views are still refreshed.
    if (session != null) {
      session.flushTempObjects();
    }

    synchronized (views) {
      // Abstract profiler views refresh their action states and get requestStop; bundle views
      // instead get a scheduled update.
      for (int i = 0; i < views.size(); i++) {
        ProfilerViewBase view = (ProfilerViewBase)views.get(i);
        if (view instanceof AbstractProfilerView) {
          ((AbstractProfilerView)view).updateActionStates();
          ((AbstractProfilerView)view).requestStop();
        }
        if (view instanceof BundlesView) {
          ((ProfilerViewBase)view).scheduleUpdate(102);
        }
      }
    }
  }
}
