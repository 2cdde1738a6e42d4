/*
 * Handles the Browse button of ExportOptionsPanel by opening a save-style file dialog filtered by
 * the panel's FILE_FILTERS and copying the chosen path into the panel's file name field.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

final class BrowseButtonListener extends SelectionAdapter {
    
    final ExportOptionsPanel exportPanel;
    
    BrowseButtonListener(final ExportOptionsPanel exportPanel) {
        super();
        this.exportPanel = exportPanel;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        final Shell shell = exportPanel.parent.getShell();        
        final FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterExtensions(ExportOptionsPanel.FILE_FILTERS);
        final String fileName = dialog.open();         
        // A cancelled file dialog returns null, which leaves the typed name alone; setting the
        // text fires the field's modify listeners.
        if (fileName != null) {
            exportPanel.fileNameText.setText(fileName);
        }
        exportPanel.fileNameText.getParent().forceFocus();
    }
}
