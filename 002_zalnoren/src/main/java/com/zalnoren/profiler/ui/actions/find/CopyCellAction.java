/*
 * Copies the text of one column of the selected row. TreeTableMenu sets that column through
 * setCopyColumn before adding the action to the menu, and run does nothing until a column has been
 * set.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeCopyUtil;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

/**
 * Copies label associated with selected cell
 */
final class CopyCellAction extends TreeTableAction {

	/**
	 * -1 means no column chosen; the value persists after run, so a later run copies the same
	 * column until setCopyColumn changes it.
	 */
	private int copyColumn = -1;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 */
	CopyCellAction(TreeTableView view) {
		super(NLSMessages.treeTableCopyCellDataAction, view, false);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
	}

	@Override
	public String getId() {
		return "com.zalnoren.profiler.command.copyCell";
	}

	@Override
	public String getActionDefinitionId() {
		return "com.zalnoren.profiler.command.copyCell";
	}

	@Override
	public void run() {
		if (copyColumn == -1) {
			return;
		}
		TreeCopyUtil.copyCell(table, copyColumn);
	}

	void setCopyColumn(int value) {
		copyColumn = value;
	}

	@Override
	boolean isEnabledWhenFocused() {
		// While focused the action needs at least one selected row; in the unfocused case below it
		// is always enabled.
		return tree.getSelectionCount() > 0;
	}

	@Override
	boolean isEnabledWhenUnfocused() {
		return true;
	}

}
