/*
 * Reloads one tree item in the job's table after its retained size is stored. RetainedSizeJob runs
 * it via runSync, and items disposed in the meantime are skipped.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.swt.widgets.TreeItem;

class RefreshItemTask implements Runnable
{

	final RetainedSizeJob job;

	/**
	 * Retained object node.
	 */
	private final TreeItem item;

	RefreshItemTask(final RetainedSizeJob job1, final TreeItem treeItem)
	{
		job = job1;
		item = treeItem;
	}

	public void run()
	{
		if (!item.isDisposed())
		{
			RetainedSizeJob.getTreeTable(job).loadItem(item);
		}
	}
}
