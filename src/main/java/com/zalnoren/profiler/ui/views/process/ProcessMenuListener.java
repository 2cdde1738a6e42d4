/*
 * Forwards each menu about-to-show callback to ProcessTreeViewer.fillContextMenu along with its
 * viewer, so the menu is refilled every time it opens.
 */
package com.zalnoren.profiler.ui.views.process;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

class ProcessMenuListener
	implements IMenuListener
{
	final ProcessTreeViewer viewer;

	ProcessMenuListener(ProcessTreeViewer viewer) {
		super();
		this.viewer= viewer;
	}

	public void menuAboutToShow(IMenuManager menu) {
		ProcessTreeViewer.fillContextMenu(viewer, menu);
	}
}
