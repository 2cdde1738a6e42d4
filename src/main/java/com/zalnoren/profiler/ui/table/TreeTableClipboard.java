package com.zalnoren.profiler.ui.table;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.TreeNode;

import java.util.ArrayList;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 *
 * The utility to be used for copy operations in tree table.
 *
 */
public final class TreeTableClipboard {
  /**
   * A two-dimensional array representing all column separator values that store
   * as follows: [column separator description][column separator value]
   */
  public static final String[][] separators = { { "Semicolon", ";"}, //$NON-NLS-1$//$NON-NLS-2$
                                                { "Tab", "\\t" }, //$NON-NLS-1$//$NON-NLS-2$
                                                { "Space", " "}, //$NON-NLS-1$//$NON-NLS-2$
                                                { "Comma", "," } }; //$NON-NLS-1$//$NON-NLS-2$

  private static final String levelSign = NLSMessages.treeTableCopyLevelSign;
  private static final String collapsedSign = NLSMessages.treeTableCopyCollapsedSign;
  private static final String expandedSign = NLSMessages.treeTableCopyExpandedSign;
  private static final String leafSign = NLSMessages.treeTableCopyLeafSign;

  /**
   * Compares columns by identity; returns -1 when the column does not belong to this tree.
   */
  public static int indexOfColumn(Tree tree, TreeColumn column) {
    TreeColumn[] cols = tree.getColumns();

    for (int i = 0; i < cols.length; i++) {
      if (cols[i] == column) return i;
    }

    return -1;
  }

  /**
   * Creates a path (an array of data objects representing the hierarchy)
   * from this node up to the root. The node itself is the first element of
   * the returned array, and the root is the last.
   */
  public static Object[] getItemPath(TreeItem item) {
    if (item == null) return null;

    ArrayList path = new ArrayList();

    while (item != null) {
      path.add(item.getData());
      item = item.getParentItem();
    }

    return path.toArray();
  }

  /**
   * Indicates if the specified data object is a member of the specified path.
   */
  public static boolean containsInPath(Object[] path, Object data) {
    // Index 0 is the node itself, so only its ancestors are searched.
    if (path == null) return false;

    // do not search the first path member
    for (int i = 1; i < path.length; i++) {
      Object pathData = path[i];
      // For Tagged data the data object's own equals decides the match; otherwise the path
      // member's equals does.
      if (data instanceof Tagged) {
        if (data.equals(pathData)) {
          return true;
        }
      } else {
        if (pathData.equals(data)) {
          return true;
        }
      }
    }

    return false;
  }

  public static void copyItems(TreeTable tree, boolean nested) {
    Tree widget = tree.getTree();

    TreeItem[] items = null;
    if (nested) {
      // copy all tree
      items = widget.getItems();
    } else {
      // copy only selected items
      items = widget.getSelection();
    }

    String delimiter = ProfilerPreferencePage.getCopyColumnDelimiter();
    buildText(tree, items, nested, delimiter);
  }

  public static void copySelection(TreeTable tree) {
    Tree widget = tree.getTree();
    TreeItem[] selection = widget.getSelection();
    // Drops selected items whose ancestor is also selected, because the nested copy already writes
    // them as children of that ancestor.
    clearNestedItems(selection);

    // currently nested is enabled when copy selection
    String delimiter = ProfilerPreferencePage.getCopyColumnDelimiter();
    buildText(tree, selection, true, delimiter);
  }

  /**
   * Copies selected cell value to clipboard
   *
   * @param tree tree table.
   * @param column column index.
   */
  public static void copyCell(TreeTable tree, int column) {
    Tree widget = tree.getTree();
    TreeItem[] selection = widget.getSelection();

    copyCellValue(tree, selection, column);
  }

