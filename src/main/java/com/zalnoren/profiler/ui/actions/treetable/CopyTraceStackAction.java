/*
 * Copies a chain of rows around the selected tree item to the clipboard as lines of item text. The
 * rows taken depend on the data type of that item. For a Descriptor it takes Descriptor ancestors,
 * for a Token a run of Token ancestors, and for a FrameInfo the following siblings. isEnabled
 * admits exactly these three kinds, and only for a one-row selection, matching the branches
 * copyTraceItems handles.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.Token;
import com.zalnoren.profiler.model.Descriptor;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

final class CopyTraceStackAction extends Action {
  private final TreeTable view;

  //-----------------------------------------------------------------------------------

  CopyTraceStackAction(TreeTable view) {
    super(NLSMessages.treeTableCopyTraceStackAction);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
    this.view = view;
  }

  //-----------------------------------------------------------------------------------

  public String getId() {
    return "com.zalnoren.profiler.command.copyStackTrace";
  }

  public String getActionDefinitionId() {
    return "com.zalnoren.profiler.command.copyStackTrace";
  }

  public void run() {
    copyTraceStack(view);
  }

  private static void copyTraceStack(TreeTable source) {
    TreeItem[] items = source.getTree().getSelection();
    copyTraceItems(items);
  }

  /**
   * Uses only the first selected item, and an empty array throws here. A Descriptor row is copied
   * from the selection up to the root, leaf first. A ClassInfo row is built up to the first
   * non-ClassInfo ancestor, with the root first. A FrameInfo row copies the selected sibling and
   * those after it.
   */
  private static void copyTraceItems(TreeItem[] items) {
    TreeItem item = items[0];
    if (item == null) {
      return;
    }

    StringBuffer traceStack = new StringBuffer();
    // Walks all the way to the root but appends only rows whose data is a Descriptor, so other
    // ancestors are skipped without ending the walk.
    if (item.getData() instanceof Descriptor) {
      while (item != null) {
        if (item.getData() instanceof Descriptor) {
          traceStack.append(item.getText());
          traceStack.append(ProfilerUtils.lineSeparator);
        }
        item = item.getParentItem();
      }
    } else if (item.getData() instanceof Token) {
      // Stops at the first ancestor whose data is not a Token. Inserting at index 0 puts the
      // topmost collected row first. Example: Token rows A > B > C with C selected give A, B, C.
      while (item != null && item.getData() instanceof Token) {
        traceStack.insert(0, item.getText() + ProfilerUtils.lineSeparator);
        item = item.getParentItem();
      }
    } else if (item.getData() instanceof FrameInfo) {
      // copy the selected frame and the frames following it
      TreeItem rootItem = item.getParentItem();
      // A top-level FrameInfo row has no parent to take siblings from, so nothing is copied.
      if (rootItem == null) {
        return;
      }
      TreeItem[] traceItems = rootItem.getItems();
      // indexOf gives the selected item's position among its siblings, so earlier siblings are
      // left out and later non-FrameInfo siblings are skipped.
      int start = rootItem.indexOf(item);
      for (int i = start; i < traceItems.length; i++) {
        if (traceItems[i].getData() instanceof FrameInfo) {
          traceStack.append(traceItems[i].getText());
          traceStack.append(ProfilerUtils.lineSeparator);
        }
      }
    }

    // An empty buffer, for example from a row of an unmatched type, leaves the clipboard
    // untouched.
    if (traceStack.length() != 0) {
      TreeTableClipboard.copyToClipboard(traceStack);
    }
  }

  public boolean isEnabled() {
    Tree tree = view.getTree();
    if (tree.isDisposed()) {
      return false;
    }

    TreeItem[] items = tree.getSelection();
    // Zero or several selected rows disable the action.
    if (items.length != 1) {
      return false;
    }
    Object obj = items[0].getData();
    if (obj instanceof Descriptor) {
      return true;
    } else if (obj instanceof Token) {
      return true;
    } else if (obj instanceof FrameInfo) {
      return true;
    }

    return false;
  }
}
