package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A class listening the selection events in the
 * "Heap" group's checkbox button in the text export dialog
 * 
 */
class HeapToggleListener extends SelectionAdapter {
    final TextExportPanel panel;
    private final boolean heapAvailable;

    HeapToggleListener(TextExportPanel panel, boolean heapAvailable) {
        this.panel = panel;
        this.heapAvailable = heapAvailable;
    }

    /**
     * Called when the "Heap" group's checkbox is activated or deactivated
     */
    public void widgetSelected(SelectionEvent event) {
        // heapAvailable is fixed when the listener is made, so an unavailable heap box never
        // enables the references box.
        panel.heapOutRefsButton.setEnabled(heapAvailable && panel.heapButton.getSelection());
    }
}
