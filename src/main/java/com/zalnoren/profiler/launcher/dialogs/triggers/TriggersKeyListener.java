/*
 * Removes the selected trigger rows when the Delete key is pressed in the table; other keys are
 * ignored.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class TriggersKeyListener extends KeyAdapter {

	final TriggersTab tab;

	TriggersKeyListener(TriggersTab tab) {
		this.tab = tab;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.DEL) {
		    TriggersTab.removeSelectedOf(tab);
		}
	}
}
