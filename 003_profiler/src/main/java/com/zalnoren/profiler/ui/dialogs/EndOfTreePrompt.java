/*
 * Asks on the active shell whether to go on after the search reached the end of the tree. A yes
 * restarts FindDialog.search on the owner thread's view from the first item, ignoring the current
 * selection.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class EndOfTreePrompt implements Runnable {
	final SearchThread owner;

	EndOfTreePrompt(final SearchThread thread) {
		this.owner = thread;
	}

	public void run() {
        final boolean answer = MessageDialog.openQuestion(
            ProfilerUIPlugin.getActiveShell(),
            NLSMessages.messageTitle,
            NLSMessages.findDialogEndOfTree
        );

        if (answer) {                    
            FindDialog.search(SearchThread.getView(owner), true);
        }
	}
}
