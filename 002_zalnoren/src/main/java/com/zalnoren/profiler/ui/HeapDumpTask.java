/*
 * Closes out a heap dump for a profiler target. It finds the heap dump view for the target and,
 * when the workbench's active part is a class view or an object view, asks the heap dump view to
 * locate that part's primary item. It then clears the owner's heap-dumping flag and progress task
 * and writes the DUMP_HEAP counters from the owner's start times.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.ui.actions.find.FindInUtils;
import com.zalnoren.profiler.ui.views.ClassView;
import com.zalnoren.profiler.ui.views.HeapDumpView;
import com.zalnoren.profiler.ui.views.ObjectView;

import org.eclipse.ui.IViewPart;

class HeapDumpTask implements Runnable {
    final ProfilerTarget owner;
    private final ProfilerTarget target;

    HeapDumpTask(ProfilerTarget owner, ProfilerTarget target) {
        this.owner = owner;
        this.target = target;
    }

    public void run() {
        // The active part decides what is searched for; only ClassView and ObjectView parts supply
        // an item.
        IViewPart activePart = ProfilerTarget.getView();

        HeapDumpView view = (HeapDumpView) ProfilerTarget.findViewFor(HeapDumpView.className, target);
        if (view != null) {
            Object primaryEnabled = null;
            if (activePart instanceof ClassView) {
                primaryEnabled = ((ClassView) activePart).isPrimaryEnabled();
            } else if (activePart instanceof ObjectView) {
                primaryEnabled = ((ObjectView) activePart).isPrimaryEnabled();
            }
            // isPrimaryEnabled yields an Object; only a ClassStats or HeapObject result leads to a
            // search, and anything else, null included, skips it.
            if (primaryEnabled instanceof ClassStats) {
                ClassStats stats = (ClassStats)primaryEnabled;
                // The ClassRef built from the stats' method and isArray fields is what FindInUtils
                // searches for, with the view's shell as parent for the failure message.
                ClassRef classRef = new ClassRef(stats.method, stats.isArray);
                FindInUtils.showResult(classRef, view.getTreeTable().getControl().getShell(), NLSMessages.treeTableFindFailed, view);
            } else if (primaryEnabled instanceof HeapObject) {
                HeapObject heapObject = (HeapObject)primaryEnabled;
                // An objectId of 0 skips the search for this object.
                if (heapObject.objectId != 0) {
                    FindInUtils.showResult(heapObject, view.getTreeTable().getControl().getShell(), NLSMessages.treeTableFindFailed, view);
                }
            }
        }
        // These steps run whether or not the view was found, so the owner's dumping state is reset
        // on every run.
        ProfilerTarget.setHeapDumpingOf(owner, false);
        ProfilerTarget.setProgressTaskOf(owner, null);
        ProfilerUtils.writeCounters("DUMP_HEAP", ProfilerTarget.getStartTimesOf(owner)); //NON-NLS-1
    }
}
