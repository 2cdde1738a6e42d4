package com.zalnoren.profiler.ui.treetable;

/**
 * Runnable that forwards to the view's deferred update, so it can be queued on the display.
 */
final class DeferredUpdater implements Runnable {
  final TreeTableView view;
  
  private DeferredUpdater(TreeTableView treeTableView) {
    view = treeTableView;
  }
  
  public void run() {
    TreeTableView.runDeferredUpdate(view);
  }

  DeferredUpdater(TreeTableView treeTableView, DeferredUpdater unused) {
    this(treeTableView);
  }
}
