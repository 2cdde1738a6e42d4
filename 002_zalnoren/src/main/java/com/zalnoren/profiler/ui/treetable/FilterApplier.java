package com.zalnoren.profiler.ui.treetable;

/**
 * Runnable that applies the filter text of the combo set through setCombo to the view, passing
 * false as the last argument.
 */
final class FilterApplier implements Runnable {
  private ClearableCombo combo;
  final TreeTableView view;
  
  private FilterApplier(TreeTableView treeTableView) {
    view = treeTableView;
  }
  
  public void run() {
    TreeTableView.applyFilter(view, combo, false);
  }

  FilterApplier(TreeTableView treeTableView, FilterApplier unused) {
    this(treeTableView);
  }
  
  /**
   * Must be called before run, otherwise a null combo is passed on.
   */
  static void setCombo(FilterApplier runnable, ClearableCombo clearableCombo) {
    runnable.combo = clearableCombo;
  }
}
