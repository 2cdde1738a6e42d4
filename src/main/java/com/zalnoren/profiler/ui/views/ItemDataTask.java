/*
 * Reads a tree item's data into result. RetainedSizeJob runs it through runSync so the widget is
 * read on the UI thread.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ui.dialogs.ResultTask;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Reads the data of a tree item.
 */
class ItemDataTask extends ResultTask
{

	final RetainedSizeJob job;

	private final TreeItem item;

	ItemDataTask(final RetainedSizeJob job1, final TreeItem treeItem)
	{
		super(null);
		job = job1;
		item = treeItem;
	}

	public void run()
	{
		// A disposed item leaves result unassigned.
		if (item.isDisposed())
		{
			return;
		}
		result = item.getData();
	}
}
