/*
 * Sets the monitor's task name to a waiting message that includes the owning target's port. It
 * then creates a blocked-jobs dialog for that monitor and hands the dialog back through a
 * one-element holder array.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.internal.progress.BlockedJobsDialog;

/**
 * Runnable job that creates a <code>BlockedJobsDialog</code>.
 */
class BlockedJobsRunnable implements Runnable {

  final ProfilerTarget owner;
  /**
   * The caller reads the created dialog from element 0 after this runnable has run.
   */
  private final Dialog[]     dialogHolder;
  private final IProgressMonitor monitor;

  BlockedJobsRunnable(final ProfilerTarget owner, final Dialog[] dialogHolder,
                      final IProgressMonitor monitor) {
    this.owner      = owner;
    this.dialogHolder = dialogHolder;
    this.monitor    = monitor;
  }

  public void run() {
    monitor.setTaskName(NLS.bind(NLSMessages.waitForApplication,
                      new Integer(ProfilerTarget.getPortOf(owner))));
    // The dialog's status carries the plugin's symbolic name and the start-remote-application
    // message.
    dialogHolder[0] = BlockedJobsDialog.createBlockedDialog(null, monitor,
        new Status(IStatus.OK, ProfilerUIPlugin.getSymbolicName2(), NLSMessages.startRemoteApplication));
  }
}
