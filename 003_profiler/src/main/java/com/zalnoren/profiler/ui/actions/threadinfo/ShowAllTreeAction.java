package com.zalnoren.profiler.ui.actions.threadinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;

/**
 * Shows all children in the thread info dialog by refreshing its selection
 * with <code>false</code>.
 */
public final class ShowAllTreeAction extends Action {
    // ----------------------------------------------------------------------
    //  Instance members
    // ----------------------------------------------------------------------

    /* The target view */
    private final ThreadInfoDialog view;

    // ----------------------------------------------------------------------
    //  Constructors
    // ----------------------------------------------------------------------

    /**
     * Create the show all action
     * 
     * @param view
     *            the target view
     */
    public ShowAllTreeAction(final ThreadInfoDialog view) {
        // run asks the dialog to refresh its selection with false, the show-all case, as opposed
        // to the next-page case used by ShowNextTreeAction.
        super(NLSMessages.treeTableShowAllAction);
        this.view = view;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void run() {
        this.view.refreshSelection(false);
    }
}
