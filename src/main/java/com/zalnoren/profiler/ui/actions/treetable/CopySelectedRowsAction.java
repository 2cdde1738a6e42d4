/*
 * Copy action for the selected rows of a tree table; it calls TreeTableClipboard.copyItems with
 * the flag false and is enabled while any row is selected.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.ui.actions.ActionFactory;

final class CopySelectedRowsAction extends FindBaseAction {

  CopySelectedRowsAction(TreeTable view, boolean extended) {
    super(NLSMessages.treeTableCopySelectedRowsAction, view, extended);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
  }

  public String getId() {
    // Using the workbench Copy id makes registerAction install this action as the global Copy
    // handler on the view's action bars.
    return ActionFactory.COPY.getId();
  }

  public String getActionDefinitionId() {
    return "org.eclipse.ui.edit.copy";
  }

  public void run() {
    TreeTableClipboard.copyItems(view, false);
  }

  boolean isActionEnabled() {
    return tree.getSelectionCount() > 0;
  }

  boolean dependsOnSelection() {
    return true;
  }
}
