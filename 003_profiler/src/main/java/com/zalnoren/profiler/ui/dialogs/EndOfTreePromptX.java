/*
 * Asks the same end-of-tree question as EndOfTreePrompt, but reaches the view through the
 * SearchOwner's search thread. A yes restarts the search from the top item of that view.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class EndOfTreePromptX implements Runnable {
	final SearchOwner owner;

	EndOfTreePromptX(final SearchOwner thread) {
		this.owner = thread;
	}

	public void run() {
        final boolean answer = MessageDialog.openQuestion(
            ProfilerUIPlugin.getActiveShell(),
            NLSMessages.messageTitle,
            NLSMessages.findDialogEndOfTree
        );

        if (answer) {                    
            FindDialog.search(SearchThread.getView(SearchOwner.getSearchThread(owner)), true);
        }
	}
}
