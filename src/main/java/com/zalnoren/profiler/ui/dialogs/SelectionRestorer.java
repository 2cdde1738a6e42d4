/*
 * Selects and reveals the tree item that a TreeFinder recorded as a path of Integer indices,
 * consuming the path as it goes. When there is no current item, the first entry is a root index,
 * and the view is first asked to expand enough root items to reach it. Every further entry picks a
 * child of the item reached so far.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.treetable.TreeNode;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class SelectionRestorer implements Runnable {
    final TreeFinder searchThread;
    
    SelectionRestorer(final TreeFinder searchThread) {
        this.searchThread = searchThread;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        final Tree tree = TreeFinder.getView(searchThread).getTree(); 
        TreeItem currentItem;
        
        if (TreeFinder.getCurrentItem(searchThread) == null) {
            final int rootIndex = ((Integer) TreeFinder.getPath(searchThread).remove(0)).intValue();
            
            final int itemCount = tree.getItemCount();
            final int visibleItems = TreeFinder.getView(searchThread).getLimit();
            // Expansion target: rootIndex plus half the view limit rounded up, at least the limit,
            // then raised to the item count minus a margin of 1, or 2 when the last root item's
            // data is a TreeNode. With rootIndex 10, limit 20 and 50 items this gives 10 + 10 =
            // 20, which is then raised to 49.
            int topIndex = rootIndex + (visibleItems + 1) / 2;
            if (topIndex < visibleItems) {
                topIndex = visibleItems;
            }
            
            int margin = 1;
            if (tree.getItem(itemCount - 1).getData() instanceof TreeNode) {
                margin++;
            }
            if (topIndex < itemCount - margin) {
                topIndex = itemCount - margin;
            }
            TreeFinder.getView(searchThread).expandItem(null, topIndex, 0, false);
            
            // If the index is still out of range after expansion, the path ran past the last root,
            // so the user is asked whether to restart the search.
            if (rootIndex >= tree.getItemCount()) {
                ProfilerUIPlugin.runSync(new RestoreEndOfTreeNotifier(this));
                return;
            }
            
            currentItem = tree.getItem(rootIndex);
        } else {
            currentItem = TreeFinder.getCurrentItem(searchThread);
        }
        
        while (!TreeFinder.getPath(searchThread).isEmpty()) {
            TreeFinder.getView(searchThread).expandItem(currentItem, -1, 0, false);
            final int index = ((Integer) TreeFinder.getPath(searchThread).remove(0)).intValue();
            
            // An index beyond the children is consumed without moving, so the selection lands on
            // the deepest item that exists.
            if (index < currentItem.getItemCount()) {
                currentItem = currentItem.getItem(index);
            }
        }
        
        tree.setSelection(currentItem);
        tree.showSelection();
    }             
}
