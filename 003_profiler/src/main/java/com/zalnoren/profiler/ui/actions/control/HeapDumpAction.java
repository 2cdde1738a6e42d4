package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.views.AbstractSessionView;
import com.zalnoren.profiler.ui.views.ProfilerViewBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A control action shared by several views of one session.
 */
public abstract class HeapDumpAction extends ProfilerAction {

  /**
   * Views that share this action; guarded by its own monitor, which subclasses hold while
   * iterating.
   */
  final List views;

  HeapDumpAction(String prefix, String id) {
    super(prefix, id);
    this.views = new ArrayList();
  }

  final void addView(ProfilerViewBase view) {
    synchronized (views) {
      // Duplicates are not checked, so adding the same view twice makes run act on it twice.
      views.add(view);
    }
  }

  public final void detach(ProfilerViewBase view) {
    synchronized (views) {
      views.remove(view);
    }
  }

  /**
   * @return the memory session of the active target, or null when there is none
   */
  static final MemorySession getSession() {
    ProfilerTarget target = ProfilerTarget.getInstance();
    if (target == null) {
      return null;
    }
    ProfileSession session = target.getStatistics();
    if (session == null) {
      return null;
    }
    return session.getBuffer();
  }

  final void updateState() {
    synchronized (views) {
      for (int i = 0; i < views.size(); ++i) {
        ProfilerViewBase view = (ProfilerViewBase) views.get(i);
        // Only session views have actions to update; other view types in the list are skipped.
        if (view instanceof AbstractSessionView) {
          ((AbstractSessionView) view).updateActionStates();
        }
      }
    }
  }
}
