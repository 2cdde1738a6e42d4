/*
 * Shows an error dialog that appends the throwable's message to the input-error text.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.jface.dialogs.MessageDialog;

class ErrorDialogRunnable implements Runnable {

  final ProfilerTarget owner;
  private final Throwable      error;

  ErrorDialogRunnable(final ProfilerTarget owner,
                      final Throwable error) {
    this.owner = owner;
    this.error = error;
  }

  public void run() {
    String msg = error.getLocalizedMessage();
    // Falls back to toString when the throwable has no localized message, so the dialog always has
    // text to show.
    if (msg == null) {
      msg = error.toString();
    }
    MessageDialog.openError(
      null, NLSMessages.messageTitle,
      NLSMessages.inputError + msg);
  }
}
