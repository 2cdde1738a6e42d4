/*
 * When run, stores an item's parent item in the inherited result field; for a root item that
 * result is null.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.widgets.TreeItem;

class ParentItemFinder extends ResultTask {
    private final TreeItem item;
    
    ParentItemFinder(final TreeItem item) {
        super(null);
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        result = item.getParentItem();
    }       
}
