/*
 * Handles a search thread's end event, which has type 1. It re-enables an open dialog's controls
 * only if no newer search has replaced the finished one, and clears the recorded thread when it is
 * the one that finished. Once no dialog remains, it also unregisters the tree controller.
 */
package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SearchEventListener implements Listener {
    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(final Event event) {
        if (event.type != 1) {
            return;
        }
        
        if (FindDialog.getInstance() != null && (FindDialog.getSearchThread() == null 
                || FindDialog.getSearchThread() == event.data)) {
                FindDialog.setControlsEnabledFor(FindDialog.getInstance(), true);
            }                
        
        if (FindDialog.getSearchThread() == event.data) {
            FindDialog.setSearchThread(null);
        }
        
        if (FindDialog.getTreeController() != null && FindDialog.getInstance() == null) {
            ViewPartListener.unregisterFor(FindDialog.getTreeController());
            FindDialog.setTreeController(null);
        }
    }
}
