/*
 * Builds a menu action that finds a class reference, heap object or object record in the heap dump
 * view, starting from the tree table it was made for. Each public constructor sets one target
 * field through the shared private constructor. run forwards the first non-null target to
 * FindInUtils.findInView with the heap dump view's ID. When a non-null profiler target is passed,
 * the action shows the update label, and run requests a new heap dump instead of searching the
 * current one.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.dump.heap.ObjectRecord;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import org.eclipse.jface.action.Action;

public final class FindInHeapAction extends Action {
    private final TreeTableView treeTable;
    /**
     * True only when a non-null ProfilerTarget reached the constructor; it picks the label and
     * becomes findInView's update flag.
     */
    private final boolean update;

    // Only one of the following should be set.
    private ClassRef heapClass;
    private HeapObject heapObject;
    private ObjectRecord callNode;

    private FindInHeapAction(TreeTableView treeTable, boolean update) {
        super(update ? NLSMessages.treeTableFindInHeapUpdAction : NLSMessages.treeTableFindInHeapAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/heap_view.gif")); //$NON-NLS-1$

        this.treeTable = treeTable;
        this.update = update;
    }

    public FindInHeapAction(final TreeTableView treeTable, final ProfilerTarget target, final ClassRef klass) {
        this(treeTable, target != null);
        this.heapClass = klass;
    }

    public FindInHeapAction(final TreeTableView treeTable, final ProfilerTarget target, final HeapObject heapObject) {
        this(treeTable, target != null);
        this.heapObject = heapObject;
    }

    public FindInHeapAction(final TreeTableView treeTable, final ProfilerTarget target, final ObjectRecord node) {
        this(treeTable, target != null);
        this.callNode = node;
    }

    /**
     * Checks class, then heap object, then record, in that order; if all three are null, the
     * action does nothing.
     */
    public void run() {
        if (heapClass != null) {
            FindInUtils.findInView(HeapDumpView.ID, heapClass, treeTable, NLSMessages.treeTableFindFailed, update);
        } else if (heapObject != null) {
            FindInUtils.findInView(HeapDumpView.ID, heapObject, treeTable, NLSMessages.treeTableFindFailed, update);
        } else if (callNode != null) {
            FindInUtils.findInView(HeapDumpView.ID, callNode, treeTable, NLSMessages.treeTableFindFailed, update);
        }
    }

}
