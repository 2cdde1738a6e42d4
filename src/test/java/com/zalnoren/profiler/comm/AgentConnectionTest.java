/*
 * Runs the plug-in's SocketServer against a LoopbackAgent over a loopback socket and checks what
 * its reader thread stores in the ProfilerStore and hands to the listener. One test sends a header
 * with class and thread records and checks the stored class, methods and threads. One disconnects
 * while the reader waits for more bytes. One sends headers that must be refused and checks that
 * nothing is stored and that the listener gets an IOException with the expected message.
 */
package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.ProfilerStore;
import com.zalnoren.profiler.records.AgentHeader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The agent connection as the program joins it: SocketServer connects to the agent, its reader thread reads
 * the header and the class and thread records into the profile data and hands each to the listener.
 */
public class AgentConnectionTest {

    @Test(timeout = 30000)
    public void headerClassAndThreadRecordsFillTheProfileData() throws Exception {
        // Record 4 ends thread 0x302 at tick 1900; thread 0x301 gets no end record and stays
        // running.
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 24, 0x201, "main", 0x202, "work")
                .threadRecord(0x301, "worker", 1500)
                .threadRecord(0x302, "gone", 1600)
                .record(4).id(0x302).i32(1900).end();
        // run returns after the agent side has shut its output and the reader has ended or the 20
        // s join has run out.
        ProfilerStore store = agent.run();

        assertNull(agent.error);
        AgentHeader header = store.getRoot();
        assertTrue(header.jvmti);
        // The text is built from the vendor and version numbers LoopbackAgent writes in the
        // header.
        assertEquals("Sun JDK 1.17.0", header.toString());
        // The header is the first marker handed to the listener.
        assertEquals(header, agent.events.get(0));

        // The class is found under the dotted form of the slash-separated name sent in the record.
        ClassInfo main = store.getEntry("demo.Main");
        assertEquals(24, main.size);
        // The record carries "demo/Main.java"; the package path is not kept.
        assertEquals("Main.java", main.sourceFile);
        assertEquals("work", main.methods[1].name);
        assertEquals(main, main.methods[1].owner);
        // methods are found again under the agent's ids, as frames name them
        assertEquals(main.methods[0], store.findThread(0x201, false));

        ThreadInfo worker = store.findItem(0x301, false);
        assertEquals("worker", worker.name);
        assertEquals(1500, worker.startTicks);
        // 0 means the thread has not ended, as no end record came for it.
        assertEquals(0, worker.endTicks);
        // The last marker is the thread that record 4 ended, so end records are handed on too.
        ThreadInfo gone = (ThreadInfo) agent.events.get(agent.events.size() - 1);
        assertEquals("gone", gone.name);
        assertEquals(1900, gone.endTicks);
        // Ended threads stay in the sorted list, so both are counted.
        assertEquals(2, store.getSortedItems(true).length);
    }

    /** The session is ended from the IDE while the reader waits for the agent's next record. */
    @Test(timeout = 30000)
    public void disconnectWhileReadingStillEndsTheConnection() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header();
        // Port 0 picks a free port; a backlog of 1 is enough for the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketServer connection = agent.connect(server);
            try (Socket s = server.accept()) {
                // Only the header is written and the output stays open, so the reader blocks
                // waiting for the next record.
                s.getOutputStream().write(agent.bytes());
                // Polls until the header is stored, which shows the reader is past it and waiting.
                while (connection.getSession().getRoot() == null) {
                    Thread.sleep(10);
                }
                // Disconnecting has to wake the blocked reader; the join bounds the wait at 20 s,
                // within the test timeout.
                connection.disconnect();
                connection.join(20000);
            }
        }
        assertNull(agent.error);
        // The reader must end through the listener's stop without reporting the closed socket as
        // an error.
        assertTrue(agent.stopped);
    }

    private static Throwable refusal(String banner, int idSize) throws Exception {
        // The thread record after the header must stay unread once the header is refused.
        LoopbackAgent agent = new LoopbackAgent().header(banner, idSize).threadRecord(1, "never read", 0);
        ProfilerStore store = agent.run();
        assertNull(store.getRoot());
        assertEquals(0, store.getSortedItems(true).length);
        assertTrue(agent.error instanceof IOException);
        return agent.error;
    }

    @Test(timeout = 30000)
    public void unknownAgentWrongVersionAndIdSizeAreRefused() throws Exception {
        // A banner that is not the agent's gets the unknown-agent text.
        assertEquals(NLSMessages.agentUnknown, refusal("SSH-2.0-OpenSSH_9.6", 4).getMessage());
        assertEquals("Unknown profiler agent.", NLSMessages.agentUnknown);
        // A known banner of an unsupported version gets the version text followed by the banner
        // itself.
        assertEquals(NLSMessages.agentUnsupportedVersion + "JAVA PROFILER AGENT (JVMTI) 6.3",
                refusal("JAVA PROFILER AGENT (JVMTI) 6.3", 4).getMessage());
        // This banner passes the version check, so the 8-byte id size is what gets refused.
        assertEquals("Illegal identifier size: 8", refusal("JAVA PROFILER AGENT (JVMPI) 6.4", 8).getMessage());
    }
}
