package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A class listening the events of the "Browse" button in the XML export dialog
 * 
 */
final class XmlBrowseListener extends SelectionAdapter {
    final XmlExportPanel panel;

    XmlBrowseListener(XmlExportPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when the "Browse" button is clicked
     */
    public void widgetSelected(SelectionEvent event) {
        FileDialog fd = new FileDialog(panel.parent.getShell(), SWT.SAVE);
        // The shared static array is passed to the file dialog.
        fd.setFilterExtensions(XmlExportPanel.filterExtensions);
        // open returns null on cancel, and then the file name text is left unchanged.
        final String fileName = fd.open();
        if (fileName != null) {
            panel.fileNameText.setText(fileName);
        }
        // Focus goes to the panel composite after the dialog whether or not a file was picked.
        panel.fileNameText.getParent().forceFocus();
    }
}
