package com.zalnoren.profiler.uitest;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The small program that the in-workbench tests profile: started in its own VM by the stand-in agent
 * (com.zalnoren.stubs.agent.StandInAgent port=N ProfiledProgram). Its worker thread burns CPU in crunch()
 * and keeps Item objects; its locker thread holds LOCK for good while the waiter thread is blocked on it; its
 * ticker thread enters tick() and then tock() every few seconds (the methods of the triggers' test).
 * Given the argument "bundle" (with an OSGi framework on its class path), it also starts the framework with one
 * bundle whose activator, bundle.Work, runs the bundle's own worker.
 * It ends itself after three minutes in case nobody stops it.
 */
public final class ProfiledProgram {
    /** Of the program's own class, as the monitors dump names it. */
    static final Object LOCK = new Item(0);
    static final List<Item> KEPT = new ArrayList<>();
    /**
     * Volatile, so every crunch() result is written out and the loop's work stays in use.
     */
    static volatile long sink;

    /** The program's own class, kept by the worker: the memory views count its instances and its arrays. */
    public static final class Item {
        final int[] data;
        final Item[] links = new Item[16];

        Item(int size) {
            data = new int[size];
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("bundle")) {
            startBundle();
        }
        start("uitest-locker", () -> {
            synchronized (LOCK) {
                // Holds LOCK for as long as the VM runs; only an interrupt ends this sleep and
                // releases it.
                sleep(Long.MAX_VALUE);
            }
        });
        // The pause lets the locker take LOCK first, so the waiter started next is the one that
        // blocks on it.
        Thread.sleep(200);
        start("uitest-waiter", () -> {
            synchronized (LOCK) {
                sink++;
            }
        });
        start("uitest-worker", () -> {
            while (true) {
                sink += crunch();
                allocate();
            }
        });
        start("uitest-ticker", () -> {
            while (true) {
                tick();
                tock();
                sleep(3000);
            }
        });
        Thread.sleep(180_000);
        System.exit(0);
    }

    static long crunch() {
        long s = sink;
        for (int i = 0; i < 200_000; i++) {
            s = s * 31 + (i ^ (s >>> 7));
        }
        return s;
    }

    /** On the stack longer than the stand-in agent's idle sampling period (500 ms), so each entry is seen. */
    static void tick() {
        sleep(700);
    }

    static void tock() {
        sleep(700);
    }

    static void allocate() {
        for (int i = 0; i < 200; i++) {
            KEPT.add(new Item(64));
        }
        // The worker adds 200 Items per call; past 20,000 the oldest 10,000 go, so KEPT stays
        // between about 10,000 and 20,200 (20,200 drops to 10,200). Only the worker thread touches
        // KEPT.
        if (KEPT.size() > 20_000) {
            KEPT.subList(0, 10_000).clear();
        }
    }

    /**
     * Lays the bundle out in a temporary folder (its manifest and the Work class, copied from this class path
     * and never loaded by this class's loader) and starts it in a new framework.
     */
    static void startBundle() throws Exception {
        Path bundle = Files.createTempDirectory("uitest-bundle");
        String work = "com/zalnoren/profiler/uitest/bundle/Work.class";
        Files.createDirectories(bundle.resolve(work).getParent());
        // The Work class file must be on this class path; it is copied as bytes, never loaded
        // here.
        try (InputStream in = ProfiledProgram.class.getClassLoader().getResourceAsStream(work)) {
            Files.copy(in, bundle.resolve(work));
        }
        Files.createDirectories(bundle.resolve("META-INF"));
        // Import-Package lets the activator resolve the framework's types from the framework.
        Files.write(bundle.resolve("META-INF/MANIFEST.MF"), ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-SymbolicName: com.zalnoren.profiler.uitest.bundle\nBundle-Version: 1.0.0\n"
            + "Bundle-Activator: com.zalnoren.profiler.uitest.bundle.Work\nImport-Package: org.osgi.framework\n").getBytes());
        Map<String, String> config = new HashMap<>();
        // A new storage folder each run, so no bundle cache from an earlier run is reused.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("uitest-osgi").toString());
        // The first FrameworkFactory on the class path is used; without one, next() throws.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        framework.getBundleContext().installBundle("reference:" + bundle.toUri()).start();
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not hold the VM up; the exit after three minutes ends them all.
        t.setDaemon(true);
        t.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ends the thread
        }
    }
}
