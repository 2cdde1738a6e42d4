package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;

import org.eclipse.jface.action.Action;

/**
 * Implements the find in monitors action suitable for different views
 * 
 */
public final class FindInMonitorsAction extends Action  {
    
    
    /**
     * The target view
     */
    private final TreeTable view;
    
    /**
     * The object to select in the monitors view
     */
    private final ThreadInfo monitors;
    
    /**
     * Create the action 
     * @param view the target view
     * @param monitors the thread to find
     */
    public FindInMonitorsAction(final TreeTable view, final ThreadInfo monitors) {
        // The thread info is located in the monitors view through the non-update find path.
        super(NLSMessages.treeTableFindInMonitorsAction);
        setImageDescriptor(
               UIImage.getImageDescriptor("icons/eview16/monitors_view.gif")); //$NON-NLS-1$
        this.view = view;
        this.monitors = monitors;
    }

    /**
     * Runs the action
     */
    public void run() {
        FindHelper.find(MonitorsDumpView.className,
                this.monitors, this.view,
                NLSMessages.treeTableFindFailed);
    }
}
