package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Hides/shows selected column.
 */
final class ToggleColumnAction extends Action {

	private final TreeTable table;
	private final TreeColumn column;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 * @param elem the given column.
	 */
	ToggleColumnAction(TreeTable view, TreeColumn elem) {
		super(elem.getText(), Action.AS_CHECK_BOX);
		table = view;
		column = elem;
	}

	public void run() {
		// A check box action has its checked state toggled before run is called, so checked is the
		// new visibility.
		boolean checked = isChecked();
		int width = table.getColumnWidth(column);
		// Showing a column restores the width stored by the view, and hiding it sets the width to
		// zero. A hidden column also cannot be resized, so dragging cannot bring it back.
		column.setWidth(checked ? width : 0);
		column.setResizable(checked);
		// setColumnVisible takes an index, so the column's current position in the tree is looked
		// up.
		int columnIndex = TreeTableClipboard.indexOfColumn(table.getTree(), column);
		table.setColumnVisible(columnIndex, checked);
	}

}
