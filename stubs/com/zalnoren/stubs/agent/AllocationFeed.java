package com.zalnoren.stubs.agent;

import java.io.IOException;
import java.util.List;

import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingStream;

/**
 * The stand-in agent's allocation records for a memory session. The VM's flight recorder reports the
 * allocations that open a new thread-local allocation buffer or bypass one (jdk.ObjectAllocationInNewTLAB,
 * jdk.ObjectAllocationOutsideTLAB): each is one real object with its class, size, thread and stack, so the
 * session receives a sample of the allocations, not every one. Each becomes record 16 (object allocated:
 * id, owner 0, class, kind, size, ticks, thread and frames). The plug-in's memory session charges each
 * allocation to the thread its trace names, so every record 16 names a thread (announced with record 3
 * first); events of a thread that cannot be named are left out. Freed objects are not reported: the
 * recorder gives no object identity.
 */
final class AllocationFeed {
    private final Catalog catalog;
    private final Wire wire;
    private RecordingStream stream;
    private int depth = 30;
    /** Guards sending: once stop has passed it, no record 16 follows (the session's end record may). */
    private final Object gate = new Object();
    private boolean on;

    AllocationFeed(Catalog catalog, Wire wire) {
        this.catalog = catalog;
        this.wire = wire;
    }

    void setDepth(int depth) {
        this.depth = Math.max(1, depth);
    }

    synchronized void start() {
        if (stream != null) {
            return;
        }
        try {
            RecordingStream rs = new RecordingStream();
            rs.enable("jdk.ObjectAllocationInNewTLAB").withStackTrace();
            rs.enable("jdk.ObjectAllocationOutsideTLAB").withStackTrace();
            rs.onEvent("jdk.ObjectAllocationInNewTLAB", this::allocated);
            rs.onEvent("jdk.ObjectAllocationOutsideTLAB", this::allocated);
            synchronized (gate) {
                on = true;
            }
            // on a daemon thread (startAsync's is not one): the feed must not keep the program's VM alive
            Thread feed = new Thread(() -> {
                try {
                    rs.start();
                } catch (IllegalStateException e) {
                    // stopped (closed) before it started: the session has ended already
                }
            }, "[ProfilerHelper][worker][Daemon]");
            feed.setDaemon(true);
            feed.start();
            stream = rs;
        } catch (RuntimeException | Error e) {
            // no flight recorder in this VM: the memory session stays without allocations
            System.err.println("stand-in agent: no allocation events: " + e);
        }
    }

    synchronized void stop() {
        synchronized (gate) {
            on = false;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    private void allocated(RecordedEvent e) {
        synchronized (gate) {
            if (on) {
                send(e);
            }
        }
    }

    private void send(RecordedEvent e) {
        try {
            RecordedClass type = e.getClass("objectClass");
            String name = type.getName();
            // an array, primitive ones too, goes by its own announced class with kind 2 (type codes 4..11 name
            // the plug-in's own primitive-array classes, which it keeps for a JVMPI agent only)
            int kind = name.charAt(0) == '[' ? 2 : 0;
            Catalog.ClassEntry known = catalog.entry(name);
            if (known == null) {
                return; // a class that cannot be named to the plug-in
            }
            // the memory session charges every allocation to its thread: the trace must name one
            RecordedThread t = e.getThread("eventThread");
            if (t == null) {
                return;
            }
            int tid = catalog.knownThreadId(t.getJavaThreadId());
            if (tid == 0) {
                // a thread started since the last look: announce it (record 3) first
                catalog.announceThreads(Thread.getAllStackTraces().keySet());
                tid = catalog.knownThreadId(t.getJavaThreadId());
                if (tid == 0) {
                    return; // ended meanwhile (or not a platform thread): cannot be named
                }
            }
            int objectId = catalog.newId();
            Wire.Payload p = new Wire.Payload().id(objectId).i32(0).id(known.id).u8(kind)
                    .i32((int) Math.min(e.getLong("allocationSize"), Integer.MAX_VALUE))
                    .i32(wire.ticksAt(e.getStartTime().toEpochMilli()));
            RecordedStackTrace st = e.getStackTrace();
            if (st == null) {
                p.id(tid).u16(0);
            } else {
                List<RecordedFrame> frames = st.getFrames();
                int n = 0;
                int[] ids = new int[Math.min(frames.size(), depth)];
                int[] lines = new int[ids.length];
                for (RecordedFrame f : frames) {
                    if (n == ids.length) {
                        break;
                    }
                    if (!f.isJavaFrame()) {
                        continue;
                    }
                    ids[n] = catalog.methodId(f.getMethod().getType().getName(), f.getMethod().getName(),
                            f.getMethod().getDescriptor(), null, null);
                    lines[n++] = f.getLineNumber();
                }
                p.id(tid).u16(n);
                for (int i = 0; i < n; i++) {
                    p.id(ids[i]).i32(lines[i]);
                }
            }
            wire.record(16, p);
        } catch (IOException x) {
            on = false; // connection gone
        }
    }
}
