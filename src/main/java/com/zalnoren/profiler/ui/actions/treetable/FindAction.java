/*
 * Tree table Find entry that opens a single shared, non-modal find dialog or, if one already
 * exists, points it at this action's view and focuses it. It reports the workbench Find ids and is
 * enabled whenever the tree holds more than one item, whatever the selection.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.dialogs.FindDialog;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.ui.actions.ActionFactory;

/**
 * TreeTable Find action.
 */
final class FindAction extends FindBaseAction {

    FindAction(TreeTable treeTable, boolean showAccelerator) {
        super(NLSMessages.treeTableFindAction, treeTable, showAccelerator);
    }

    /**
     * Returns the workbench's standard Find action id rather than an id of its own.
     */
    public String getId() {
        return ActionFactory.FIND.getId();
    }

    /**
     * Ties the action to the workbench Find/Replace command id.
     */
    public String getActionDefinitionId() {
        return "org.eclipse.ui.edit.findReplace";
    }

    public void run() {
        FindDialog findDialog = FindDialog.getInstance();
        if (findDialog == null) {
            // No dialog exists yet, so one is created on the tree's shell; setBlockOnOpen(false)
            // makes open return at once instead of waiting for the dialog to close.
            findDialog = new FindDialog(tree.getShell(), view);
            findDialog.setBlockOnOpen(false);
            findDialog.open();
        } else {
            // The existing dialog is retargeted to this view before it takes focus.
            findDialog.setView(view);
            findDialog.getShell().setFocus();
        }
    }

    boolean dependsOnSelection() {
        return false;
    }

    /**
     * Needs at least two items; with 0 or 1 item the action is disabled.
     */
    boolean isActionEnabled() {
        return tree.getItemCount() > 1;
    }
}
