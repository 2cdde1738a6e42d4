/*
 * Menu action that looks up an untyped target in the memory hot spots view through
 * FindInUtils.find, which searches without an update and reports with the shared find-failed
 * message.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.MemHotSpotsView;

import org.eclipse.jface.action.Action;

public final class FindInMemHotSpotsAction extends Action {
    private final TreeTableView treeTable;
    /**
     * Left untyped here; whether it matches anything is decided by the view controller's indexOf
     * lookup.
     */
    private final Object target;

    public FindInMemHotSpotsAction(final TreeTableView treeTable, final Object target) {
        super(NLSMessages.treeTableFindInMemHotSpotsAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/mem_hotspots_view.gif")); //$NON-NLS-1$

        this.treeTable = treeTable;
        this.target = target;
    }

    public void run() {
        FindInUtils.find(MemHotSpotsView.ID, target, treeTable, NLSMessages.treeTableFindFailed);
    }

}
