/*
 * Looks up the element selected in the current class or object view within the heap dump view for
 * the given dump, then clears the owner's heap-dump state. Class statistics are searched as a
 * class reference and heap objects directly, with FindHelper reporting a failed search. The
 * cleanup and counter write at the end run even when no heap dump view is found.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.actions.treetable.FindHelper;
import com.zalnoren.profiler.ui.views.ClassView;
import com.zalnoren.profiler.ui.views.HeapDumpView;
import com.zalnoren.profiler.ui.views.ObjectView;

import org.eclipse.ui.IViewPart;

/**
 * Runnable job that looks up the element selected in the current
 * profiler view in the heap dump view.
 */
class FindInHeapDumpRunnable implements Runnable {

  final ProfilerTarget owner;
  private final ExportTarget   heapDump;

  FindInHeapDumpRunnable(final ProfilerTarget owner,
                         final ExportTarget heapDump) {
    this.owner    = owner;
    this.heapDump = heapDump;
  }

  public void run() {
    final IViewPart profilerView = ProfilerTarget.getView();
    // Null when no view is open for this heap dump, in which case the search is skipped.
    final HeapDumpView heapDumpView = (HeapDumpView)ProfilerTarget
        .findViewFor(HeapDumpView.className, heapDump);
    if (heapDumpView != null) {
      Object objectToFind = null;
      // Any other kind of view leaves objectToFind null, so neither branch below runs.
      if (profilerView instanceof ClassView) {
        objectToFind = ((ClassView)profilerView).getSelectedValue();
      } else if (profilerView instanceof ObjectView) {
        objectToFind = ((ObjectView)profilerView).getSelectedValue();
      }
      if (objectToFind instanceof ClassStats) {
        final ClassStats cr = (ClassStats)objectToFind;
        // Builds the class reference from the statistics' method and array flag, and uses the
        // tree's shell as the parent for the failure message.
        FindHelper.reportResult(
          new ClassRef(cr.method, cr.isArray),
          heapDumpView.getTreeViewer().getTree().getShell(),
          NLSMessages.treeTableFindFailed, heapDumpView);
      } else if (objectToFind instanceof HeapObject) {
        final HeapObject o = (HeapObject)objectToFind;
        // Objects whose intKey is zero are not searched for.
        if (o.intKey != 0) {
          FindHelper.reportResult(
            o, heapDumpView.getTreeViewer().getTree().getShell(),
            NLSMessages.treeTableFindFailed, heapDumpView);
        }
      }
    }
    // clean up the heap dump state
    ProfilerTarget.setHeapDumpingOf(owner, false);
    // Clears the heap-dump flag and the progress task before the counters are written under
    // DUMP_HEAP with the owner's start times.
    ProfilerTarget.setProgressTaskOf(owner, null);
    ProfilerUtils.writeCounters("DUMP_HEAP",
              ProfilerTarget.getStartTimesOf(owner)); // NON-NLS-1
  }
}
