/*
 * Tells the user the search text was not found. It beeps only when the display exists and is not
 * disposed, then shows an information dialog on ProfilerUIPlugin.getShell rather than the active
 * shell.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class NotFoundNotifier implements Runnable {
	final SearchThread owner;

	NotFoundNotifier(final SearchThread thread) {
		this.owner = thread;
	}

	public void run() {
        final Display display = ProfilerUIPlugin.getDisplay();
        
        if (display != null && !display.isDisposed()) {
            display.beep();
        }

        MessageDialog.openInformation(
            ProfilerUIPlugin.getShell(),
            NLSMessages.messageTitle,
            NLSMessages.findDialogMessageNotFound
        );
	}
}
