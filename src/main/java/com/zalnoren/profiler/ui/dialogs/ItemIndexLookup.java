/*
 * Finds where an item sits among its siblings, using its index under its parent item or, for an
 * item with no parent, its index among the tree's root items, and stores that index as an Integer
 * in the inherited result field.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.widgets.TreeItem;

class ItemIndexLookup extends ResultTask {
    private final TreeItem item;
    
    ItemIndexLookup(final TreeItem item) {
        super(null);
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        final TreeItem parentItem = item.getParentItem();
        final int index = parentItem != null ? parentItem.indexOf(item) 
                : item.getParent().indexOf(item);
        result = new Integer(index);
    }       
}
