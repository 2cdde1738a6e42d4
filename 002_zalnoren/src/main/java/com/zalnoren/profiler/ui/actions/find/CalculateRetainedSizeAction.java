package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Calculates the retained size of the selected items.
 */
public final class CalculateRetainedSizeAction extends Action {

	private final TreeTableView table;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 */
	public CalculateRetainedSizeAction(TreeTableView view) {
		super(NLSMessages.treeTableCalculateRetainedSizeAction);
		table = view;
	}

	/**
	 * The id and definition id match, so the action is both the handler and the command binding.
	 */
	public String getId() {
		return "com.zalnoren.profiler.command.calcretainsize";
	}

	@Override
	public String getActionDefinitionId() {
		return "com.zalnoren.profiler.command.calcretainsize";
	}

	@Override
	public void run() {
		TreeItem[] items = table.getTree().getSelection();
		// An empty selection does nothing.
		if (items.length < 1) {
			return;
		}
		HeapDumpView.calculateRetainedSize(table, items);
	}

}
