/*
 * Copy-all action that calls TreeTableClipboard.copyItems with the flag set to true, where the
 * copy-selected action passes false, under its own copyAll command id.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.action.Action;

final class CopyAllRowsAction extends Action {
  private final TreeTable view;

  //-----------------------------------------------------------------------------------

  CopyAllRowsAction(TreeTable view) {
    super(NLSMessages.treeTableCopyAllRowsAction);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
    this.view = view;
  }

  //-----------------------------------------------------------------------------------

  public String getId() {
    return "com.zalnoren.profiler.command.copyAll";
  }

  public String getActionDefinitionId() {
    return "com.zalnoren.profiler.command.copyAll";
  }

  public void run() {
    TreeTableClipboard.copyItems(view, true);
  }

  public boolean isEnabled() {
    // getItemCount counts only top-level items, so the action stays disabled until the tree has at
    // least two root rows, whatever is selected.
    boolean val = view.getTree().getItemCount() > 1;
    return val;
  }
}
