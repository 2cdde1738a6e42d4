package com.zalnoren.profiler.uitest;

import java.util.ArrayList;
import java.util.List;

/**
 * The small program that the in-workbench tests profile: started in its own VM by the stand-in agent
 * (com.zalnoren.stubs.agent.StandInAgent port=N ProfiledProgram). Its worker thread burns CPU in crunch()
 * and keeps Item objects; its locker thread holds LOCK for good while the waiter thread is blocked on it.
 * It ends itself after three minutes in case nobody stops it.
 */
public final class ProfiledProgram {
    static final Object LOCK = new Object();
    static final List<Item> KEPT = new ArrayList<>();
    static volatile long sink;

    /** The program's own class, kept by the worker: the memory views count its instances. */
    public static final class Item {
        final int[] data;

        Item(int size) {
            data = new int[size];
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start("uitest-locker", () -> {
            synchronized (LOCK) {
                sleep(Long.MAX_VALUE);
            }
        });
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

    static void allocate() {
        for (int i = 0; i < 200; i++) {
            KEPT.add(new Item(64));
        }
        if (KEPT.size() > 20_000) {
            KEPT.subList(0, 10_000).clear();
        }
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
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
