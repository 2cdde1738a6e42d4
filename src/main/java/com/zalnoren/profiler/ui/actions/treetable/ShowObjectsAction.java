/*
 * Context menu action that filters the object view by a thread info and a selection, each
 * optional. run looks the view up through ProfilerTarget.findView and clears its filters. It then
 * sets slot 6 for the thread info and a second slot chosen by the selection's runtime type, then
 * marks the view inactive and refreshes the table.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.FrameSelection;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.ObjectView;

import org.eclipse.jface.action.Action;

public final class ShowObjectsAction extends Action {

    /**
     * May be null, in which case no thread filter is applied.
     */
    private final ThreadInfo objectInfo;
    private final Object selection;

    public ShowObjectsAction(ThreadInfo objectInfo, Object selection) {
        super(NLSMessages.treeTableFilterObjectsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/object_view.gif"));
        this.objectInfo = objectInfo;
        this.selection = selection;
    }

    public void run() {
        String viewId = ObjectView.viewName;
        // The cast assumes findView returns a ViewController for this id.
        ViewController target = (ViewController) ProfilerTarget.findView(viewId, true);
        TreeTable filterPanel = target.getTreeTable();

        filterPanel.resetFilters(false);
        // The two filters are independent: a non-null thread info with a MethodSelection sets
        // slots 6 and 7, while a null thread info with an EntryList sets only slot 2.
        if (objectInfo != null) {
            filterPanel.setCustomFilter(6, objectInfo, true);
        }

        // EntryList goes to slot 2, FrameSelection and MethodSelection share slot 7, and any other
        // selection adds nothing.
        if (selection instanceof EntryList) {
            filterPanel.setCustomFilter(2, selection, true);
        } else if (selection instanceof FrameSelection || selection instanceof MethodSelection) {
            filterPanel.setCustomFilter(7, selection, true);
        }

        target.setActive(false);
        // Refresh runs last so the table is redrawn with both filters in place.
        filterPanel.refresh();
    }
    
}
