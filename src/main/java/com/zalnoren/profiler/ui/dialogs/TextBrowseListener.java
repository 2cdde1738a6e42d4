package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A class listening the events of the "Browse" button in the text export dialog
 * 
 */
final class TextBrowseListener extends SelectionAdapter {
    final TextExportPanel panel;

    TextBrowseListener(TextExportPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when the "Browse" button is clicked
     */
    public void widgetSelected(SelectionEvent event) {
        FileDialog fd = new FileDialog(panel.parent.getShell(), SWT.SAVE);
        // The last pattern, "*", lets the user pick any file beyond the .txt and .csv filters.
        final String PATTERN = "*"; //$NON-NLS-1$
        final String PATTERN_TXT = "*.txt"; //$NON-NLS-1$
        fd.setFilterExtensions(new String[] {PATTERN_TXT, "*.csv", PATTERN}); //$NON-NLS-1$
        // open returns null when the user cancels, and then the text is left as it was.
        final String fileName = fd.open();
        if (fileName != null) {
            panel.fileNameText.setText(fileName);
        }
        // Focus goes to the panel composite whether or not a file was picked.
        panel.fileNameText.getParent().forceFocus();
    }
}
