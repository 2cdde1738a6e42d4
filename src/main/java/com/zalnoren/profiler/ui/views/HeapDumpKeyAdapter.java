/*
 * Lets F5 pressed without modifier keys run the heap dump view's refresh action, but only while
 * that action is enabled; other keys are ignored.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class HeapDumpKeyAdapter extends KeyAdapter
{

	final HeapDumpView view;

	HeapDumpKeyAdapter(final HeapDumpView heapview)
	{
		view = heapview;
	}

	public void keyPressed(final KeyEvent event)
	{
		if (event.keyCode == SWT.F5 && event.stateMask == SWT.NONE && 
			HeapDumpView.getRefreshAction(view).isEnabled()) 
		  {
			HeapDumpView.getRefreshAction(view).run();
		  }
	}
}
