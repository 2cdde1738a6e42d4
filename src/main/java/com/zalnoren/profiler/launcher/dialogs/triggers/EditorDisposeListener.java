/*
 * When a table item that carries editors is disposed, disposes the editor controls stored in its
 * data map and resets the owner's edited row to -1, so later releaseRow and run() calls find no
 * row to work on.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import java.util.HashMap;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class EditorDisposeListener implements DisposeListener {
	final TriggerTableBase owner;

	EditorDisposeListener(final TriggerTableBase owner_) {
		owner = owner_;
	}

	public void widgetDisposed(DisposeEvent e) {
		HashMap data = (HashMap) e.widget.getData();
		if (data != null) {
			TriggerTableBase.releaseEditors(data);
			TriggerTableBase.setEditedRow(owner, -1);
		}
	}
}
