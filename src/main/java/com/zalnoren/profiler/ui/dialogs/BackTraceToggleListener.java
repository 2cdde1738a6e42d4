package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A class listening the selection events in the
 * "Cpu" group's checkbox button in the XML export dialog
 * 
 */
class BackTraceToggleListener extends SelectionAdapter {
  final XmlExportPanel panel;
  private final boolean backTraceAvailable;

  BackTraceToggleListener(XmlExportPanel panel, boolean backTraceAvailable) {
    this.panel = panel;
    this.backTraceAvailable = backTraceAvailable;
  }

  /**
   * Called when the "Cpu" group's checkbox is activated or deactivated
   */
  public void widgetSelected(SelectionEvent event) {
    // backTraceAvailable is fixed when the listener is made, so unavailable back traces stay
    // disabled.
    panel.backTraceButton.setEnabled(backTraceAvailable && panel.cpuButton.getSelection());
  }
}
