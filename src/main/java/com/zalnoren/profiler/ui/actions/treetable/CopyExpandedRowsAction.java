/*
 * Copy action that passes the tree table to TreeTableClipboard.copySelection; TreeTableActions
 * builds it with its extended flag as expandedOnly.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.action.Action;

final class CopyExpandedRowsAction extends Action {
  private final TreeTable view;
  /**
   * When false, isEnabled returns false whatever the selection.
   */
  private final boolean expandedOnly;


  //-----------------------------------------------------------------------------------

  CopyExpandedRowsAction(TreeTable view, boolean expandedOnly) {
    super(NLSMessages.treeTableCopyExpandedRowsAction);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
    this.view = view;
    this.expandedOnly = expandedOnly;
  }

  //-----------------------------------------------------------------------------------

  public String getId() {
    return "com.zalnoren.profiler.command.copyExpanded";
  }

  public String getActionDefinitionId() {
    return "com.zalnoren.profiler.command.copyExpanded";
  }

  public void run() {
    // run checks neither expandedOnly nor the selection; only isEnabled gates it.
    TreeTableClipboard.copySelection(view);
  }

  public boolean isEnabled() {
    // Example: with expandedOnly true and two rows selected this returns true; with nothing
    // selected, or expandedOnly false, it returns false.
    boolean val = expandedOnly && (view.getTree().getSelectionCount() > 0);
    return val;
  }
}
