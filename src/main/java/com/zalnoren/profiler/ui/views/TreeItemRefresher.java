/*
 * Walks the top-level items of the ObjectView tree and looks for class rows whose ClassStats
 * method is the target's classInfo. Within each such row it finds the item for the target object
 * and clears that item so the tree asks for its data again.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.HeapObject;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class TreeItemRefresher implements Runnable
{
    final ObjectView view;
    private final HeapObject target;

    TreeItemRefresher(final ObjectView view, final HeapObject target)
    {
        this.view = view;
        this.target = target;
    }

    public void run()
    {
        final Tree tableTree = ObjectView.getTreeViewer(view).getTree();
        final TreeItem[] items = tableTree.getItems();

        for (int i = 0; i < items.length; i++)
        {
            final Object itemData = items[i].getData();
            ClassStats classStats = null;

            // Top-level data may be a wrapper or a raw ClassStats; any other data is skipped.
            if (itemData instanceof ObjectNodeWrapper)
                classStats = ObjectNodeWrapper.getNode((ObjectNodeWrapper)itemData);
            else
            if (itemData instanceof ClassStats)
                classStats = (ClassStats)itemData;

            // Reference comparison, so only the identical class info object matches.
            if (classStats != null && classStats.method == target.classInfo)
            {
                // The item lookup differs on Mac OS.
                final TreeItem viewItem =
                    ProfilerUtils.isMacOs() ?
                        ObjectView.findChildItem(items[i], target) :
                        ObjectView.findItem(tableTree, items[i], target);

                if (viewItem != null)
                {
                    final TreeItem parent = viewItem.getParentItem();

                    // With all set to false only this item is cleared, not its descendants.
                    parent.clear(parent.indexOf(viewItem), false);
                }
            }
        }
    }
}
