package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.ProfilerTarget;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * The heap dump action.
 *
 */
public final class DumpHeapAction extends ProcessActionBase {

  /**
   * Checks if any process is selected and if the specific capability is supported by the selected process.<br>
   *
   * @return true if processes are selected and it is enabled for the selected processes, false otherwise
   */
  boolean hasSelectedProcesses() {
    // Starts from the base check and then vetoes it per process. The first target that fails
    // decides the result and the tool tip.
    boolean result = super.hasSelectedProcesses();

    List processes = getProcesses();
    if (result && processes != null) {
      for (int i = 0; i < processes.size(); i++) {
        ProfilerTarget pt = (ProfilerTarget)processes.get(i);
        if (pt != null) {
          // A busy target disables the button but keeps the normal tool tip, since the feature is
          // supported.
          if (pt.isHeapDumping()) {
            setToolTip(toolTip);
            return false;
          }
          // A target lacking capability 4 disables the button and switches the tool tip to "not
          // supported".
          if (!pt.isEventEnabled(4)) {
            setToolTip(NLSMessages.treeTableNotSupported);
            return false;
          }
        }
      }
    }
    // The normal tool tip is restored on every path that does not report "not supported".
    setToolTip(toolTip);
    return result;
  }

  /**
   * Sets for all selected processes to dump current load on the heap.<br>
   *
   * @param action the action for this button
   */
  public void run(IAction action) {
    try {
      List proceses = getProcesses();
      if (proceses != null) {
        for (int i = 0; i < proceses.size(); i++) {
          ProfilerTarget pt = (ProfilerTarget)proceses.get(i);
          if (pt != null) {
            // The command is sent to every selected target. The button is disabled after each one,
            // so it cannot be pressed again until enablement is re-evaluated.
            pt.setMode((byte) 60);
            getAction().setEnabled(false);
          }
        }
      }
    } catch (Exception e) {
      // A failure caused by a closed connection is expected when the target exits, so it is not
      // logged.
      if (!ProfilerStreamThread.isConnectionClosed(e)) {
        ProfilerUtils.error("DumpHeapAction.run", "Send command dump heap failed", e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * See Javadoc in {@link ProcessActionBase#getActionId()}
   */
  String getActionId() {
    return "DumpHeap";
  }

  /**
   * Provides the heap dump button from the workbench.
   *
   * @return the heap dump button action
   */
  public static IAction getAction() {
    // Returns null if no action was registered under this id.
    return ActionRegistry.get("DumpHeap");
  }

}
