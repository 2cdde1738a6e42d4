package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Passes the pressed state of the Shift key to the view.
 */
public final class KeyToggleListener implements Listener {

    final TreeTable view;

    public KeyToggleListener(TreeTable view) {
        this.view = view;
    }

    public void handleEvent(Event event) {
        if (event.keyCode == SWT.SHIFT) {
            // KeyDown reports Shift as pressed and any other event type, such as KeyUp, as
            // released.
            view.setSecondarySort(event.type == SWT.KeyDown);
        }
    }
}