  /**
   * Turns the escapes \t, \r and \n into their characters; any other escaped character is kept
   * without its backslash, and a trailing lone backslash is kept as is. Example: "a\\tb" becomes
   * "a", tab, "b".
   */
  public static String unescape(String str) {
    int i = 0;
    int max = str.length();
    StringBuffer sb = new StringBuffer(max);
    while (i < max) {
        char ch = str.charAt(i++);
        if (ch == '\\' && i < max) {
            ch = str.charAt(i++);
            switch(ch) {
                case 't': ch = '\t'; break;
                case 'r': ch = '\r'; break;
                case 'n': ch = '\n'; break;
            }
        }
        sb.append(ch);
    }

    return sb.toString();
  }

  /**
   * Sets to null the items that have an ancestor among the preceding items.
   */
  private static void clearNestedItems(TreeItem[] items) {
    // Only earlier entries are checked, so an item is cleared when an ancestor was selected before
    // it in the array.
    for (int i = 0; i < items.length; i++) {
      TreeItem item = items[i];

      // check existence in parents of selected
      int complexIndex = indexInAncestors(item, items, i);

      if (complexIndex != -1) {
        // already containted
        items[i] = null;
      }
    }
  }

  public static void copyToClipboard(StringBuffer text) {
    setClipboardText(text.toString());
  }

  private static void setClipboardText(String text) {
    // An empty text leaves the clipboard unchanged.
    if (text.length() == 0) {
      return;
    }
    Display display = ProfilerUIPlugin.getDisplay2();
    if (display == null || display.isDisposed()) return;
    Clipboard clipboard = null;
    // The Clipboard holds native resources, so it is disposed even when setting contents fails.
    try {
      clipboard = new Clipboard(display);
      TextTransfer textTransfer = TextTransfer.getInstance();
      clipboard.setContents(new String[]{text}, new Transfer[]{textTransfer});
    } finally {
      if (clipboard != null) {
        clipboard.dispose();
      }
    }
  }

  private static void buildText(TreeTable tree, TreeItem[] items, boolean all, String delimiter) {
    Tree widget = tree.getTree();
    TreeContentHandler labelProvider = tree.getModel();
    StringBuffer buffer = new StringBuffer();
    int[] columns = TreeTableClipboard.getVisibleColumns(widget);
    appendHeader(widget, columns, buffer, delimiter);
    for (int i = 0; i < items.length; i++) {
      TreeItem item = items[i];
      // null is indicator that this item does not needs to be copied -
      // for example if it is nested node and is copied as row of its parent
      if (item == null) continue;

      // Indentation comes from the real tree depth, so a selected child is still indented under
      // its parents' level.
      int level = getDepth(item);
      appendRow(tree, labelProvider, item, level, columns, buffer, delimiter);
      if (all) {
        appendChildren(tree, labelProvider, item, level + 1, columns, buffer, delimiter);
    }
    }
    copyToClipboard(buffer);
  }

  /**
   * Walks columns in display order and skips zero-width ones, which are treated as hidden.
   * Example: order {2,0,1} with column 0 at width 0 gives {2,1}.
   */
  private static int[] getVisibleColumns(Tree table) {
    int[] columnOrder = table.getColumnOrder();
    ArrayList visibleIndices = new ArrayList(columnOrder.length);
    for (int i = 0; i < columnOrder.length; i++) {
      int visibleIndex = columnOrder[i];
      TreeColumn column = table.getColumn(visibleIndex);
      int width = column.getWidth();
      if (width != 0) {
        visibleIndices.add(new Integer(visibleIndex));
      }
    }

    int[] visibleArray = new int[visibleIndices.size()];
    for (int i = 0; i < visibleIndices.size(); i++) {
      visibleArray[i] = ((Integer)visibleIndices.get(i)).intValue();
    }

    return visibleArray;
  }

  private static void appendHeader(Tree table, int[] columnMap, StringBuffer buffer, String delimiter) {
    if (ProfilerPreferencePage.getCopyAddHeader()) {
      TreeColumn[] columns = table.getColumns();
      for (int i = 0; i < columnMap.length; i++) {
        if (i != 0) {
          buffer.append(delimiter);
        }
        // columnMap holds creation indices, so the header text is looked up by them, not by
        // position.
        buffer.append(columns[columnMap[i]].getText());
      }
      buffer.append(ProfilerUtils.lineSeparator);
    }
  }

