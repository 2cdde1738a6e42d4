/*
 * Runnable that reports a search with no result: it beeps on the plug-in display and then opens an
 * information dialog on the active shell.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class NotFoundNotifier implements Runnable {

  final TreeFinder owner;

  NotFoundNotifier(TreeFinder owner) {
    this.owner = owner;
  }

  /**
   * See Javadoc in {@link Runnable}
   */
  public void run() {
    Display display = ProfilerUIPlugin.getDisplay2();
    // The beep is skipped when there is no display or it is disposed; the dialog still opens.
    if (display != null && !display.isDisposed()) {
      display.beep();
    }
    MessageDialog.openInformation(
        ProfilerUIPlugin.getActiveShell(),
        NLSMessages.messageTitle,
        NLSMessages.findDialogMessageNotFound
    );
  }

}
