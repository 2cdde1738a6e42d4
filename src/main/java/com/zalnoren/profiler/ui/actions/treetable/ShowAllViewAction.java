package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;

/**
 * Shows all children in the target tree table by expanding its selection
 * with <code>false</code>.
 */
public final class ShowAllViewAction extends Action {
    // ----------------------------------------------------------------------
    //  Instance members
    // ----------------------------------------------------------------------

    /* The target view */
    private final TreeTable view;

    // ----------------------------------------------------------------------
    //  Constructors
    // ----------------------------------------------------------------------

    /**
     * Create the show all action
     * 
     * @param view
     *            the target view
     */
    public ShowAllViewAction(final TreeTable view) {
        super(NLSMessages.treeTableShowAllAction);
        this.view = view;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void run() {
        // false expands all children of the selection; ShowNextViewAction passes true for only the
        // next batch.
        this.view.expandSelection(false);
    }
}
