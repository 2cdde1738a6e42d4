/*
 * Context menu action that looks up the given loader info in the bundles view, starting from the
 * tree table it was created for. All the work is delegated to FindHelper.find, which gets the view
 * identifier, the item, the source table and the message used when the search fails.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.BundlesView;

import org.eclipse.jface.action.Action;

public final class FindInBundlesAction extends Action {

    private final TreeTable filterPanel;
    private final LoaderInfo bundleInfo;

    public FindInBundlesAction(TreeTable filterPanel, LoaderInfo bundleInfo) {
        super(NLSMessages.treeTableFindInBundlesAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/bundles_view.gif"));
        this.filterPanel = filterPanel;
        this.bundleInfo = bundleInfo;
    }

    /**
     * Both fields are fixed at construction, so each run searches for the same item.
     */
    public void run() {
        FindHelper.find(BundlesView.className, bundleInfo, filterPanel,
                NLSMessages.treeTableFindFailed);
    }

}
