/*
 * Handles clicks on tree column headers to change sorting. It works on sort key 1 when the view is
 * in secondary-sort mode and key 0 otherwise, and uses a sort key's width field as the column
 * index. Clicking the column already held by that key toggles its direction. Another column resets
 * the key's maxWidth to 1024 and becomes the key's column; in primary mode, when both keys share a
 * column, key 1 is first set to it with false.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;

public final class ColumnHeaderListener implements Listener {
  final TreeTable view;
  
  private ColumnHeaderListener(TreeTable treeTableView) {
    view = treeTableView;
  }
  
  public void handleEvent(Event event) {
    boolean bool = view.isSecondarySort();
    int i = bool ? 1 : 0;
    TreeColumn treecolumn = view.getTree().getColumn(view.getSortKeys()[i].width);
    TreeColumn treecolumn1 = (TreeColumn) event.widget;
    if(treecolumn == treecolumn1) {
      view.toggleSortDirection(i);
      return;
    }
    view.getSortKeys()[i].maxWidth = 1024;
    int j = TreeTableClipboard.indexOfColumn(view.getTree(), treecolumn1);
    if(view.getSortKeys()[0].width == view.getSortKeys()[1].width && !view.isSecondarySort())
      view.setSortColumn(1, j, false);
    view.setSortColumn(i, j, true);
  }

  /**
   * Public constructor; the second argument is ignored.
   */
  public ColumnHeaderListener(TreeTable treeTableView, ColumnHeaderListener unused) {
    this(treeTableView);
  }
}
