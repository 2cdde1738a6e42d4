package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.dump.heap.ObjectRecord;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import org.eclipse.jface.action.Action;

/**
 * Implements the find in heap action suitable for different views
 * 
 */
public final class FindInHeapAction extends Action  {
    
    
    /**
     * The target view
     */
    private final TreeTable view;
    
    /**
     * The object to select in the heap view
     */
    private ClassRef classItem;

    /**
     * The object to select in the heap view
     */
    private HeapObject dumpItem;

    /**
     * The object to select in the heap view
     */
    private ObjectRecord fieldItem;

    /**
     * Enables update flag
     */
    private final boolean update;
    
    /**
     * Create the find action based on the update flag
     * @param view the target view
     * @param hasUpdate <code>true</code> if the action supports update
     */
    private FindInHeapAction(final TreeTable view,
            final boolean hasUpdate) {
        // The label depends on whether an update target exists; this is the same flag that later
        // makes run request a heap dump instead of searching.
        super(hasUpdate ? NLSMessages.treeTableFindInHeapUpdAction
                : NLSMessages.treeTableFindInHeapAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/heap_view.gif")); //$NON-NLS-1$
        this.view = view;
        this.update = hasUpdate;
    }

    /**
     * Create find class action
     * @param view the target view
     * @param target the update target
     * @param selectedClass the class to select
     */
    public FindInHeapAction(final TreeTable view, final ExportTarget target,
            final ClassRef selectedClass) {
        // A non-null target turns on update mode, which dumps the heap instead of selecting the
        // item in the current heap view.
        this(view, target != null);
        this.classItem = selectedClass;
    }

    /**
     * Create find object from dump action
     * @param view the target view
     * @param target the update target
     * @param object the object to find
     */
    public FindInHeapAction(final TreeTable view, final ExportTarget target,
            final HeapObject object) {
        this(view, target != null);
        this.dumpItem = object;
    }

    /**
     * Create find heap node action
     *
     * @param view the target view
     * @param target the update target
     * @param selectedFieldInfo the node to select
     */
    public FindInHeapAction(final TreeTable view, final ExportTarget target,
            final ObjectRecord selectedFieldInfo) {
        this(view, target != null);
        this.fieldItem = selectedFieldInfo;
    }
    
    /**
     * Runs the action
     */
    public void run() {
        // Each constructor sets exactly one of the three items, so the first non-null one decides
        // the search; if it was given null, run does nothing.
        if (this.classItem != null) {
            FindHelper.findInternal(
                    HeapDumpView.className,
                    this.classItem, this.view,
                    NLSMessages.treeTableFindFailed,
                    this.update);
        } else if (this.dumpItem != null) {
            FindHelper.findInternal(
                    HeapDumpView.className,
                    this.dumpItem, this.view,
                    NLSMessages.treeTableFindFailed,
                    this.update);
        } else if (this.fieldItem != null) {
            FindHelper.findInternal(
                    HeapDumpView.className,
                    this.fieldItem, this.view,
                    NLSMessages.treeTableFindFailed,
                    this.update);
        }
    }
}
