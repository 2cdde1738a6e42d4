package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.ThreadsView;

import org.eclipse.jface.action.Action;

/**
 * Implements the find thread action suitable for different views
 * 
 */
public final class FindInThreadsAction extends Action  {
    
    
    /**
     * The target view
     */
    private final TreeTable view;
    
    /**
     * The object to select in the threads view
     */
    private final ThreadInfo threadSelection;
    
    /**
     * Create the action 
     * @param view the target view
     * @param thread the thread to find
     */
    public FindInThreadsAction(final TreeTable view, final ThreadInfo thread) {
        // Selects the thread in the threads view; if it is not found, the find-failed message is
        // shown.
        super(NLSMessages.treeTableFindInThreadsAction);
        setImageDescriptor(
                UIImage.getImageDescriptor("icons/eview16/threads_view.gif")); //$NON-NLS-1$
        this.view = view;
        this.threadSelection = thread;
    }
    
    /**
     * Runs the action
     */
    public void run() {
        FindHelper.find(ThreadsView.className, this.threadSelection,
                this.view,
                NLSMessages.treeTableFindFailed);
    }

}
