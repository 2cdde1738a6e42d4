package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.MemHotSpotsView;

import org.eclipse.jface.action.Action;

/**
 * Implements the find in memory hot spots action suitable for different views
 * 
 */
public final class FindInMemHotSpotsAction extends Action  {
    
    
    /**
     * The target view
     */
    private final TreeTable view;
    
    /**
     * The object to select in the memory hot spots view
     */
    private final Object target;
    
    /**
     * Create the action 
     * @param view the target view
     * @param target the object to find
     */
    public FindInMemHotSpotsAction(final TreeTable view, final Object target) {
        // Searches the memory hot spots view for the target; a miss is reported with the shared
        // find-failed message.
        super(NLSMessages.treeTableFindInMemHotSpotsAction);
        setImageDescriptor(
                UIImage.getImageDescriptor("icons/eview16/mem_hotspots_view.gif")); //$NON-NLS-1$
        this.view = view;
        this.target = target;
    }
    
    /**
     * Runs the action
     */
    public void run() {
        FindHelper.find(MemHotSpotsView.className, this.target,
                this.view, NLSMessages.treeTableFindFailed);
    }
}
