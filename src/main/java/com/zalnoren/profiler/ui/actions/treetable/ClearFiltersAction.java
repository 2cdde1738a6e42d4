/*
 * Context-menu action that clears the tree table's filters through resetFilters, shown with
 * enabled and disabled clear-filter icons.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;

final class ClearFiltersAction extends Action {
  private final TreeTable view;

  ClearFiltersAction(TreeTable view) {
    super(NLSMessages.treeTableClearFiltersAction);
    setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/clear_filter.gif"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/clear_filter.gif"));
    this.view = view;
  }

  public void run() {
    view.resetFilters();
  }

  /**
   * Enablement is computed from the view on each query, so it follows filter changes without the
   * action holding any state.
   */
  public boolean isEnabled() {
    return view.hasActiveFilter();
  }
}
