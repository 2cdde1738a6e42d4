package com.zalnoren.profiler.cpu.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.comm.SocketServer;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfilerStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * CPU sampling records (50 start, 24 samples, 51 stop) read through the agent connection into the session's
 * traces, hot spots and thread totals.
 */
public class CpuSamplingStreamTest {

    @Test(timeout = 30000)
    public void samplesAreMergedCountedAndScaledToThreadTime() throws Exception {
        // Sample record: thread id, frame count, then a method id and an int per frame, then the
        // sample's count.
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "main", 0x202, "work")
                .threadRecord(0x301, "worker", 1000)
                .record(50).u8(1).i32(1000).u8(0).end()
                .record(24).id(0x301).u16(2).id(0x202).i32(10).id(0x201).i32(5).i32(2).end()
                .record(24).id(0x301).u16(1).id(0x201).i32(7).i32(1).end()
                // the same stack again: merged into the first trace
                .record(24).id(0x301).u16(2).id(0x202).i32(10).id(0x201).i32(5).i32(3).end()
                .record(51).i32(2200).i32(-1).end(); // stop; no real time
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        CpuSampleSession session = store.getRegistry();
        // 2200 at stop minus 1000 at start gives 1200 ticks.
        assertEquals(1200, session.totalTicks);
        Map<Integer, CpuSampleTrace> traces = new HashMap<>();
        for (Enumeration<?> e = session.getTraces(); e.hasMoreElements();) {
            CpuSampleTrace t = (CpuSampleTrace) e.nextElement();
            // The two traces differ in depth (2 and 1 frames), so the frame count tells them
            // apart.
            traces.put(t.frames.length, t);
        }
        assertEquals(2, traces.size());
        // 2 + 3 from the two samples with the same stack; 1 from the single-frame one.
        assertEquals(5, traces.get(2).sampleCount);
        assertEquals(1, traces.get(1).sampleCount);
        // no real time: the thread's 1200 ticks alive are shared out by samples, 5:1
        assertEquals(1000, traces.get(2).duration);
        assertEquals(200, traces.get(1).duration);

        Map<String, MethodRecord> methods = new HashMap<>();
        for (Object m : Collections.list(session.getMethods())) {
            methods.put(((MethodRecord) m).method.name, (MethodRecord) m);
        }
        // work is the top frame of the two-frame trace only, so own = total = 1000; main is on
        // both stacks, so total = 1000 + 200, while its own time comes only from the single-frame
        // trace.
        assertEquals(1000, methods.get("work").ownTime);
        assertEquals(1000, methods.get("work").totalTime);
        assertEquals(200, methods.get("main").ownTime);
        assertEquals(1200, methods.get("main").totalTime);

        ThreadRecord thread = (ThreadRecord) session.getThreads().nextElement();
        assertEquals("worker", thread.thread.name);
        // All samples: 5 + 1.
        assertEquals(6, thread.totalCost);
        assertEquals(1200, thread.totalTime);
        assertEquals(1200, session.callCount);
    }

    /** Saving while sampling runs freezes the figures; a save cancelled on the way leaves the sampling running. */
    @Test(timeout = 30000)
    public void cancelledSaveLeavesSamplingRunning() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "main")
                .threadRecord(0x301, "worker", 1000)
                .record(50).u8(1).i32(1000).u8(0).end()
                .record(24).id(0x301).u16(1).id(0x201).i32(7).i32(1).end();
        // A backlog of 1 on loopback is enough for the one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketServer connection = agent.connect(server);
            try (Socket s = server.accept()) {
                s.getOutputStream().write(agent.bytes());
                ProfilerStore store = (ProfilerStore) connection.getSession();
                // Wait until the sample has reached the session, so there is something to save.
                while (store.getRegistry() == null || !store.getRegistry().getTraces().hasMoreElements()) {
                    Thread.sleep(10);
                }
                CpuSampleSession session = store.getRegistry();
                // Cancelled before the save starts, so writeTo must throw
                // OperationCanceledException rather than finish.
                NullProgressMonitor cancelled = new NullProgressMonitor();
                cancelled.setCanceled(true);
                try {
                    session.writeTo(new DataOutputStream(new ByteArrayOutputStream()), new PrintOptions(), cancelled);
                    fail("the save goes on");
                } catch (OperationCanceledException expected) {
                }
                assertTrue(session.isRunning());
            }
            // The socket is closed by now, so the connection's reading ends; join waits at most 20
            // s for it.
            connection.join(20000);
        }
    }
}
