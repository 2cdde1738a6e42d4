package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.ProfilerStore;
import com.zalnoren.stubs.agent.StandInAgent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the stand-in agent in this VM and reads it over loopback with the plug-in's own stream and record
 * readers: the header, then class and thread records until a CPU sample names only announced ids; and with
 * the plug-in's connection (SocketServer filling a ProfilerStore) through a memory session, a heap dump, a
 * monitors dump, a GC and the disconnect.
 */
public class StandInAgentLoopbackTest {

    @Test(timeout = 60000)
    public void cpuSampleOfStandInNamesAnnouncedThreadAndMethods() throws Exception {
        int port = StandInAgent.start("port=0");
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            // as CommandWriter sends them: begin init, stack depth 30, CPU sampling every 10 ms, end init
            out.write(new byte[] {80, 125, 0, 30, 50, 1, 0, 0, 0, 0, 10, 126});
            out.flush();
            InputReader in = new InputReader(new DataInputStream(new BufferedInputStream(socket.getInputStream())));

            StringBuilder banner = new StringBuilder();
            // The banner ends at the first 0 byte, which is read and not appended.
            for (byte b = in.readByte(); b != 0; b = in.readByte()) {
                banner.append((char) b);
            }
            assertEquals("JAVA PROFILER AGENT (JVMTI) 6.4", banner.toString());
            // Every header field up to the first record is read in this order, checked or not, so
            // that the next byte read is a record type.
            assertEquals(4, in.readInt());
            in.readInt();
            assertEquals(1, in.readInt());
            assertEquals(2, in.readInt());
            in.readInt();
            in.readInt();
            in.readByte();

            // One reader is loaded per record; the record's fields are read from it, not from the
            // stream.
            VarIntReader record = new VarIntReader(in);
            Set<Integer> methods = new HashSet<>();
            Set<Integer> threads = new HashSet<>();
            // Types other than 1, 3 and 24 get no field reads; the loop keeps going until the
            // first CPU sample.
            while (true) {
                byte type = in.readByte();
                record.load(in.readInt());
                // A class record: only its method ids are kept, and the fields before them are
                // read just to reach the method list.
                if (type == 1) {
                    record.readId();
                    record.readString();
                    record.readString();
                    record.readId();
                    record.readId();
                    for (int n = record.readInt(); n > 0; n--) {
                        record.readId();
                    }
                    record.readInt();
                    for (int n = record.readInt(); n > 0; n--) {
                        methods.add(record.readId());
                        record.readString();
                        record.readString();
                    }
                } else if (type == 3) {
                    // A thread record: only the id is kept.
                    threads.add(record.readId());
                } else if (type == 24) {
                    // Records arrive before any sample that names them, so a sample's thread and
                    // every frame's method must already be in the sets.
                    assertTrue(threads.contains(record.readId()));
                    int frames = record.readShort();
                    assertTrue(frames > 0);
                    for (int i = 0; i < frames; i++) {
                        assertTrue(methods.contains(record.readId()));
                        record.readInt();
                    }
                    assertEquals(1, record.readInt());
                    // The first sample ends the test; the timeout bounds the wait if none comes.
                    return;
                }
            }
        }
    }

    /**
     * Memory session on, heap dump (60), monitors dump (62) and GC (8) asked for, then disconnect (2; stop, 1,
     * would end this VM): the stand-in's
     * allocations (16), heap dump and monitors dump are read without error and reach the store.
     */
    @Test(timeout = 90000)
    public void memorySessionAndDumpsOfStandInReachTheStore() throws Exception {
        int port = StandInAgent.start("port=0");
        final CountDownLatch stopped = new CountDownLatch(1);
        // The listener adds to this list and this thread reads it, so the list is synchronized.
        final List<Object> problems = Collections.synchronizedList(new ArrayList<>());
        // The listener reaches the connection through this array in onStart, which needs the
        // element set once the constructor returns.
        final SocketServer[] connection = new SocketServer[1];
        connection[0] = new SocketServer(new ProgressListener() {
            public void onStart() {
                InstructionVisitor v = connection[0].getVisitor();
                v.visitTypeEnd();
                v.visitIntMark(30);
                v.visitByte((byte) 1); // memory session
                v.visitAll();
            }
            public void onStop() { stopped.countDown(); }
            public void onEvent(Marker marker) { }
            public void onError(Throwable t) { problems.add(t); }
            public void onProgress(int type) { problems.add("progress " + type); } // 1/2: a dump failed
            public void onStep(int type) { }
            public void onRange(int start, int end) { }
            public void onRangeEnd(int min, int max) { }
            public boolean isCancelled(int event) { return false; }
        });
        connection[0].writeString(InetAddress.getLoopbackAddress().getHostAddress(), port);
        ProfilerStore store = (ProfilerStore) connection[0].getSession();
        List<int[]> kept = new ArrayList<>();
        // About two seconds of allocations, 20 ms apart; kept holds every array to the end so they
        // stay reachable.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
            kept.add(new int[100000]); // allocations of this thread for the memory session
            Thread.sleep(20);
        }
        InstructionVisitor v = connection[0].getVisitor();
        v.visitByteTag((byte) 60);
        v.visitByteTag((byte) 62);
        v.visitFrame();
        // The heap dump lands in getSettings and the monitors dump in getFilter; any problem fails
        // the wait early instead of running into the timeout.
        while (store.getSettings() == null || store.getFilter() == null) {
            assertEquals("[]", problems.toString());
            Thread.sleep(100);
        }
        // Disconnecting before both dumps have arrived would end the session without them.
        v.visitEnd();
        assertTrue(stopped.await(30, TimeUnit.SECONDS));
        assertEquals("[]", problems.toString());
        assertTrue(kept.size() > 0 && store.getBuffer().getLiveClassCount() > 0);
        HeapDump heap = store.getSettings();
        assertTrue(heap.getInstances().hasMoreElements());
        MonitorsDump monitors = store.getFilter();
        assertTrue(monitors.threads.length > 0);
        assertNotNull(monitors.threads[0].thread);
    }
}
