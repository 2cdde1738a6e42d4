package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

// -------------------------------------------------------------------------
/**
 * Shows the next {@link ProfilerPreferencePage#getChildCountLimit()} children
 * in the target tree table by expanding its selection with <code>true</code>.
 */
public final class ShowNextViewAction extends Action {
    // ----------------------------------------------------------------------
    //  Instance members
    // ----------------------------------------------------------------------
    
    /* The target view */
    private final TreeTable view;
    
    // ----------------------------------------------------------------------
    //  Constructors
    // ----------------------------------------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Create the show next action
     * 
     * @param view the target view
     */
    public ShowNextViewAction(final TreeTable view) {
        // The label is computed when the action is created and does not follow later changes to
        // the child count limit.
        setText(formatShowNextText());
        this.view = view;
    }
    // -------------------------------------------------------------------------
    /**
     * Generate the action text message
     * 
     * @return the action text
     */
    private static String formatShowNextText() {
        // For example, a limit of 500 becomes the formatted string "500" inside the message.
        final int childCount = ProfilerPreferencePage.getChildCountLimit();
        final Object[] childMsgPar = {ProfilerUtils.numberFormat.format(childCount)};
        return NLS.bind(NLSMessages.treeTableShowNextAction, childMsgPar);
    }
    // -------------------------------------------------------------------------
    /**
     * 
     * {@inheritDoc}
     */
    public void run() {
        // true expands only the next batch of children, capped by the preference limit.
        this.view.expandSelection(true);
    }
}
