/*
 * Context menu action that looks up a selection in the bundles memory call tree view. run passes
 * the view identifier, the selection, the source tree table and the failure message to
 * FindHelper.find.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.BundlesMemCallTreeView;

import org.eclipse.jface.action.Action;

public final class FindInBundlesMemCallTreeAction extends Action {

    private final TreeTable filterPanel;
    private final Object selection;

    public FindInBundlesMemCallTreeAction(TreeTable filterPanel, Object selection) {
        super(NLSMessages.treeTableFindInBundlesMemCallTreeAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/bundles_mem_calltree_view.gif"));
        this.filterPanel = filterPanel;
        this.selection = selection;
    }

    /**
     * The selection is stored untyped and passed on as given, with no check of its kind.
     */
    public void run() {
        FindHelper.find(BundlesMemCallTreeView.className, selection, filterPanel,
                NLSMessages.treeTableFindFailed);
    }
}
