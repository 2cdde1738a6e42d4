/*
 * Shows an error dialog whose text is the input-error message followed by a description of the
 * throwable.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.jface.dialogs.MessageDialog;

class InputErrorDialog implements Runnable {
    final ProfilerTarget owner;
    private final Throwable error;

    InputErrorDialog(ProfilerTarget owner, Throwable error) {
        this.owner = owner;
        this.error = error;
    }

    public void run() {
        String msg = error.getLocalizedMessage();
        // Throwable.toString, which includes at least the class name, is used when there is no
        // localized message.
        if (msg == null) {
            msg = error.toString();
        }
        MessageDialog.openError(
                null,
                NLSMessages.messageTitle,
                NLSMessages.inputError + msg);
    }
}
