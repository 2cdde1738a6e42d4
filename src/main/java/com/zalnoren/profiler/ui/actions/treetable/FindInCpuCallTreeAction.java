/*
 * Context menu action that looks up a selection in the CPU call tree view. run hands the view
 * identifier, the selection, the source tree table and the failure message to FindHelper.find.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.CpuCallTreeView;

import org.eclipse.jface.action.Action;

public final class FindInCpuCallTreeAction extends Action {

    private final TreeTable filterPanel;
    private final Object selection;

    public FindInCpuCallTreeAction(TreeTable filterPanel, Object selection) {
        super(NLSMessages.treeTableFindInCpuCallTreeAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/cpu_calltree_view.gif"));
        this.filterPanel = filterPanel;
        this.selection = selection;
    }

    /**
     * The selection is kept untyped and forwarded as given.
     */
    public void run() {
        FindHelper.find(CpuCallTreeView.className, selection, filterPanel,
                NLSMessages.treeTableFindFailed);
    }

}
