/*
 * Runnable that commits the filter of the combo set through setCombo to the view, passing false;
 * combo stays null until setCombo is called.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

public final class FilterApplier implements Runnable {
  private ClearableCombo combo;
  final TreeTable view;
  
  private FilterApplier(TreeTable treeTableView) {
    view = treeTableView;
  }
  
  public void run() {
    view.commitFilter(combo, false);
  }

  public FilterApplier(TreeTable treeTableView, FilterApplier unused) {
    this(treeTableView);
  }
  
  public static void setCombo(FilterApplier runnable, ClearableCombo clearableCombo) {
    runnable.combo = clearableCombo;
  }
}
