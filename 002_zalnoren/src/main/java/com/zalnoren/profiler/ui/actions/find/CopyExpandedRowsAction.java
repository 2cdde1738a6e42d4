package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeCopyUtil;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;

/**
 * Copies all selected rows and all expanded children rows
 * regardless if they selected or not.
 */
final class CopyExpandedRowsAction extends Action {

	private final TreeTableView table;
	private final boolean focusOnly;

	/**
	 * Constructor for CopyExpandedRowsAction class
	 * @param view - the tree view to be handled
	 * @param singleFocus - indicate whether only single view exist
	 */
	CopyExpandedRowsAction(TreeTableView view, boolean singleFocus) {
		super(NLSMessages.treeTableCopyExpandedRowsAction);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
		table = view;
		focusOnly = singleFocus;
	}

	@Override
	public String getId() {
		return "com.zalnoren.profiler.command.copyExpanded";
	}

	@Override
	public String getActionDefinitionId() {
		return "com.zalnoren.profiler.command.copyExpanded";
	}

	@Override
	public void run() {
		TreeCopyUtil.copySelected(table);
	}

	@Override
	public boolean isEnabled() {
		// Depends on focusOnly rather than on focus, so in a view that is not single-focus this
		// action is always disabled.
		return focusOnly && table.getTree().getSelectionCount() > 0;
	}

}
