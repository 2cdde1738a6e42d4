/*
 * Stores, as an Integer in result, the index among the tree's root items of the root that holds
 * the given item.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.widgets.TreeItem;

class RootIndexLookup extends ResultTask {
    private final TreeItem item;
    
    RootIndexLookup(final TreeItem item) {
        super(null);
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        TreeItem root = null;
        // Climbs to the topmost ancestor; for a root item the loop never runs and root stays null,
        // so the item's own index is used. An item two levels below the root at index 2 gives 2.
        for (TreeItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
            root = parent;
        }
        
        final int index = item.getParent().indexOf(root == null ? item : root);
        result = new Integer(index);
    }       
}
