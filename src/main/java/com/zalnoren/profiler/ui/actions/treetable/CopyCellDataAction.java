/*
 * Copies one cell of the selected row through TreeTableClipboard.copyCell. The column comes from
 * setCellColumn, which TreeTableActions calls just before adding this action to the copy submenu.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

final class CopyCellDataAction extends FindBaseAction {
  /**
   * -1 means no column has been set yet, and run does nothing while it stays -1.
   */
  private int cellColumn = -1;

  //-----------------------------------------------------------------------------------

  CopyCellDataAction(TreeTable view) {
    super(NLSMessages.treeTableCopyCellDataAction, view, false);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
  }

  //-----------------------------------------------------------------------------------

  public String getId() {
    return "com.zalnoren.profiler.command.copyCell";
  }

  public String getActionDefinitionId() {
    return "com.zalnoren.profiler.command.copyCell";
  }

  public void run() {
    if (cellColumn != -1) {
      TreeTableClipboard.copyCell(view, cellColumn);
    }
  }

  boolean isActionEnabled() {
    // Enabled whenever at least one row is selected, even before a column has been set.
    return tree.getSelectionCount() > 0;
  }

  boolean dependsOnSelection() {
    return true;
  }

  void setCellColumn(int column) {
    this.cellColumn = column;
  }
}
