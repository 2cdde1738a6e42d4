/*
 * Context menu action that looks up a selection in the bundles CPU call tree view. run passes the
 * view identifier, the selection, the source tree table and the failure message to
 * FindHelper.find.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.BundlesCpuCallTreeView;

import org.eclipse.jface.action.Action;

public final class FindInBundlesCpuCallTreeAction extends Action {

    private final TreeTable filterPanel;
    private final Object selection;

    public FindInBundlesCpuCallTreeAction(TreeTable filterPanel, Object selection) {
        super(NLSMessages.treeTableFindInBundlesCpuCallTreeAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/bundles_cpu_calltree_view.gif"));
        this.filterPanel = filterPanel;
        this.selection = selection;
    }

    /**
     * The selection is stored untyped, so any kind of item the caller provides is passed on
     * unchanged.
     */
    public void run() {
        FindHelper.find(BundlesCpuCallTreeView.className, selection, filterPanel,
                NLSMessages.treeTableFindFailed);
    }
}
