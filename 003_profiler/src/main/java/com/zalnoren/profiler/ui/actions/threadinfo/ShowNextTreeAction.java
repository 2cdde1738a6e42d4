package com.zalnoren.profiler.ui.actions.threadinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

// -------------------------------------------------------------------------
/**
 * Shows the next {@link ProfilerPreferencePage#getChildCountLimit()} children
 * in the thread info dialog by refreshing its selection with
 * <code>true</code>.
 */
public final class ShowNextTreeAction extends Action {
    // ----------------------------------------------------------------------
    //  Instance members
    // ----------------------------------------------------------------------
    
    /* The target view */
    private final ThreadInfoDialog view;
    
    // ----------------------------------------------------------------------
    //  Constructors
    // ----------------------------------------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Create the show next action
     * 
     * @param view the target view
     */
    public ShowNextTreeAction(final ThreadInfoDialog view) {
        // The label is built once, when the action is created, so a later change to the child
        // count limit does not show until a new action is made.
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
        // For example, a limit of 1000 is formatted with the shared number format, such as "1,000"
        // depending on locale, and bound into the message.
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
        // true asks the dialog for only the next batch of children, not all of them.
        this.view.refreshSelection(true);
    }
}
