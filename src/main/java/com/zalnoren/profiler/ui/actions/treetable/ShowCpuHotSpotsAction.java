/*
 * Context menu action that filters the CPU hot spots view by a selection. run looks the view up
 * through ProfilerTarget.findView, clears its tree table's filters, and sets custom filter slot 3
 * only when the selection is an EntryList. It then marks the view inactive and refreshes the
 * table.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.CpuHotSpotsView;

import org.eclipse.jface.action.Action;

public final class ShowCpuHotSpotsAction extends Action {

    private final Object selection;

    public ShowCpuHotSpotsAction(Object selection) {
        super(NLSMessages.treeTableFilterCpuHotSpotsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/cpu_hotspots_view.gif"));
        this.selection = selection;
    }

    public void run() {
        String viewId = CpuHotSpotsView.viewId;
        // The cast assumes findView returns a ViewController for this id.
        ViewController target = (ViewController) ProfilerTarget.findView(viewId, true);
        TreeTable filterPanel = target.getTreeTable();

        // Clearing first keeps older filters from combining with the new one; any other selection
        // type leaves the table with no custom filter.
        filterPanel.resetFilters(false);
        if (selection instanceof EntryList) {
            filterPanel.setCustomFilter(3, selection, true);
        }

        target.setActive(false);
        // Refresh comes last so the table is redrawn with the final filter set.
        filterPanel.refresh();
    }
}
