package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.ObjectView;

import org.eclipse.jface.action.Action;

/**
 * Implements the find object action suitable for different views
 * 
 */
public final class FindInObjectsAction extends Action  {
    
    
    /**
     * The target view
     */
    private final TreeTable view;
    
    /**
     * The object to select in the object container view
     */
    private final ClassRef classObject;

    /**
     * The object to select in the object container view
     */
    private final HeapObject dumpObject;

    
    /**
     * Create the find action based on the object
     * @param view the target view
     * @param classObject the object to find
     * @param dumpObject the object to find
     */
    private FindInObjectsAction(final TreeTable view,
            final ClassRef classObject,
            final HeapObject dumpObject) {
        // Only one of classObject and dumpObject is non-null; the public constructors make sure of
        // that.
        super(NLSMessages.treeTableFindInObjectsAction);
        setImageDescriptor(
                UIImage.getImageDescriptor("icons/eview16/object_view.gif")); //$NON-NLS-1$
        this.view = view;
        this.classObject = classObject;
        this.dumpObject = dumpObject;
    }
    
    /**
     * Create find class object action object
     * @param view the target view
     * @param classObject the object to find
     */
    public FindInObjectsAction(final TreeTable view,
            final ClassRef classObject) {
        this(view, classObject, null);
    }

    /**
     * Create find dump object object
     * @param view the target view
     * @param dumpObject the object to find
     */
    public FindInObjectsAction(final TreeTable view,
            final HeapObject dumpObject) {
        this(view, null, dumpObject);
    }

    
    /**
     * Runs the action
     */
    public void run() {
        // The class object takes priority; if both are null, run does nothing.
        if (this.classObject != null) {
            FindHelper.find(ObjectView.viewName, this.classObject,
                    this.view,
                    NLSMessages.treeTableFindFailed);
        } else if (this.dumpObject != null) {
            FindHelper.find(ObjectView.viewName,
                    this.dumpObject, this.view,
                    NLSMessages.treeTableFindFailed);
        }
    }
}
