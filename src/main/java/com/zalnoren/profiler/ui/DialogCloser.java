/*
 * Closes the dialog stored in dialogHolder[0], so the slot must be filled before run is called.
 */
package com.zalnoren.profiler.ui;

import org.eclipse.jface.dialogs.Dialog;

class DialogCloser implements Runnable {
    private final Dialog[] dialogHolder;

    DialogCloser(Dialog[] dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    public void run() {
        dialogHolder[0].close();
    }
}
