/*
 * Context menu action that filters the memory call tree view by a selection. run looks the view up
 * through ProfilerTarget.findView, clears its tree table's filters, and picks a custom filter slot
 * from the selection's runtime type. It then marks the view inactive and refreshes the table.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.MemCallTreeView;

import org.eclipse.jface.action.Action;

public final class ShowMemCallTreeAction extends Action {

    private final Object selection;

    public ShowMemCallTreeAction(Object selection) {
        super(NLSMessages.treeTableFilterMemCallTreeAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/mem_calltree_view.gif"));
        this.selection = selection;
    }

    public void run() {
        String viewId = MemCallTreeView.viewId;
        ViewController target = (ViewController) ProfilerTarget.findView(viewId, true);
        // The cast assumes findView yields a ViewController for this id.
        TreeTable filterPanel = target.getTreeTable();

        // Resetting first keeps an earlier custom filter from staying active next to the new one.
        filterPanel.resetFilters(false);
        // EntryList and CallTrace both use slot 3 and ItemFilter uses slot 0; any other selection,
        // including null, leaves no custom filter after the reset.
        if (selection instanceof EntryList) {
            filterPanel.setCustomFilter(3, selection, true);
        } else if (selection instanceof CallTrace) {
            filterPanel.setCustomFilter(3, selection, true);
        } else if (selection instanceof ItemFilter) {
            filterPanel.setCustomFilter(0, selection, true);
        }

        target.setActive(false);
        // Refresh runs after the filter is chosen so the table shows the new set.
        filterPanel.refresh();
    }

}
