package com.zalnoren.profiler.ui.treetable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Passes the pressed state of the Shift key to the view.
 */
final class KeyToggleListener implements Listener {

    final TreeTableView view;

    KeyToggleListener(TreeTableView view) {
        this.view = view;
    }

    public void handleEvent(Event event) {
        if (event.keyCode == SWT.SHIFT) {
            // KeyDown reports Shift as pressed and any other event type, such as KeyUp, as
            // released.
            TreeTableView.setKeyState(view, (event.type == SWT.KeyDown));
        }
    }
}
