package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.memory.ObjectSizer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;

import org.eclipse.jface.action.IAction;

/**
 * The calculation of the memory usage action class
 *
 */
public final class MemoryUsageAction extends ProfilerAction {

  /**
   * Measures the memory usage.
   */
  public void run(IAction action) {
    // Measures only the first selected process. Enablement requires exactly one.
    if (processes == null || processes.size() == 0) {
      return;
    }

    ProfilerTarget process = (ProfilerTarget)processes.get(0);
    if (process == null) {
      return;
    }

    ProfileSession session = process.getStatistics();
    if (session == null) {
      return;
    }

    // The session is reset right after measuring, so data gathered before this point is discarded.
    new ObjectSizer().measure(session);

    session.reset();
  }

  /**
   * Enabled only when exactly one process is selected.
   */
  boolean hasSelectedProcesses() {
    // Without a process list the action is disabled. Only a single selection enables it.
    if (processes == null) {
      return false;
    }
    if (processes.size() == 1) {
      return true;
    }
    return false;
  }

  /**
   * See Javadoc in {@link ProfilerAction#getActionId()}
   */
  String getActionId() {
    return "MemUsage";
  }

}
