/*
 * Action in the thread info dialog that jumps to the source of the one selected tree row. It reads
 * the data object of that row and of its parent row, closes the dialog, and then passes both
 * objects to ShowSourceUtils.showSource.
 */
package com.zalnoren.profiler.ui.actions.threadinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

// -------------------------------------------------------------------------
/**
* The local Show Source action.
*/
final class ShowSourceAction extends Action {
    // ----------------------------------------------------------------------
    //	Instance members
    // ----------------------------------------------------------------------
    
    /* The tree with the selection */
    private final Tree tree;

    /* The dialog to close before showing the source. */
    private final ThreadInfoDialog view;

    // ----------------------------------------------------------------------
    //	Constructors
    // ----------------------------------------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Creates this action for the specified dialog and tree.
     */
    ShowSourceAction(final ThreadInfoDialog view, final Tree tree) {
        setText(NLSMessages.threadInfoDialogShowSourceAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/goto.gif")); //$NON-NLS-1$
        this.tree = tree;
        this.view = view;
    }

    // ----------------------------------------------------------------------
    //	Methods
    // ----------------------------------------------------------------------

    /*
     * @see Action#run()
     */
    public void run() {
        final TreeItem[] treeSelection = 
            this.tree.getSelection();
        // Acts only when exactly one row is selected; with no selection or several selected rows
        // it does nothing.
        if (treeSelection.length != 1) {
            return;
        }
        final TreeItem item = treeSelection[0];
        Object current = item.getData();
        // Stays null for a top-level row, because that row has no parent item.
        Object parent = null;
        final TreeItem parentItem = item.getParentItem();
        if (parentItem != null) {
            parent = parentItem.getData();
        }
        // The row data is read before the dialog closes, so the later call does not depend on the
        // dialog's tree.
        this.view.close();
        ShowSourceUtils.showSource(3, 
                current, parent);
    }

}
