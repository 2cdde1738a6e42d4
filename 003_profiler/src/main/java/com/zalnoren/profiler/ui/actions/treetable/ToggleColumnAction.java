package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Check box action that shows or hides one column of a tree table.
 */
final class ToggleColumnAction extends Action {

  private final TreeTable view;
  private final TreeColumn column;

  ToggleColumnAction(TreeTable view, TreeColumn column) {
    super(column.getText(), Action.AS_CHECK_BOX);
    this.view = view;
    this.column = column;
  }

  public void run() {
    boolean checked = isChecked();
    int width = view.getColumnWidth(column);
    // Showing a column restores the width stored by the view, and hiding it sets the width to
    // zero. A hidden column also cannot be resized, so dragging cannot bring it back.
    column.setWidth(checked ? width : 0);
    column.setResizable(checked);
    int columnIndex = TreeTableClipboard.indexOfColumn(view.getTree(), column);
    view.setColumnVisible(columnIndex, checked);
  }
}
