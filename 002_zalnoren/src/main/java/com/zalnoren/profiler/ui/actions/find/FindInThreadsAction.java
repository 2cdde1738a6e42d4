/*
 * Menu action that looks up a thread's ThreadInfo in the threads view through FindInUtils.find,
 * which searches without an update and reports with the shared find-failed message.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.ThreadsView;

import org.eclipse.jface.action.Action;

public final class FindInThreadsAction extends Action {
    private final TreeTableView treeTable;
    /**
     * Passed to the threads view as the search target; a null value is forwarded unchanged to
     * FindInUtils.find.
     */
    private final ThreadInfo thread;

    public FindInThreadsAction(final TreeTableView treeTable, final ThreadInfo threadInfo) {
        super(NLSMessages.treeTableFindInThreadsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/threads_view.gif")); //$NON-NLS-1$

        this.treeTable = treeTable;
        this.thread = threadInfo;
    }

    public void run() {
        FindInUtils.find(ThreadsView.ID, thread, treeTable, NLSMessages.treeTableFindFailed);
    }

}