  private static void appendChildren(TreeTable tree, TreeContentHandler labelProvider,
      TreeItem parent, int level, int[] columnMap, StringBuffer buffer, String delimiter) {
      // Only expanded nodes contribute children, so the copy mirrors what is visible in the tree.
      if (parent.getExpanded()) {
        TreeItem[] children = parent.getItems();
        for (int i = 0; i < children.length; i++) {
          TreeItem child = children[i];

          appendRow(tree, labelProvider, child, level, columnMap, buffer, delimiter);
          appendChildren(tree, labelProvider, child, level + 1, columnMap, buffer, delimiter);
        }
      }
  }

  private static int getDepth(TreeItem item) {
    // Starts at -1 so a top-level item, which has no parent item, gets depth 0.
    int depth = -1;

    while (item != null) {
      depth ++;
      item = item.getParentItem();
    }

    return depth;
  }

  private static void appendRow(TreeTable tree, TreeContentHandler labelProvider,
      TreeItem item, int level, int[] columnMap, StringBuffer buffer, String delimiter) {
    Object data = item.getData();
    // The placeholder row contributes nothing, not even a line break.
    if (data == TreeTable.EMPTY_MARKER) {
      return;
    }

    // level is space before text
    for (int i = 0; i < level; i++) {
      buffer.append(levelSign);
    }

    if (tree.isCheckable()) {
      if (item.getItemCount() == 0) {
        // leaf node
        buffer.append(leafSign);
      } else {
        // Expand / Collapsed
        String expandedText = item.getExpanded() ? expandedSign : collapsedSign;
        buffer.append(expandedText);
      }
    }

    Object parentData = getParentData(item);
    for (int i = 0; i < columnMap.length; i++) {
      if (i != 0) {
        buffer.append(delimiter);
      }

      int colIndex = columnMap[i];
      String columnText = labelProvider.getColumnText(data, parentData, colIndex);
      buffer.append(columnText);

      // group nodes print only the first column
      if (i == 0) {
        // A group node writes only its first visible column, and no delimiters follow it.
        if (data instanceof TreeNode) {
          break;
        }
      }
    }

    buffer.append(ProfilerUtils.lineSeparator);
  }

  private static void copyCellValue(TreeTable tree, TreeItem[] items, int index) {
    // Only the first selected item is copied; an empty selection does nothing.
    if (items.length == 0) return;
    TreeItem item = items[0];
    // null is indicator that this item does not needs to be copied
    if (item == null) return;

    TreeContentHandler labelProvider = tree.getModel();
    Object data = item.getData();
    Object parentData = getParentData(item);
    String cellText = labelProvider.getColumnText(data, parentData, index);
    setClipboardText(cellText);
  }

  private static Object getParentData(TreeItem item) {
    Object parentData = null;
    TreeItem parent = item.getParentItem();
    if (parent != null) {
      parentData = parent.getData();
    }

    return parentData;
  }

  /**
   * Returns the index of an ancestor of the specified item among the first
   * maxOffset items, or -1 if there is none.
   */
  private static int indexInAncestors(TreeItem item, TreeItem[] items, int maxOffset) {
    // search up using parent nodes
    TreeItem parent = item.getParentItem();
    while (parent != null) {
      int index = indexInItems(parent, items, maxOffset);
      if (index != -1) {
        // match found
        return index;
      }

      parent = parent.getParentItem();
    }

    // not found
    return -1;
  }

  /**
   * Returns the index of the specified item among the first maxOffset items,
   * or -1 if it is not there.
   */
  private static int indexInItems(TreeItem item, TreeItem[] items, int maxOffset) {
    for (int i = 0; i < maxOffset; i++) {
      if (items[i] == item) return i;
    }

    return -1;
  }
}
