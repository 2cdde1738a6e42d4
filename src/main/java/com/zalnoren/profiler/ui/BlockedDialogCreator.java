/*
 * Names the progress task with a wait-for-application message that carries the owner's port. It
 * then creates a blocked-jobs dialog on that monitor and stores it in dialogHolder[0], so the
 * caller can close it later.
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

class BlockedDialogCreator implements Runnable {
    final ProfilerTarget owner;
    private final Dialog[] dialogHolder;
    private final IProgressMonitor monitor;

    BlockedDialogCreator(ProfilerTarget owner, Dialog[] dialogHolder, IProgressMonitor monitor) {
        this.owner = owner;
        this.dialogHolder = dialogHolder;
        this.monitor = monitor;
    }

    public void run() {
        // The port is boxed as an Integer because NLS.bind takes an Object binding.
        monitor.setTaskName(NLS.bind(NLSMessages.waitForApplication, new Integer(ProfilerTarget.getPortOf(owner))));
        // The OK status carrying startRemoteApplication is the reason the blocked dialog shows,
        // and no parent shell is given.
        dialogHolder[0] = BlockedJobsDialog.createBlockedDialog(null, monitor,
            new Status(IStatus.OK, ProfilerUIPlugin.getSymbolicName2(), NLSMessages.startRemoteApplication));
    }
}
