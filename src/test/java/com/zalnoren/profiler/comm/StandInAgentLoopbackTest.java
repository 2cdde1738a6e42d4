package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.stubs.agent.StandInAgent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Runs the stand-in agent in this VM and reads it over loopback with the plug-in's own stream and record
 * readers: the header, then class and thread records until a CPU sample names only announced ids.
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
            for (byte b = in.readByte(); b != 0; b = in.readByte()) {
                banner.append((char) b);
            }
            assertEquals("JAVA PROFILER AGENT (JVMTI) 6.4", banner.toString());
            assertEquals(4, in.readInt());
            in.readInt();
            assertEquals(1, in.readInt());
            assertEquals(2, in.readInt());
            in.readInt();
            in.readInt();
            in.readByte();

            VarIntReader record = new VarIntReader(in);
            Set<Integer> methods = new HashSet<>();
            Set<Integer> threads = new HashSet<>();
            while (true) {
                byte type = in.readByte();
                record.load(in.readInt());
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
                    threads.add(record.readId());
                } else if (type == 24) {
                    assertTrue(threads.contains(record.readId()));
                    int frames = record.readShort();
                    assertTrue(frames > 0);
                    for (int i = 0; i < frames; i++) {
                        assertTrue(methods.contains(record.readId()));
                        record.readInt();
                    }
                    assertEquals(1, record.readInt());
                    return;
                }
            }
        }
    }
}
