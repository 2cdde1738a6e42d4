package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A class listening the events of the delimiter widget and setting the text
 * accordingly
 * 
 */
final class DelimiterListener extends SelectionAdapter {
    final TextExportPanel panel;

    DelimiterListener(TextExportPanel panel) {
        this.panel = panel;
    }

    public void widgetSelected(SelectionEvent event) {
        // The index is -1 when nothing in the list is selected, for example after typing; then the
        // text is left as typed.
        int index = panel.delimiterCombo.getSelectionIndex();
        if (index >= 0) {
            // Indices in the combo match rows of separatorOptions because the combo was filled in
            // that order.
            panel.delimiterCombo.setText(TreeTableClipboard.separators[index][1]);
        }
    }
}
