/*
 * Looks up the CPU call tree view and resets its table's filters. For an EntryList or CallTrace
 * item it sets that item as the custom filter in slot 3. It then deactivates the view and
 * refreshes the table.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.CpuCallTreeView;

import org.eclipse.jface.action.Action;

public final class FilterCpuCallTreeAction extends Action {

  private final Object target;

  //-----------------------------------------------------------------------------------

  public FilterCpuCallTreeAction(Object item) {
    super(NLSMessages.treeTableFilterCpuCallTreeAction);
    setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/cpu_calltree_view.gif"));
    this.target = item;
  }

  //-----------------------------------------------------------------------------------

  public void run() {
    // The lookup result is cast directly, so it must be a ViewController.
    final ViewController callTreeView = (ViewController)
      ProfilerTarget.findView(CpuCallTreeView.className, true);
    final TreeTable table = callTreeView.getTreeTable();
    table.resetFilters(false);

    // Both recognized types set the same filter. For any other item the filters are only reset,
    // and the table is refreshed without a custom filter.
    if (target instanceof EntryList) {
      table.setCustomFilter(3, target, true);
    } else if (target instanceof CallTrace) {
      table.setCustomFilter(3, target, true);
    }

    callTreeView.setActive(false);
    table.refresh();
  }
}
