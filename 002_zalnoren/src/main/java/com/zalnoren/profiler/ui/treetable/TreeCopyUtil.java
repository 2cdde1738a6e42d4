/*
 * Copies rows or single cells of a TreeTableView to the clipboard as separator-joined text, and
 * offers helpers for finding columns and item paths. copyItems and copySelected collect TreeItems
 * and pass them to appendItems. appendItems writes an optional header of the visible columns, then
 * each item's row, indented by depth. When the copy is deep, it also writes the rows of each
 * item's expanded descendants, and setClipboardText then places the text on the clipboard. The
 * view's TreeContentHandler supplies each cell's text from the row's data and its parent's data,
 * and the preference page supplies the separator and whether a header is written.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.util.ArrayList;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public final class TreeCopyUtil {
  /**
   * Pairs of a display name and a separator string; the tab entry holds a backslash followed by t,
   * which unescape turns into a real tab character.
   */
  public static final String[][] separatorOptions = {
    {"Semicolon", ";"}, {"Tab", "\\t"}, {"Space", " "}, {"Comma", ","} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ 
  };
  
  /**
   * Prefixes written by appendRow: levelSign once per depth level, then, in hierarchical views,
   * one of the leaf, expanded or collapsed signs.
   */
  private static final String levelSign = NLSMessages.treeTableCopyLevelSign; 
  private static final String collapsedSign = NLSMessages.treeTableCopyCollapsedSign;
  private static final String expandedSign = NLSMessages.treeTableCopyExpandedSign; 
  private static final String leafSign = NLSMessages.treeTableCopyLeafSign; 
  
  /**
   * Returns the creation index of the column, compared by identity, or -1 when it is not in this
   * tree; getColumns and getColumn use creation order, not on-screen order.
   */
  public static int columnIndex(Tree tree, TreeColumn treeColumn) {
    TreeColumn atreecolumn[] = tree.getColumns();
    for (int i = 0; i < atreecolumn.length; i++) {
      if (atreecolumn[i] == treeColumn) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Builds the data path from the item up to its top-level ancestor, the item's own data first and
   * the root's last; a top-level item gives a one-element array and null gives null.
   */
  public static Object[] itemPath(TreeItem treeItem) {
    if (treeItem == null) {
      return null;
    }
    ArrayList pathList = new ArrayList();
    for (; treeItem != null; treeItem = treeItem.getParentItem()) {
      pathList.add(treeItem.getData());
    }
    return pathList.toArray();
  }
  
  /**
   * Tells whether item equals any ancestor entry of a path from itemPath; for Tagged items the
   * item's own equals decides, otherwise each node's equals does, and a null path gives false.
   */
  public static boolean containsData(Object[] path, Object item) {
    if (path == null) {
      return false;
    }
    for (int i = 1; i < path.length; i++) { // Skip the first entry, the item itself.
      Object node = path[i];
      if (item instanceof Tagged) {
        if (item.equals(node)) {
          return true;
        }
      } else {
        if (node.equals(item)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * With flag true, copies every top-level item with its expanded descendants; with flag false,
   * copies only the selected rows, each without children.
   */
  public static void copyItems(TreeTableView view, boolean flag) {
    Tree tree = view.getTree();
    TreeItem aitem[] = flag ? tree.getItems() : tree.getSelection();
    appendItems(view, aitem, flag, ProfilerPreferencePage.getCopySeparator());
  }

  /**
   * Copies the selection with its expanded descendants; selected items that lie under an earlier
   * selected ancestor are dropped first so their rows are not written twice.
   */
  public static void copySelected(TreeTableView view) {
    TreeItem aitem[] = view.getTree().getSelection();
    dropNestedItems(aitem);
    appendItems(view, aitem, true, ProfilerPreferencePage.getCopySeparator());
  }

  /**
   * Copies the text of one cell of the first selected item; column is a creation index handed
   * straight to the content handler.
   */
  public static void copyCell(TreeTableView view, int column) {
    TreeItem aitem[] = view.getTree().getSelection();
    copyCellAt(view, aitem, column);
  }

  /**
   * Turns backslash-n, backslash-t and backslash-r into newline, tab and carriage return; any
   * other escaped character is kept without its backslash, so backslash, t, backslash, q becomes a
   * tab then q, and a backslash as the last character stays as is.
   */
  public static String unescape(String text) {
    int i = 0;
    int len = text.length();
    StringBuffer unescaped = new StringBuffer(len);
    while (i < len) {
      char c = text.charAt(i++);
      if (c == '\\' && i < len) {
        switch (c = text.charAt(i++)) {
        case 'n': {
          c = '\n';
          break;
        }
        case 't': {
          c = '\t';
          break;
        }
        case 'r': {
          c = '\r';
          break;
        }
        }
      }
      unescaped.append(c);
    }
    return unescaped.toString();
  }

  /**
   * Nulls, in place, each entry that has an ancestor at an earlier index, and appendItems skips
   * null entries; a nulled parent no longer matches, but the upward walk goes on, so a grandchild
   * is still dropped when its grandparent was selected.
   */
  private static void dropNestedItems(TreeItem aitem[]) {
    for (int i = 0; i < aitem.length; i++)  {
      if (indexOfAncestor(aitem[i], aitem, i) != -1) {
        aitem[i] = null;
      }
    }
  }

  public static void copyToClipboard(StringBuffer buffer) {
    setClipboardText(buffer.toString());
  }
  
  /**
   * Does nothing for empty text or when the plugin's display is missing or disposed; the Clipboard
   * is disposed in finally, so its handle is released even if setContents throws.
   */
  private static void setClipboardText(String clipboardText) {
    if (clipboardText.length() == 0) {
      return;
    }
    Display display = ProfilerUIPlugin.getDisplay2(); 
    if (display == null || display.isDisposed()) {
      return;
    }
    Clipboard clipboard = null;
    try {
      clipboard = new Clipboard(display);
      TextTransfer textTransfer = TextTransfer.getInstance();
      clipboard.setContents(new String[] { clipboardText },
          new Transfer[] { textTransfer });
    } finally {
      if (clipboard != null) {
        clipboard.dispose();
      }
    }
  }
  
  private static void appendItems(TreeTableView view, TreeItem[] items,
      boolean deep, String separator) {
    Tree tree = view.getTree();
    TreeContentHandler contentHandler = view.getContentHandler();

    StringBuffer buffer = new StringBuffer();
    // Columns are fixed once, in on-screen order without zero-width columns, and reused for the
    // header and every row so cells line up.
    int columns[] = visibleColumnIndexes(tree);
    appendHeader(tree, columns, buffer, separator);
    for (int i = 0; i < items.length; i++) {
      TreeItem item = items[i];
      if (item == null) {
        continue;
      }
      // Top-level items have depth 0, so a nested selected item is indented by its real position
      // in the tree.
      int level = depth(item);
      appendRow(view, contentHandler, item, level, columns, buffer, separator);
      if (deep) {
        appendChildren(view, contentHandler, item, level + 1, columns, buffer,
            separator);
      }
    }
    copyToClipboard(buffer);
  }

  /**
   * Returns creation indexes in on-screen order, leaving out columns of width 0; for example order
   * {2, 0, 1} with column 0 at width 0 gives {2, 1}.
   */
  private static int[] visibleColumnIndexes(Tree tree) {
    int order[] = tree.getColumnOrder();
    ArrayList indexes = new ArrayList(order.length);
    for (int i = 0; i < order.length; i++) {
      int col = order[i];
      if (tree.getColumn(col).getWidth() != 0) {
        indexes.add(new Integer(col));
      }
    }
    int result[] = new int[indexes.size()];
    for (int i = 0; i < indexes.size(); i++) {
      result[i] = ((Integer) indexes.get(i)).intValue();
    }
    return result;
  }

  private static void appendHeader(Tree tree, int columns[],
      StringBuffer buffer, String separator) {
    if (!ProfilerPreferencePage.isCopyHeader()) {
      return;
    }
    TreeColumn treeColumns[] = tree.getColumns();
    for (int i = 0; i < columns.length; i++) {
      if (i != 0) {
        buffer.append(separator);
      }
      // columns holds creation indexes, so the array from getColumns is indexed by them directly.
      String headerText = treeColumns[columns[i]].getText();
      buffer.append(headerText);
    }
    buffer.append(ProfilerUtils.lineSeparator);
  }

  private static void appendChildren(TreeTableView view,
      TreeContentHandler contentHandler, TreeItem parent, int level,
      int columns[], StringBuffer buffer, String separator) {
    // Collapsed parents contribute no child rows; only what is currently expanded is copied.
    if (!parent.getExpanded()) {
      return;
    }
    TreeItem children[] = parent.getItems();
    for (int i = 0; i < children.length; i++) {
      TreeItem child = children[i];
      // Each child's row comes before its own subtree, giving depth-first order with the level one
      // deeper per generation.
      appendRow(view, contentHandler, child, level, columns, buffer, separator);
      appendChildren(view, contentHandler, child, level + 1, columns, buffer,
          separator);
    }

  }

  private static void appendRow(TreeTableView view,
      TreeContentHandler contentHandler, TreeItem item, int level,
      int columns[], StringBuffer buffer, String separator) {
    Object datarow = item.getData();
    // Placeholder rows produce no output at all, not even indentation.
    if (datarow == TreeTableView.PLACEHOLDER) {
      return;
    }
    for (int i = 0; i < level; i++) {
      buffer.append(levelSign);
    }
    // Hierarchical views mark each row: the leaf sign when the item has no child items, otherwise
    // the expanded or collapsed sign by its current state.
    if (view.isHierarchical()) {
      if (item.getItemCount() == 0) {
        buffer.append(leafSign);
      } else {
        buffer.append(item.getExpanded() ? expandedSign : collapsedSign);
      }
    }
    Object dataparent = parentData(item);
    for (int i = 0; i < columns.length; i++) {
      if (i != 0) {
        buffer.append(separator);
      }
      String columnText = contentHandler.getColumnText(datarow, dataparent, columns[i]);
      buffer.append(columnText);
      // For TreeNode rows only the first visible column is written, with no trailing separators.
      if (i == 0 && datarow instanceof TreeNode) {
        break;
      }
    }
    buffer.append(ProfilerUtils.lineSeparator);
  }

  private static void copyCellAt(TreeTableView view, TreeItem aitem[], int column) {
    // Only the first selected item is used; a null entry copies nothing.
    TreeItem item = aitem[0];
    if (item == null) {
      return;
    }
    TreeContentHandler contentHandler = view.getContentHandler();
    String columnText = contentHandler.getColumnText(item.getData(),
        parentData(item), column);
    // Empty cell text leaves the clipboard unchanged through setClipboardText's empty check.
    setClipboardText(columnText);
  }

  /**
   * Returns the parent item's data, or null for a top-level item.
   */
  private static Object parentData(TreeItem item) {
    Object dataparent = null;
    TreeItem itemparent = item.getParentItem();
    if (itemparent != null) {
      dataparent = itemparent.getData();
    }
    return dataparent;
  }
  
  /**
   * Walks up from the item's parent and returns the index, below i, of the nearest ancestor found
   * in aitem, or -1.
   */
  private static int indexOfAncestor(TreeItem item, TreeItem aitem[], int i) {
    for (TreeItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
      int j = indexOfItem(parent, aitem, i);
      if (j != -1) {
        return j;
      }
    }

    return -1;
  }

  /**
   * Identity search over indexes 0 to i-1 only.
   */
  private static int indexOfItem(TreeItem treeitem, TreeItem treeitems[], int i) {
    for (int j = 0; j < i; j++) {
      if (treeitems[j] == treeitem) {
        return j;
      }
    }
    return -1;
  }
  
  /**
   * Starts at -1 and counts the item and each ancestor, so a top-level item has depth 0 and its
   * child depth 1.
   */
  private static int depth(TreeItem treeitem) {
    int depth = -1;
    for (; treeitem != null; treeitem = treeitem.getParentItem()) {
      depth++;
    }
    return depth;
  }
}
