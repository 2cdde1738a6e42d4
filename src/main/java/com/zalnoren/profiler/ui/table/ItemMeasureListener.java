package com.zalnoren.profiler.ui.table;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * SetData listener of the virtual tree: fills in the texts and image of an item when the tree
 * first shows it.
 */
final class ItemMeasureListener implements Listener {
  private final TreeTable table;

  ItemMeasureListener(TreeTable table) {
    this.table = table;
  }

  /**
   * The cast holds only while this listener is registered for SetData on a Tree, whose items are
   * TreeItems.
   */
  public void handleEvent(Event event) {
    // The table fills the row's cells and decides whether it gets a placeholder child.
    this.table.loadItem((TreeItem) event.item);
  }
}
