/*
 * Shows an OK/Cancel confirmation whose text depends on whether the owner is local, and sets
 * cancelled[0] when the user declines.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.jface.dialogs.MessageDialog;

class ApplicationConfirmDialog implements Runnable {
    final ProfilerTarget owner;
    private final boolean[] cancelled;

    ApplicationConfirmDialog(ProfilerTarget owner, boolean[] cancelled) {
        this.owner = owner;
        this.cancelled = cancelled;
    }

    public void run() {
        if (!MessageDialog.openConfirm(
                null,
                NLSMessages.messageTitle,
                ProfilerTarget.isLocalOf(owner)
                    ? NLSMessages.processViewApplicationClient
                    : NLSMessages.processViewApplicationSuspended)) {
            // The flag is only ever set to true here, never reset, so a fresh boolean[1] reads
            // false after OK.
            cancelled[0] = true;
        }
    }
}
