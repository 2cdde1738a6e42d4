package com.zalnoren.profiler.ui.dialogs;

import org.eclipse.swt.widgets.Event;

/**
 * Sends the end-of-search event, type 1, with the finished thread as its data, to that thread's
 * listener.
 */
class NotifyListenerTask implements Runnable {
    final TreeFinder searchThread;
    
    NotifyListenerTask(final TreeFinder searchThread) {
        this.searchThread = searchThread;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        final Event event = new Event();
        event.data = searchThread;
        // type 1 signals the end of a search to the listener
        event.type = 1;
        TreeFinder.getListener(searchThread).handleEvent(event);            
    }
}
