/*
 * Feeds a scripted agent byte stream of memory records into a ProfilerStore and checks the
 * MemorySession figures charged to each method, thread and class. The first test sends the whole
 * stream at once. The second sends it in two parts over a loopback socket and calls start on the
 * session between them, so that the diff live counts cover only the second part.
 */
package com.zalnoren.profiler.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.comm.SocketServer;
import com.zalnoren.profiler.model.ProfilerStore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Memory records (48 start, 16 allocation with its trace, 20 freed, 49 stop) read through the agent connection
 * into the memory session's totals, its hot spots (allocating methods), threads and classes.
 */
public class MemoryStreamTest {

    /**
     * Record 16 holds the object id, the class id (0 with a kind for the int[] below), the size,
     * the time 1100, and a one-frame trace on thread 0x301 at the given method.
     */
    private static LoopbackAgent alloc(LoopbackAgent agent, int object, int classId, int kind, int size, int method) {
        return agent.record(16).id(object).i32(0).id(classId).u8(kind).i32(size).i32(1100)
                .id(0x301).u16(1).id(method).i32(3).end();
    }

    @Test(timeout = 30000)
    public void allocationsAndFreesAreChargedToMethodThreadAndClass() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "main", 0x202, "work")
                .threadRecord(0x301, "worker", 1000)
                .record(48).u8(1).i32(1000).end();
        alloc(agent, 0x501, 0x101, 0, 24, 0x202);
        alloc(agent, 0x502, 0x101, 0, 24, 0x201);
        alloc(agent, 0x503, 0, 10, 40, 0x202);   // int[]
        agent.record(20).id(0x502).end();         // freed
        agent.record(49).i32(2000).end();
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        MemorySession session = store.getBuffer();
        assertEquals(1000, session.totalTicks);
        // 0x501 (24) and 0x503 (40) stay live: 24 + 40 = 64; the freed 0x502 gives 1 instance and
        // 24 bytes.
        assertEquals(2, session.liveInsts);
        assertEquals(64, session.liveBytes);
        assertEquals(1, session.freedInsts);
        assertEquals(24, session.freedBytes);
        // Only 0x503 is an array.
        assertEquals(40, session.liveBytesInArrays);
        assertEquals(64, session.snapshotLiveBytes);

        Map<String, MethodStats> methods = new HashMap<>();
        for (Object m : Collections.list(session.getMethods())) {
            methods.put(((MethodStats) m).method.name, (MethodStats) m);
        }
        // work allocated 0x501 and 0x503, both still live; main allocated only 0x502, which was
        // freed.
        assertEquals(2, methods.get("work").liveInsts);
        assertEquals(64, methods.get("work").liveBytes);
        assertEquals(0, methods.get("main").liveInsts);
        assertEquals(24, methods.get("main").freedBytes);

        // Only one thread is recorded, so the first element is worker.
        ThreadRecord thread = (ThreadRecord) session.getThreads().nextElement();
        assertEquals(2, thread.liveInsts);
        assertEquals(24, thread.freedBytes);

        Map<String, ClassStats> classes = new HashMap<>();
        for (Object c : Collections.list(session.getClasses())) {
            classes.put(((ClassStats) c).method.getName2(), (ClassStats) c);
        }
        // demo.Main had 0x501 live and 0x502 freed; the int[] is the second class.
        assertEquals(1, classes.get("demo.Main").liveInsts);
        assertEquals(1, classes.get("demo.Main").freedInsts);
        assertEquals(2, classes.size());
    }

    /**
     * Recording started (the mark start action) after an object was allocated: freeing that object while recording
     * leaves the diff live figures, which count what was allocated since the start, as they are.
     */
    @Test(timeout = 30000)
    public void freeingAnObjectFromBeforeTheMarkLeavesTheDiffLiveFigures() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "main")
                .threadRecord(0x301, "worker", 1000)
                .record(48).u8(1).i32(1000).end();
        alloc(agent, 0x501, 0x101, 0, 24, 0x201);
        // The first part ends after 0x501's allocation, so the session holds that object before
        // start is called.
        int sent = agent.bytes().length;
        agent.record(20).id(0x501).end();
        alloc(agent, 0x502, 0x101, 0, 24, 0x201);
        byte[] all = agent.bytes();
        // Port 0 picks a free port, and the backlog of 1 serves the single agent connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketServer connection = agent.connect(server);
            try (Socket s = server.accept()) {
                s.getOutputStream().write(all, 0, sent);
                ProfilerStore store = (ProfilerStore) connection.getSession();
                // Polls until the reading thread has applied the allocation.
                while (store.getBuffer() == null || store.getBuffer().liveInsts == 0) {
                    Thread.sleep(10);
                }
                MemorySession session = store.getBuffer();
                session.start();
                // The rest frees 0x501 and allocates 0x502.
                s.getOutputStream().write(all, sent, all.length - sent);
                while (session.freedInsts == 0 || session.liveInsts == 0) {
                    Thread.sleep(10);
                }
                // Only 0x502 was allocated after start, and freeing 0x501 does not lower the
                // count, so it is 1 at every level.
                assertEquals(1, session.diffLiveInsts);
                assertEquals(1, ((ClassStats) session.getClasses().nextElement()).diffLiveInsts);
                assertEquals(1, ((ThreadRecord) session.getThreads().nextElement()).diffLiveInsts);
                assertEquals(1, ((MethodStats) session.getMethods().nextElement()).diffLiveInsts);
            }
            // Waits up to 20 seconds for the connection to finish once the socket is closed.
            connection.join(20000);
        }
    }
}
