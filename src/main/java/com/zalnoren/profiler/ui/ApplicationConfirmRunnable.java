/*
 * Shows a confirm dialog on the UI thread about the started application, choosing the text by
 * whether the owning target is local. A declined dialog is reported back through a one-element
 * flag array.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Runnable job for showing a confirmation dialog about
 * the started application.
 */
class ApplicationConfirmRunnable implements Runnable {

  final ProfilerTarget owner;
  /**
   * One-element array shared with the caller; only element 0 is written, and only to set it to
   * true.
   */
  private final boolean[]    cancelFlag;

  ApplicationConfirmRunnable(final ProfilerTarget owner,
                             final boolean[] cancelFlag) {
    this.owner = owner;
    this.cancelFlag = cancelFlag;
  }

  public void run() {
    // ok by default
    boolean result = true;
    if (ProfilerTarget.isLocalOf(owner)) {
      result =
        MessageDialog.openConfirm(null, NLSMessages.messageTitle,
                                  NLSMessages.processViewApplicationClient);
    } else {
      result =
        MessageDialog.openConfirm(null, NLSMessages.messageTitle,
                                  NLSMessages.processViewApplicationSuspended);
    }
    // Only a refusal writes the flag, so a caller's earlier value stays in place when the user
    // confirms.
    if (!result) {
      cancelFlag[0] = true;
    }
  } 

}
