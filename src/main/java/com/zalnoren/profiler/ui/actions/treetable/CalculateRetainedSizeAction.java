/*
 * Menu and command action that takes the rows selected in a tree table and passes them, with the
 * table, to HeapDumpView.runInBackground to compute retained sizes; with no selection it does
 * nothing.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

public final class CalculateRetainedSizeAction extends Action {
  private final TreeTable view;

  //-----------------------------------------------------------------------------------

  public CalculateRetainedSizeAction(TreeTable view) {
    super(NLSMessages.treeTableCalculateRetainedSizeAction);
    this.view = view;
  }

  //-----------------------------------------------------------------------------------

  public String getId() {
    return "com.zalnoren.profiler.command.calcretainsize";
  }

  public String getActionDefinitionId() {
    return "com.zalnoren.profiler.command.calcretainsize";
  }

  public void run() {
    // The selection is read at the moment the action runs, not when it was built.
    TreeItem[] currSels = view.getTree().getSelection();
    if (currSels.length < 1) { // nothing selected, nothing to calculate
      return;
    }
    HeapDumpView.runInBackground(view, currSels);
  }
}
