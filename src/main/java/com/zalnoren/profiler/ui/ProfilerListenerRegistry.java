package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Class for registering TargetListeners.   
 * 
 */
public final class ProfilerListenerRegistry {

    private static ProfilerListenerRegistry instance;

    private List listeners;

    // constants                     
    static private final boolean assertionsDisabled
            = !ProfilerListenerRegistry.class.desiredAssertionStatus();

    /** 
     * Creates a new instance of this class. 
     */
    private ProfilerListenerRegistry() {
    }

    /**
     * Lazy creation without locking, so it is only correct when called from one thread; the public
     * entry points assert the UI thread.
     */
    private static ProfilerListenerRegistry getOrCreateInstance() {
        if (instance == null) {
            instance = new ProfilerListenerRegistry();
        }

        return instance;
    }

    /**
     * Registers a TargetListener. 
     * @param l listener instance
     */
    public static void addListener(TargetListener l) {

        // With assertions enabled, registration from a thread without a Display fails.
        if (!assertionsDisabled) {
            if (!(Display.getCurrent() != null)) {
                throw new AssertionError();
            }
        }

        ProfilerListenerRegistry instance = getOrCreateInstance();

        instance.doAddListener(l);
    }

    /**
     * A listener that is added twice is notified twice.
     */
    private synchronized void doAddListener(final TargetListener l) {

        if (listeners == null) {
            listeners = new ArrayList();
        }

        listeners.add(l);
    }

    /**
     * Deregisters a TargetListener. 
     * @param l TargetListener
     */
    public static void removeListener(TargetListener l) {
        if (!assertionsDisabled) {
            if (!(Display.getCurrent() != null)) {
                throw new AssertionError();
            }
        }

        ProfilerListenerRegistry instance = getOrCreateInstance();

        instance.doRemoveListener(l);
    }

    synchronized private void doRemoveListener(TargetListener l) {
        if (listeners == null) {
            return;
        }

        // Removes one occurrence; removing before any add does nothing.
        listeners.remove(l);
    }

    /**
     * Fires all registered listeners.
     * @param target ProfilerTarget instance
     */
    public static void notifyAsync(ProfilerTarget target) {
        // Despite the name, this runs the notification through runSync.
        ProfilerUIPlugin.runSync(new ListenerNotifier(target));
    }

    /**
     * Dispatches specified ProfilerTarget to the listener in the UI thread. 
     * @param target ProfilerTarget instance
     */
    synchronized private void fireListeners(final ProfilerTarget target) {

        if (listeners == null) {
            return;
        }

        // Holds the lock while calling listeners; a copy is walked, so a listener that adds or removes
        // listeners from inside onTargetChanged does not change the list being walked.
        List snapshot = new ArrayList(listeners);
        for (int i = 0; i < snapshot.size(); i++) {
            ((TargetListener)snapshot.get(i)).onTargetChanged(target);
        }

    }

    static ProfilerListenerRegistry getInstance() {
        return ProfilerListenerRegistry.getOrCreateInstance();
    }

    static void dispatchTo(final ProfilerListenerRegistry self, final ProfilerTarget target) {
        self.fireListeners(target);
    }

}
