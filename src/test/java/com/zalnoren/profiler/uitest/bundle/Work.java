package com.zalnoren.profiler.uitest.bundle;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle that ProfiledProgram starts in an OSGi framework (loaded by the bundle's own
 * class loader): the bundle's worker thread burns CPU in work() and keeps int arrays, so the bundle views
 * show the bundle's time and memory.
 */
public final class Work implements BundleActivator, Runnable {
    private final List<int[]> kept = new ArrayList<>();
    private volatile long sink;

    public void start(BundleContext context) {
        Thread t = new Thread(this, "uitest-bundle-worker");
        t.setDaemon(true);
        t.start();
    }

    public void stop(BundleContext context) {
    }

    public void run() {
        while (true) {
            // The result goes into a volatile field, so the loop cannot be dropped as dead code.
            sink += work();
        }
    }

    long work() {
        long s = sink;
        for (int i = 0; i < 200_000; i++) {
            s = s * 31 + (i ^ (s >>> 7));
        }
        for (int i = 0; i < 200; i++) {
            kept.add(new int[64]);
        }
        // Each call keeps 200 more arrays, so past 20,000 the oldest 10,000 are dropped. Memory
        // stays bounded while allocation goes on.
        if (kept.size() > 20_000) {
            kept.subList(0, 10_000).clear();
        }
        return s;
    }
}
