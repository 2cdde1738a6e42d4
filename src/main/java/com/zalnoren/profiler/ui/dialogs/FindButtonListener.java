/*
 * Handles the Find button by passing the dialog it was created for to FindDialog.addHistoryEntry;
 * createButtonsForButtonBar builds one such listener per dialog.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FindButtonListener extends SelectionAdapter {
    final FindDialog findDialog;
    
    FindButtonListener(final FindDialog findDialog) {
        super();
        this.findDialog = findDialog;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(final SelectionEvent e) {
        FindDialog.addHistoryEntry(findDialog);
    }
}
