/*
 * When run, computes the TreeTableClipboard item path of one tree item and leaves it in the
 * inherited result field.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.swt.widgets.TreeItem;

class DataNodeFinder extends ResultTask {
    private final TreeItem item;
    
    DataNodeFinder(final TreeItem item) {
        super(null);
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        result = TreeTableClipboard.getItemPath(item);
    }       
}
