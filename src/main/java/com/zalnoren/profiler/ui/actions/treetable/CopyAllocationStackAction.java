package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

final class CopyAllocationStackAction extends Action {
  private final TreeTable view;

  //-----------------------------------------------------------------------------------

  CopyAllocationStackAction(TreeTable view) {
    super(NLSMessages.treeTableCopyAllocationStackAction);
    setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
    setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
    this.view = view;
  }

  //-----------------------------------------------------------------------------------

  public String getId() {
    return "com.zalnoren.profiler.command.copyAllocTrace";
  }

  public String getActionDefinitionId() {
    return "com.zalnoren.profiler.command.copyAllocTrace";
  }

  public void run() {
    copyAllocationStack(view);
  }

  private static void copyAllocationStack(TreeTable source) {
    TreeItem[] items = source.getTree().getSelection();
    copyAllocationItems(items);
  }

  /**
   * Builds one block of frame lines per selected HeapObject, each block ending in a line
   * separator. Rows of other types and instances without a trace add nothing. Blocks after the
   * first are preceded by an extra separator whenever i is not 0, even if earlier rows contributed
   * nothing.
   */
  private static void copyAllocationItems(TreeItem[] items) {
    StringBuffer traceStack = new StringBuffer();
    for (int i = 0; i < items.length; i++) {
      Object itemData = items[i].getData();
      if (itemData instanceof HeapObject) {
        HeapObject instance = (HeapObject) itemData;
        if (i != 0) {
          traceStack.append(ProfilerUtils.lineSeparator);
        }

        StackTrace target = instance.trace;
        if (target != null) {
          FrameInfo[] frames = target.frames;
          for (int j = 0; j < frames.length; j++) {
            traceStack.append(frames[j]);
            traceStack.append(ProfilerUtils.lineSeparator);
          }
        }
      }
    } // end of "for (int i...)" loop

    // An empty result leaves the clipboard untouched.
    if (traceStack.length() != 0) {
      TreeTableClipboard.copyToClipboard(traceStack);
    }
  }

  /**
   * Enabled when any selected HeapObject carries an allocation trace; a disposed tree is
   * treated as disabled.
   */
  public boolean isEnabled() {
    Tree tree = view.getTree();
    if (tree.isDisposed()) {
      return false;
    }

    TreeItem[] items = tree.getSelection();
    for (int i = 0; i < items.length; i++) {
      Object obj = items[i].getData();
      if (obj instanceof HeapObject) {
        StackTrace call = ((HeapObject) obj).trace;
        if (call != null) {
          return true;
        }
      }
    }

    return false;
  }
}
