/*
 * Context action that opens a ThreadInfoDialog for the single selected row when that row holds a
 * ThreadInfo. The selection and the thread's event list from ThreadTrace are captured once in the
 * constructor. The action therefore reflects the selection at build time, and later selection
 * changes do not affect run.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class ShowThreadInfoAction extends Action
{
    private final TreeTable view;
    private final ThreadInfo threadInfo;
    private final List threadInfoList;

    public ShowThreadInfoAction(TreeTable view, ThreadTrace threadTrace)
    {
        super(NLSMessages.treeTableShowThreadInfoAction);

        this.view = view;

        threadInfo = getSelectedThreadInfo(view);
        // With no ThreadInfo selected, the list stays null and run does nothing; eventsFor is
        // called only for a real thread.
        threadInfoList = (threadInfo == null) ? null : threadTrace.eventsFor(threadInfo);
    }

    /**
     * @return the ThreadInfo of the selected node or null if the selected node does not contain ThreadInfo
     */
    private static ThreadInfo getSelectedThreadInfo(TreeTable view)
    {
        // Multiple or empty selections and rows holding other data all yield null.
        TreeItem[] selected = view.getTree().getSelection();
        if (selected.length == 1) {
            Object data = selected[0].getData();
            if (data instanceof ThreadInfo) {
                return (ThreadInfo) data;
            }
        }
        return null;
    }

    public void run()
    {
        if (threadInfoList != null) {
            Tree tree = view.getTree();
            ThreadInfoDialog dialog = new ThreadInfoDialog(tree.getShell(), threadInfo, threadInfoList, 0);
            dialog.open();
        }
    }
}
