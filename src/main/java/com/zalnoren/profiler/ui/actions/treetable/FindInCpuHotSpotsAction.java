/*
 * Context menu action that looks up a selection in the CPU hot spots view. run hands the view
 * identifier, the selection, the source tree table and the failure message to FindHelper.find.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.CpuHotSpotsView;

import org.eclipse.jface.action.Action;

public final class FindInCpuHotSpotsAction extends Action {

    private final TreeTable filterPanel;
    private final Object selection;

    public FindInCpuHotSpotsAction(TreeTable filterPanel, Object selection) {
        super(NLSMessages.treeTableFindInCpuHotSpotsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/cpu_hotspots_view.gif"));
        this.filterPanel = filterPanel;
        this.selection = selection;
    }

    /**
     * The view is named through CpuHotSpotsView.viewId here.
     */
    public void run() {
        FindHelper.find(CpuHotSpotsView.viewId, selection, filterPanel,
                NLSMessages.treeTableFindFailed);
    }

}
