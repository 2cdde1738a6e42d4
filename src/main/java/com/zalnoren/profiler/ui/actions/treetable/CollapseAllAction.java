/*
 * Collapse-all action for a tree table, bound to the workbench collapse-all command id; running it
 * calls clearTree(true) on the view.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;

final class CollapseAllAction extends FindBaseAction {

  CollapseAllAction(TreeTable view, boolean extended) {
    super(NLSMessages.treeTableCollapseAllAction, view, extended);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_ELCL_COLLAPSEALL"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_ELCL_COLLAPSEALL_DISABLED"));
  }

  public String getId() {
    return "org.eclipse.ui.navigate.collapseAll";
  }

  public String getActionDefinitionId() {
    return "org.eclipse.ui.navigate.collapseAll";
  }

  public void run() {
    view.clearTree(true);
  }

  boolean isActionEnabled() {
    // Only extended tables offer it, and only when the tree has more than one top-level item, so a
    // single root row leaves it disabled.
    return extended && (tree.getItemCount() > 1);
  }

  boolean dependsOnSelection() {
    return false;
  }
}
