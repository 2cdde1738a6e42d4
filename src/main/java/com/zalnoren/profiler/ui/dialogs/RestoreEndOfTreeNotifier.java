/*
 * Asks, on the active shell, whether to go on after a selection restore ran past the last root
 * item; a yes restarts the search from the first item of the view that the restorer's search
 * thread covered.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

class RestoreEndOfTreeNotifier implements Runnable {
    final SelectionRestorer restorer;
    
    RestoreEndOfTreeNotifier(final SelectionRestorer restorer) {
        this.restorer = restorer;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        if (MessageDialog.openQuestion(ProfilerUIPlugin.getActiveShell(), 
                NLSMessages.messageTitle, NLSMessages.findDialogEndOfTree)) {
            FindDialog.search(TreeFinder.getView(restorer.searchThread), true);
        }
    }
}
