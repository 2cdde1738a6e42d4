package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.MemCallTreeView;

import org.eclipse.jface.action.Action;

/**
 * Implements the find in memory call tree action suitable for different views
 * 
 */
public final class FindInMemCallTreeAction extends Action {
    
    
    /**
     * The target view
     */
    private final TreeTable view;
    
    /**
     * The object to select in the memory call tree view
     */
    private final Object target;
    
    /**
     * Create the action 
     * @param view the target view
     * @param target the object to find
     */
    public FindInMemCallTreeAction(final TreeTable view, final Object target) {
        // The target is searched for in the memory call tree view without update, so no heap dump
        // is ever requested.
        super(NLSMessages.treeTableFindInMemCallTreeAction);
        setImageDescriptor(
                UIImage.getImageDescriptor("icons/eview16/mem_calltree_view.gif")); //$NON-NLS-1$
        this.view = view;
        this.target = target;
    }

    
    /**
     * Performs an action
     */
    public void run() {
        FindHelper.find(MemCallTreeView.viewId,
                this.target, this.view,
                NLSMessages.treeTableFindFailed);
    }
}
