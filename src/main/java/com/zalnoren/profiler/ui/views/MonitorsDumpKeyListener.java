/*
 * Lets F5 in the monitors dump view run the view's dump action.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Runs the monitors dump action on a bare F5.
 */
class MonitorsDumpKeyListener extends KeyAdapter {
	final MonitorsDumpView view;

	MonitorsDumpKeyListener(final MonitorsDumpView view) {
		this.view = view;
	}

	public void keyPressed(KeyEvent e) {
		// F5 with any modifier is ignored, and a disabled action is not run.
		if (e.keyCode == SWT.F5 && e.stateMask == SWT.NONE && MonitorsDumpView.getDumpAction(view).isEnabled()) {
			MonitorsDumpView.getDumpAction(view).run();
		}
	}

}
