package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.ui.treetable.TreeCopyUtil;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Hides/shows selected column.
 */
final class ColumnVisibilityAction extends Action {

	private final TreeTableView table;
	private final TreeColumn column;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 * @param elem the given column.
	 */
	ColumnVisibilityAction(TreeTableView view, TreeColumn elem) {
		super(elem.getText(), Action.AS_CHECK_BOX);
		table = view;
		column = elem;
	}

	public void run() {
		boolean checked = isChecked();
		int width = table.getColumnWidth(column);
		// Showing a column restores the width stored by the view, and hiding it sets the width to
		// zero. A hidden column also cannot be resized, so dragging cannot bring it back.
		column.setWidth(checked ? width : 0);
		column.setResizable(checked);
		int columnIndex = TreeCopyUtil.columnIndex(table.getTree(), column);
		table.setColumnVisibility(columnIndex, checked);
	}

}
