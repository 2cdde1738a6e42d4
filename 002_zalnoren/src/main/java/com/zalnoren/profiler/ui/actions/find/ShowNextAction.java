/*
 * Action that calls showMore(true) on its tree table, with a label that names how many more
 * children will appear.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

public final class ShowNextAction extends Action {
    private final TreeTableView treeTable;

    public ShowNextAction(final TreeTableView treeTable) {
        setText(buildLabel());

        this.treeTable = treeTable;
    }

    /**
     * Runs once, in the constructor, so a later change to the child-count preference does not
     * update an existing action's label. A limit of 500 is formatted by ProfilerUtils.numberFormat
     * and bound into the message as its only argument.
     */
    private static String buildLabel() {
        final int limit = ProfilerPreferencePage.getChildCountLimit();
        final String increment = ProfilerUtils.numberFormat.format(limit);
        return NLS.bind(NLSMessages.treeTableShowNextAction, new Object[] {increment});
    }

    public void run() {
        treeTable.showMore(true);
    }

}
