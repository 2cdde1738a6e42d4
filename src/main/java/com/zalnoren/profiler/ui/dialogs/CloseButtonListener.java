/*
 * Closes the find dialog when Close is pressed, going through FindDialog.close so that the history
 * is saved and the search resources are released.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseButtonListener extends SelectionAdapter {
    final FindDialog findDialog;
    
    CloseButtonListener(final FindDialog findDialog) {
        super();
        this.findDialog = findDialog;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(final SelectionEvent e) {
        findDialog.close();
    }
}
