/*
 * Sets the icon of one profiler target's tree item from a flag record, then updates the whole
 * process view. It is a Runnable that touches SWT widgets, so it must run on the display thread.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.records.FlagRecord;
import com.zalnoren.profiler.ui.ProfilerTarget;

import org.eclipse.swt.widgets.TreeItem;

/**
 * An UI action to update the item image.
 */
class ItemImageUpdater implements Runnable {

    private final ProcessTreeViewer tree;
    private final ProfilerTarget target;
    /**
     * Must be a FlagRecord, because run casts it without a check and any other Marker throws
     * ClassCastException.
     */
    private final Marker info;

    ItemImageUpdater(final ProcessTreeViewer tree, final ProfilerTarget target, final Marker info) {
        this.tree = tree;
        this.target = target;
        this.info = info;
    }

    @Override
    public void run() {
        TreeItem item = tree.findApplicationItem(target);
        // A target with no item in the tree keeps its image unchanged, but the view is still
        // updated below.
        if (item != null) {
            // paused targets get the pause icon, running ones the run icon
            item.setImage(UIImage.getImage(((FlagRecord)info).flag ? "icons/obj16/profile_pause_obj.gif"
                    : "icons/obj16/profile_run_obj.gif"));
        }

        ProcessTreeViewer.updateView(tree);
    }
}
