/*
 * Runnable that reveals a launch's row, reapplies whichever previously selected rows still exist,
 * refreshes the view and queues a notification for the viewer's target. If the launch has no row,
 * nothing happens, including no notification.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ui.ProfilerListenerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Reveals the item of a launch and restores the previous selection
 * without its disposed items.
 */
class LaunchSelectionRestoreTask
	implements Runnable
{
	final ProcessTreeViewer viewer;
	private final ILaunch launch;

	LaunchSelectionRestoreTask(ProcessTreeViewer viewer, ILaunch launch) {
		super();
		this.viewer= viewer;
		this.launch= launch;
	}

	public void run() {
		TreeItem ti= ProcessTreeViewer.findLaunchItem(viewer, launch);
		if (ti != null) {
			Tree tree= viewer.getTree();

			// The selection is read before revealItem so that it can be reapplied once revealing
			// is done.
			TreeItem[] selection= tree.getSelection();

			boolean update= selection.length > 0 & (!selection.equals(ti));

			ProcessTreeViewer.revealItem(viewer, ti);

			if (update) {
				// keep only the items that were not disposed
				List selectionL= new ArrayList(selection.length);
				for (int i= 0; i < selection.length; i++) {
					TreeItem item= selection[i];
					if (!item.isDisposed())
						selectionL.add(item);
				}
				// If every old item was disposed, this passes an empty array, which clears the
				// selection.
				tree.setSelection((TreeItem[])selectionL.toArray(new TreeItem[selectionL.size()]));
			}

			ProcessTreeViewer.updateView(viewer);

			ProfilerListenerRegistry.notifyAsync(ProcessTreeViewer.getTarget(viewer));
		}
	}
}
