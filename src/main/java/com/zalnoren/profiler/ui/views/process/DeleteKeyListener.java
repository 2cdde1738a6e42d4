package com.zalnoren.profiler.ui.views.process;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * A key listener that handles the Delete key in the process view.
 */
class DeleteKeyListener extends KeyAdapter {

    private final ProcessView view;

    DeleteKeyListener(final ProcessView view) {
        this.view = view;
    }
    @Override
    public void keyPressed(final KeyEvent e) {
        // Only a bare Delete triggers this; with any modifier held the key is passed on unchanged.
        if (e.character == SWT.DEL && e.stateMask == 0) {
            view.getAction("processTerminateRemove").run();
            // Marks the key as consumed so the widget does not handle Delete a second time.
            e.doit = false; // we're done
        }
    }
}
