package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A class listening the selection events in the checkbox buttons 
 * of the data groups in the XML export dialog
 * 
 */
final class StackOptionsListener extends SelectionAdapter {
    final XmlExportPanel panel;

    StackOptionsListener(XmlExportPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when one of the processed checkboxes is activated or deactivated
     */
    public void widgetSelected(SelectionEvent event) {
        // Stack trace is enabled while at least one data box is checked. Its checked state is left
        // as it is.
        panel.stackTraceButton.setEnabled(panel.memoryButton.getSelection() || panel.cpuButton.getSelection()
                || panel.vmButton.getSelection() || panel.threadsButton.getSelection()
                || panel.heapButton.getSelection() || panel.monitorsButton.getSelection());
    }
}
