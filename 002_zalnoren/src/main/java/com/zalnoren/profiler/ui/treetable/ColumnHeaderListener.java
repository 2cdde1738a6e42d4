package com.zalnoren.profiler.ui.treetable;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Handles clicks on column headers. Slot 0 holds the primary sort key and slot 1 the secondary,
 * chosen by isSecondarySort; the width field of the slot is used as a column index.
 */
final class ColumnHeaderListener implements Listener {
  final TreeTableView view;
  
  private ColumnHeaderListener(TreeTableView treeTableView) {
    view = treeTableView;
  }
  
  public void handleEvent(Event event) {
    boolean bool = TreeTableView.isSecondarySort(view);
    int i = bool ? 1 : 0;
    TreeColumn treecolumn = TreeTableView.treeOf(view).getColumn(TreeTableView.columnInfosOf(view)[i].width);
    TreeColumn treecolumn1 = (TreeColumn) event.widget;
    // Clicking the column that already sorts this slot only flips its direction.
    if(treecolumn == treecolumn1) {
      view.toggleSortDirection(i);
      return;
    }
    TreeTableView.columnInfosOf(view)[i].maxWidth = 1024;
    int j = TreeCopyUtil.columnIndex(TreeTableView.treeOf(view), treecolumn1);
    // While both slots point at the same column and the primary is being set, the old column first
    // moves to the secondary slot.
    if(TreeTableView.columnInfosOf(view)[0].width == TreeTableView.columnInfosOf(view)[1].width && !TreeTableView.isSecondarySort(view))
      view.setSortColumn(1, j, false);
    view.setSortColumn(i, j, true);
  }

  ColumnHeaderListener(TreeTableView treeTableView, ColumnHeaderListener unused) {
    this(treeTableView);
  }
}
