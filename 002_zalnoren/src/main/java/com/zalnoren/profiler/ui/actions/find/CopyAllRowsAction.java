/*
 * Context-menu action that copies every row of a tree-table view to the clipboard by calling
 * TreeCopyUtil.copyItems with its flag set to true, and is enabled only when the tree has more
 * than one top-level item.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeCopyUtil;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;

/**
 * Copies all rows
 */
final class CopyAllRowsAction extends Action {

	private final TreeTableView table;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 */
	CopyAllRowsAction(TreeTableView view) {
		super(NLSMessages.treeTableCopyAllRowsAction);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
		table = view;
	}

	@Override
	public String getId() {
		// getId is the key under which TreeTableMenu.addGlobalAction installs this action as a
		// global handler in the view's action bars.
		return "com.zalnoren.profiler.command.copyAll";
	}

	@Override
	public String getActionDefinitionId() {
		return "com.zalnoren.profiler.command.copyAll";
	}

	@Override
	public void run() {
		TreeCopyUtil.copyItems(table, true);
	}

	@Override
	public boolean isEnabled() {
		// A tree with zero or one top-level rows leaves the action disabled; at least two are
		// needed.
		return table.getTree().getItemCount() > 1;
	}

}
