package com.zalnoren.profiler.ui.treetable;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Expand/collapse listener used to process additional operations
 * when hiding/or showing tree box's content.
 */
final class TreeExpandListener implements Listener {

    final TreeTableView view;

    TreeExpandListener(TreeTableView view) {
        this.view = view;
    }

    public void handleEvent(Event event) {
        TreeItem item = (TreeItem) event.item;
        Object data = item.getData();

        // While the view is locked the item is not updated, but finishItem still runs below.
        if (!TreeTableView.isLocked(view)) {
            // A collapsed item uses the base level; an expanded one uses its own level, never
            // lower than the base.
            int level = TreeTableView.getBaseLevel(view);
            if (item.getExpanded()) {
                level = TreeTableView.getItemLevel(item);
                if (level < TreeTableView.getBaseLevel(view)) {
                    level = TreeTableView.getBaseLevel(view);
                }
            }

            // check for placeholder to update its parent item
            // for which the expand/collapse action has been invoked
            if (data == TreeTableView.PLACEHOLDER) {
                // A top-level placeholder has no parent, so it is handled as an ordinary item.
                TreeItem parentItem = item.getParentItem();
                if (parentItem != null) {
                    int itemLevel = TreeTableView.getBaseLevel(view);
                    TreeTableView.updateItem(view, parentItem, parentItem.getData(), itemLevel, -1, false);

                    // reset the item for further processing
                    TreeItem[] items = parentItem.getItems();
                    if (items != null && items.length > 0) {
                        // After the parent is rebuilt, its first child takes the place of the
                        // stale placeholder.
                        item = items[0];
                        data = item.getData();
                    }
                }
            }

            // The item is drilled into only if it is not expanded yet.
            boolean shouldDrill = !item.getExpanded();
            TreeTableView.updateItem(view, item, data, level, -1, shouldDrill);
        }

        // Runs for every event, locked or not.
        TreeTableView.finishItem(view, item, data);
    }
}
