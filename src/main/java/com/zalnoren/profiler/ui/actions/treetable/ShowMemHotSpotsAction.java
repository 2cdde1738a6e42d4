/*
 * Context menu action that filters the memory hot spots view by a selection. run looks the view up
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
import com.zalnoren.profiler.ui.views.MemHotSpotsView;

import org.eclipse.jface.action.Action;

public final class ShowMemHotSpotsAction extends Action {

    private final Object selection;

    public ShowMemHotSpotsAction(Object selection) {
        super(NLSMessages.treeTableFilterMemHotSpotsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/mem_hotspots_view.gif"));
        this.selection = selection;
    }

    public void run() {
        String viewId = MemHotSpotsView.className;
        // The view is looked up by MemHotSpotsView.className, and the cast assumes a
        // ViewController comes back.
        ViewController target = (ViewController) ProfilerTarget.findView(viewId, true);
        TreeTable filterPanel = target.getTreeTable();

        // After the reset, a selection that is not an EntryList leaves the table with no custom
        // filter.
        filterPanel.resetFilters(false);
        if (selection instanceof EntryList) {
            filterPanel.setCustomFilter(3, selection, true);
        }

        target.setActive(false);
        filterPanel.refresh();
    }
}
