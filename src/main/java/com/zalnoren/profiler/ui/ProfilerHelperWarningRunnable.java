/*
 * Warns the user about a profiler-helper problem, with the reason text chosen from the record's
 * status. The dialog has a toggle, and its state is saved as a preference once the dialog closes.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.records.ClassLoaderRecord;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;

/**
 * Runnable job that warns the user about problems with
 * the profiler helper.
 */
class ProfilerHelperWarningRunnable implements Runnable {

  final ProfilerTarget owner;
  private final ClassLoaderRecord   dumpStatus;

  ProfilerHelperWarningRunnable(final ProfilerTarget owner,
    final ClassLoaderRecord dumpStatus) {
    this.owner      = owner;
    this.dumpStatus = dumpStatus;
  }

  public void run() {
    final Shell shell = ProfilerUIPlugin.getActiveShell();
    String message = NLSMessages.toStringErrUnav + "\n";
    // A status of 2 selects the version reason text; any other status selects the unavailability
    // reason.
    if (dumpStatus.status == 2) {
      message += NLSMessages.toStringErrVerReason;
    } else {
      message += NLSMessages.toStringErrUnavReason;
    }
    // Passing a null store and key keeps the dialog from saving the toggle itself; it is saved
    // explicitly below.
    final MessageDialogWithToggle warning =
      MessageDialogWithToggle.openWarning(shell,
                                          NLSMessages.messageTitle,
                                          message,
                                          NLSMessages.profilerPreferencePageWarningProfilerHelper,
                                          false,
                                          null,
                                          null);
    // Stored whether the toggle was checked or not, so an unchecked box overwrites an earlier
    // true.
    ProfilerUIPlugin.getInstance().getPreferenceStore().setValue(
      "warning.profiler_helper",
      warning.getToggleState());
  }
}
