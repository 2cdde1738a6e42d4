package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A runnable chain for updating the target views.
 *
 */
public final class ViewUpdateScheduler implements Runnable
{
    /** Self reference to the singleton scheduler instance */
    private static final ViewUpdateScheduler instance = new ViewUpdateScheduler();

    /** The targets that should be updated. */
    private static final List views = new ArrayList();

    /** The views that should get an update notification. */
    private static final List listeners = new ArrayList();

    /**
     * Schedules an update for the passed view.
     *
     * @param view  The view to be updated.
     */
    public static void addView(ProfilerTarget view)
    {
        // The views list lock also guards the listeners list and the whole of run().
        synchronized (views)
        {
            views.add(view);
        }
        // Each add triggers an update; the periodic loop keeps running only while views remain.
        scheduleUpdate();
    }

    /**
     * Removes the view from the list of views
     * to be updated on a regular basis.
     *
     * @param view  The view to be excluded from
     *              the scheduler.
     */
    public static void removeView(ProfilerTarget view)
    {
        synchronized (views)
        {
            views.remove(view);
        }
    }

    /**
     * Adds the listener to the list of listeners
     * that will be notified about refresh.
     *
     * @param listener  The listener to be registered.
     */
    static void addListener(ViewController listener)
    {
        synchronized (views)
        {
            listeners.add(listener);
        }
        scheduleUpdate();
    }

    /**
     * Removes the listener from the list of listeners
     * that will be notified about refresh.
     *
     * @param listener  The listener to be excluded.
     */
    static void removeListener(ViewController listener)
    {
        synchronized (views)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Calls clearData on all views
     * and notifies all listeners.
     */
    public void run()
    {
        // Update all views.
        synchronized (views)
        {
            for (int i = 0; i < views.size(); i++)
            {
                final ProfilerTarget profileTarget = (ProfilerTarget)views.get(i);
                final ProfileSession eventStats = profileTarget.getStatistics();

                if (eventStats != null)
                {
                    // The statistics are read under the session's own lock so loaders are not
                    // changed while being enumerated.
                    synchronized (eventStats.getLock())
                    {
                        // Loaders are reported only while the statistics are empty.
                        if (eventStats.isEmpty())
                        {
                            final Enumeration e = eventStats.getNames();

                            while (e.hasMoreElements())
                            {
                                final LoaderInfo trackedLoader = (LoaderInfo)e.nextElement();

                                // Report each loader only once.
                                if (trackedLoader != null && trackedLoader.flags == 0)
                                {
                                    // Status is set before recording so that later passes skip
                                    // this loader.
                                    trackedLoader.flags = 1;
                                    profileTarget.recordSample(trackedLoader.object.hashKey, trackedLoader.object.intKey,
                                        eventStats.getSnapshot().lastTicks);
                                }
                            }
                        }
                    }
                }
                // A failure to clear one view must not stop the update of the others.
                try
                {
                    profileTarget.clearData();
                } catch (RuntimeException ioe)    // ignore
                {
                }
            }

            // Notify all listeners.
            for (int i = 0; i < listeners.size(); i++)
                ((ViewController)listeners.get(i))
                    .scheduleUpdate(2);

            // Schedule another update.
            if (!views.isEmpty())
                scheduleRefresh();
        }
    }

    private static void scheduleUpdate()
    {
        ProfilerUIPlugin.runSync(new ViewUpdateTask());
    }

    private static void scheduleRefresh()
    {
        // The preference is in seconds, for example 2 gives a delay of 2000 ms.
        ProfilerUIPlugin.runAfter(ProfilerPreferencePage.getAutoRefreshInterval() * 1000, instance);
    }

    static void reschedule()
    {
        scheduleRefresh();
    }
}
