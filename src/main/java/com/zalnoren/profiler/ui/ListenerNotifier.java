/*
 * Fires every listener of the shared ProfilerListenerRegistry with this ProfilerTarget.
 */
package com.zalnoren.profiler.ui;

class ListenerNotifier implements Runnable {
    private final ProfilerTarget event;

    ListenerNotifier(ProfilerTarget event) {
        this.event = event;
    }


    public void run() {
        ProfilerListenerRegistry.dispatchTo(ProfilerListenerRegistry.getInstance(), event);
    }
}
