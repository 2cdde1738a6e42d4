/*
 * Selection listener for the Close button that ThreadInfoDialog adds to its button bar; selecting
 * that button closes the dialog passed in.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseListener extends SelectionAdapter {
    
    final ThreadInfoDialog dialog;
    
    /**
     * Constructor.
     */
    CloseListener(ThreadInfoDialog dialog) {
        this.dialog = dialog;
    }

    public void widgetSelected(SelectionEvent e) {
        dialog.close();
    }
}
