/*
 * Runs the view's refresh action when F5 is pressed with no modifier keys held, and only while
 * that action is enabled.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class BundlesKeyListener extends KeyAdapter {
	final BundlesView view;

	BundlesKeyListener(final BundlesView view) {
		this.view = view;
	}

	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.F5 && e.stateMask == SWT.NONE && BundlesView.getRefreshAction(view).isEnabled()) {
			BundlesView.getRefreshAction(view).run();
		}
	}

}
