/*
 * Copies only the selected rows of a tree-table view, calling TreeCopyUtil.copyItems with its flag
 * false, where CopyAllRowsAction passes true. It uses the workbench's standard copy id and copy
 * command id, so TreeTableMenu registers it as the global Copy handler.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeCopyUtil;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.ui.actions.ActionFactory;

/**
 * Copies all selected rows
 */
final class CopySelectedRowsAction extends TreeTableAction {

	/**
	 * Constructor for CopySelectedRowsAction class.
	 * @param view - the tree view to be handled
	 */
	CopySelectedRowsAction(TreeTableView view, boolean singleFocus) {
		super(NLSMessages.treeTableCopySelectedRowsAction, view, singleFocus);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
	}

	@Override
	public String getId() {
		// ActionFactory.COPY.getId() is the workbench's global copy action id, the key used with
		// setGlobalActionHandler.
		return ActionFactory.COPY.getId();
	}

	@Override
	public String getActionDefinitionId() {
		return "org.eclipse.ui.edit.copy";
	}

	@Override
	public void run() {
		TreeCopyUtil.copyItems(table, false);
	}

	@Override
	boolean isEnabledWhenFocused() {
		// While focused a copy needs at least one selected row; when unfocused the action reports
		// enabled regardless of the selection.
		return tree.getSelectionCount() > 0;
	}

	@Override
	boolean isEnabledWhenUnfocused() {
		return true;
	}

}
