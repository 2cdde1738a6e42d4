/*
 * Runnable that lays out the view's filter controls when run; the second constructor argument is
 * ignored.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

public final class DeferredUpdater implements Runnable {
  final TreeTable view;
  
  private DeferredUpdater(TreeTable treeTableView) {
    view = treeTableView;
  }
  
  public void run() {
    view.layoutFilters();
  }

  public DeferredUpdater(TreeTable treeTableView, DeferredUpdater unused) {
    this(treeTableView);
  }
}
