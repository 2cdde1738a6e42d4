/*
 * Shows a warning dialog, with or without a toggle depending on the flag given at construction.
 * When the toggle is shown, its final state is saved under the supplied preference key.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;

/**
 * Runnable job that issues a warning dialog, with possible toggle button.
 */
class WarningDialogRunnable implements Runnable {

  final ProfilerTarget owner;
  private final boolean      showToggle;
  private final String       message;
  private final String       toggleMessage;
  private final String       preferenceKey;
  
  WarningDialogRunnable(final ProfilerTarget owner,
                        final boolean showToggle,
                        final String message,
                        final String toggleMessage,
                        final String preferenceKey) {
    this.owner         = owner;
    this.showToggle    = showToggle;
    this.message       = message;
    this.toggleMessage = toggleMessage;
    this.preferenceKey = preferenceKey;
  }

  public void run() {
    // The toggle form uses the active shell as parent; the plain form opens without a parent
    // shell.
    if (showToggle) {
      final MessageDialogWithToggle warning =
        MessageDialogWithToggle.openWarning(ProfilerUIPlugin.getActiveShell(),
                                            NLSMessages.messageTitle,
                                            message,
                                            toggleMessage,
                                            false,
                                            null,
                                            null);
      // Written after the dialog closes, whether the toggle was checked or not; the dialog itself
      // gets no store or key.
      ProfilerUIPlugin.getInstance().getPreferenceStore().setValue(
        preferenceKey, warning.getToggleState());
      } else {
        // No preference is touched in this branch, so toggleMessage and preferenceKey go unused.
        MessageDialog.openWarning(null, NLSMessages.messageTitle, message);
      }
  }
}
