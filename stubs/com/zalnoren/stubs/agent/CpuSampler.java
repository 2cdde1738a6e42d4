package com.zalnoren.stubs.agent;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stand-in agent's "prof cpu sampling" thread. Every period it takes the stacks of all threads
 * (Thread.getAllStackTraces), announces new threads and classes and reports ended threads and unloaded
 * classes. While a CPU sampling session runs it sends one record 24 (thread, frames, count 1) per
 * runnable thread. While a CPU timing session runs it follows each thread's stack from sample to sample
 * and, when a frame has left the stack, sends record 28 (thread, depth from the root, method, time in ms
 * the frame was seen on the stack): timing measured by sampling, not by method entry and exit events.
 * Every period it also hands the stacks to the method triggers (see {@link Triggers}).
 */
final class CpuSampler extends Thread {
    private static final int IDLE_PERIOD = 500;

    private final Catalog catalog;
    private final Wire wire;
    private final Instrumentation inst;
    private final Triggers triggers;
    private volatile boolean running = true;
    private volatile boolean sampling;
    private volatile boolean timing;
    private volatile int period = IDLE_PERIOD;
    private volatile int depth = 30;
    private long lastClassScan;

    /** Per thread: the methods on its stack from the root down, and since when each one is there. */
    private final Map<Thread, List<int[]>> open = new HashMap<>();

    CpuSampler(Catalog catalog, Wire wire, Instrumentation inst, Triggers triggers) {
        super("prof cpu sampling");
        setDaemon(true);
        this.catalog = catalog;
        this.wire = wire;
        this.inst = inst;
        this.triggers = triggers;
    }

    void setDepth(int depth) {
        this.depth = Math.max(1, depth);
    }

    /** Starts or stops sampling (record 24) and sets the period in ms (at least 5). */
    synchronized void setSampling(boolean on, int rate) {
        sampling = on;
        adjust(rate);
    }

    /** Starts or stops timing (record 28); stopping reports the frames still on the stacks. */
    synchronized void setTiming(boolean on, int rate) throws IOException {
        if (!on && timing) {
            int now = wire.ticks();
            for (Map.Entry<Thread, List<int[]>> e : open.entrySet()) {
                exit(e.getKey(), e.getValue(), 0, now);
            }
            open.clear();
        }
        timing = on;
        adjust(rate);
    }

    private void adjust(int rate) {
        period = (sampling || timing) ? Math.max(rate, 5) : IDLE_PERIOD;
        interrupt();
    }

    void shutdown() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                // the triggers' actions are carried out outside the sampler's lock
                triggers.check(sample());
            } catch (IOException e) {
                return; // connection gone
            }
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                // period changed or shutting down
            }
        }
    }

    private synchronized Map<Thread, StackTraceElement[]> sample() throws IOException {
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        int ticks = wire.ticks();
        if (timing) {
            // the frames of ended threads have all returned; reported before the thread end record
            for (Iterator<Map.Entry<Thread, List<int[]>>> it = open.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Thread, List<int[]>> e = it.next();
                if (!stacks.containsKey(e.getKey())) {
                    exit(e.getKey(), e.getValue(), 0, ticks);
                    it.remove();
                }
            }
        }
        catalog.refreshThreads(stacks.keySet());
        catalog.reportUnloaded();
        long now = System.currentTimeMillis();
        if (inst != null && now - lastClassScan >= 1000) {
            lastClassScan = now;
            for (Class<?> c : inst.getAllLoadedClasses()) {
                catalog.classId(c);
            }
        }
        if (!sampling && !timing) {
            return stacks;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : stacks.entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] stack = e.getValue();
            if (StandInAgent.isOwnThread(t) || stack.length == 0) {
                continue;
            }
            int tid = catalog.threadId(t);
            if (sampling && t.getState() == Thread.State.RUNNABLE) {
                Wire.Payload p = new Wire.Payload().id(tid);
                catalog.frames(p, stack, depth, t.getContextClassLoader());
                wire.record(24, p.i32(1));
            }
            if (timing) {
                follow(t, stack, ticks);
            }
        }
        return stacks;
    }

    /** Compares the new stack with the last one of the thread: frames gone are reported, new ones noted. */
    private void follow(Thread t, StackTraceElement[] stack, int ticks) throws IOException {
        int n = Math.min(stack.length, 255);
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = catalog.methodId(stack[stack.length - 1 - i], t.getContextClassLoader());
        }
        List<int[]> frames = open.computeIfAbsent(t, k -> new ArrayList<>());
        int same = 0;
        while (same < frames.size() && same < n && frames.get(same)[0] == ids[same]) {
            same++;
        }
        exit(t, frames, same, ticks);
        for (int i = same; i < n; i++) {
            frames.add(new int[] {ids[i], ticks});
        }
    }

    /** Sends record 28 for the frames from the top of the stack down to index from, and drops them. */
    private void exit(Thread t, List<int[]> frames, int from, int ticks) throws IOException {
        if (frames.size() <= from) {
            return;
        }
        int tid = catalog.knownThreadId(t.getId());
        for (int i = frames.size() - 1; i >= from; i--) {
            int[] f = frames.remove(i);
            wire.record(28, new Wire.Payload().id(tid).u8(i).id(f[0]).i32(ticks - f[1]));
        }
    }
}
