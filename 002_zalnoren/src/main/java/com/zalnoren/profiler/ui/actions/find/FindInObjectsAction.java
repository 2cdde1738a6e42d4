/*
 * Menu action that finds either a class reference or a heap object in the object view. Each public
 * constructor fills one target and leaves the other null through the private constructor. run then
 * searches for whichever is set through FindInUtils.find.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.ObjectView;

import org.eclipse.jface.action.Action;

public final class FindInObjectsAction extends Action {
    private final TreeTableView treeTable;
    // Only one of the following should be set.
    private final ClassRef heapClass;
    private final HeapObject heapObject;

    /**
     * Private so that callers cannot supply both targets at once; each public constructor passes
     * null for the other one.
     */
    private FindInObjectsAction(final TreeTableView treeTable, final ClassRef klass, final HeapObject heapObject) {
        super(NLSMessages.treeTableFindInObjectsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/object_view.gif")); //$NON-NLS-1$

        this.treeTable = treeTable;
        this.heapClass = klass;
        this.heapObject = heapObject;
    }

    public FindInObjectsAction(final TreeTableView treeTable, final ClassRef heapClass) {
        this(treeTable, heapClass, null);
    }

    public FindInObjectsAction(final TreeTableView treeTable, final HeapObject heapObject) {
        this(treeTable, null, heapObject);
    }

    /**
     * The class target is checked first; if both targets are null, no search starts.
     */
    public void run() {
        if (heapClass != null) {
            FindInUtils.find(ObjectView.ID, heapClass, treeTable, NLSMessages.treeTableFindFailed);
        } else if (heapObject != null) {
            FindInUtils.find(ObjectView.ID, heapObject, treeTable, NLSMessages.treeTableFindFailed);
        }
    }

}
