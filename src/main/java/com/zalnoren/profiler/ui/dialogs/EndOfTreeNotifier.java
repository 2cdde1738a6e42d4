/*
 * Asks the user, in a question box on the active shell, whether to continue once the search has
 * reached the end of the tree; a yes restarts the search from the first item of the same view.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class EndOfTreeNotifier implements Runnable {
    final TreeFinder searchThread;
    
    EndOfTreeNotifier(final TreeFinder searchThread) {
        this.searchThread = searchThread;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        if (MessageDialog.openQuestion(ProfilerUIPlugin.getActiveShell(), 
                NLSMessages.messageTitle, NLSMessages.findDialogEndOfTree)) {
            FindDialog.search(TreeFinder.getView(searchThread), true);
        }
    }
}
