/*
 * Feeds hand-built agent byte layouts through a real loopback socket into InputReader and
 * VarIntReader and checks the values and stream positions they report. connect is called once per
 * test: it opens the server, the agent-side socket and the accepted socket, writes all bytes up
 * front and wraps the accepted side. close releases whichever of the three was opened. Ints go out
 * big-endian through DataOutputStream, ids little-endian through writeId, and strings as a length
 * followed by UTF-8 bytes.
 */
package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the byte-level readers over a loopback socket with bytes laid out as the agent sends them.
 */
public class AgentStreamTest {
    /**
     * Set by connect; still null when a test fails before connecting, which close allows for.
     */
    private ServerSocket server;
    private Socket agent;
    private Socket accepted;

    /**
     * Each socket is null-checked because connect may have stopped part-way.
     */
    @After
    public void close() throws IOException {
        if (agent != null) agent.close();
        if (accepted != null) accepted.close();
        if (server != null) server.close();
    }

    /** Connects a stand-in agent, sends the bytes and returns the plug-in side reader. */
    private InputReader connect(byte[] bytes) throws IOException {
        // Port 0 lets the system choose a free port on the loopback address.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The connect completes through the backlog before accept is called, so one thread can set
        // up both ends.
        agent = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        accepted = server.accept();
        OutputStream out = agent.getOutputStream();
        // Everything is written before reading starts, so the reader never waits on a later write.
        out.write(bytes);
        out.flush();
        return new InputReader(new DataInputStream(new BufferedInputStream(accepted.getInputStream())));
    }

    private static void writeId(DataOutputStream out, int id) throws IOException {
        // Ids go out little-endian: 0x01020304 is sent as 04 03 02 01, as in LoopbackAgent.id.
        out.writeInt(Integer.reverseBytes(id));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        // The length prefix counts bytes, not characters; here they match because the text is
        // ASCII.
        out.writeInt(b.length);
        out.write(b);
    }

    @Test
    public void headerIntsAreReadAsValuesNotAsThePosition() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("JAVA PROFILER AGENT (JVMTI) 6.4");
        out.writeByte(0);
        out.writeInt(4);          // id size
        out.writeInt(2500);       // agent ticks
        InputReader in = connect(bytes.toByteArray());

        // Consumes the banner up to and including its zero terminator.
        while (in.readByte() != 0) {
            // banner
        }
        // 31 banner characters plus the terminator give 32.
        assertEquals(32, in.getPosition());
        assertEquals(4, in.readInt());
        assertEquals(2500, in.readInt());
        // Each readInt advances by 4: 32 + 4 + 4 = 40.
        assertEquals(40, in.getPosition());
    }

    @Test
    public void recordPayloadIsBufferedAndDecoded() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);
        writeId(p, 0x01020304);
        writeString(p, "java/lang/Thread");
        p.writeInt(-7);
        // These six bytes are read back below by three readBoolean calls as 256, 65537 and 5.
        p.write(new byte[] {(byte) 0x81, 0x00, (byte) 0xC1, 0x00, 0x01, 0x05});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);                       // record type
        // The length counts three bytes beyond the payload, which no read below decodes.
        out.writeInt(payload.size() + 3);       // length, 3 bytes the reader leaves unread
        out.write(payload.toByteArray());
        out.write(new byte[] {9, 9, 9});
        // 126 marks where the next record would start; reading it shows nothing of this record is
        // left in the stream.
        out.writeByte(126);                     // next record starts right after
        InputReader in = connect(bytes.toByteArray());

        assertEquals(1, in.readByte());
        int length = in.readChar();
        VarIntReader record = new VarIntReader(in);
        // Loads the whole length, the three trailing bytes included, before any field is decoded.
        record.load(length);
        // The id comes back as sent, so readId undoes the little-endian order of writeId.
        assertEquals(0x01020304, record.readId());
        assertEquals("java/lang/Thread", record.readString());
        assertEquals(-7, record.readInt());
        assertEquals(256, record.readBoolean());
        assertEquals(65537, record.readBoolean());
        assertEquals(5, record.readBoolean());
        // Compared against the decoded payload only, without the three unread bytes.
        assertArrayEquals(payload.toByteArray(), record.getData());
        assertEquals(126, in.readByte());
    }
}
