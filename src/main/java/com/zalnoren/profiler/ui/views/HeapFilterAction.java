/*
 * Switches a HeapDumpView to the filter mode given at construction. When the action ends up
 * checked, it stops any running find, stores the new mode, resets the viewer filters when entering
 * or leaving mode 1, and schedules a view update.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ui.dialogs.FindDialog;

import org.eclipse.jface.action.Action;

/**
 * Heap filter actions.
 */
class HeapFilterAction extends Action
{

	final HeapDumpView view;

	/**
	 * The new filter mode.
	 */
	private final int mode;

	HeapFilterAction(final HeapDumpView heapview, final String name, 
                                                final int style, 
                                                final int newMode)
	{
		super(name, style);
		view = heapview;
		mode = newMode;
	}

	public void run()
	{
		// Captured before setMode overwrites the old mode. Moving from mode 1 to 2, or from 2 to
		// 1, both give true.
		boolean isUnfiltered = HeapDumpView.getMode(view) == 1 || mode == 1;
		
		HeapDumpView.setMode(view, mode);
		if (isChecked())
		{
			FindDialog.stopSearch();
			HeapDumpView.storeMode(HeapDumpView.getMode(view));
			if (isUnfiltered)
			{
				HeapDumpView.getTreeViewer(view).resetFilters(true);
			}
			view.scheduleUpdate(103);
		}
	}
}
