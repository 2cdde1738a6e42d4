/*
 * Menu action that looks up a thread's ThreadInfo in the monitors dump view through
 * FindInUtils.find, which searches without an update and reports with the shared find-failed
 * message.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;

import org.eclipse.jface.action.Action;

public final class FindInMonitorsAction extends Action {
    private final TreeTableView treeTable;
    /**
     * Passed to the monitors view as the search target; a null value is forwarded unchanged to
     * FindInUtils.find.
     */
    private final ThreadInfo thread;

    public FindInMonitorsAction(final TreeTableView treeTable, final ThreadInfo threadInfo) {
        super(NLSMessages.treeTableFindInMonitorsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/monitors_view.gif")); //$NON-NLS-1$

        this.treeTable = treeTable;
        this.thread = threadInfo;
    }

    public void run() {
        FindInUtils.find(MonitorsDumpView.ID, thread, treeTable, NLSMessages.treeTableFindFailed);
    }

}
