package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.ProfilerStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test side of a loopback connection: lays out agent bytes as the plug-in reads them, lets the plug-in's
 * SocketServer connect to it (as it does for a launched agent) and feeds them in. The listener stands in for
 * the one the headless server or ProfilerTarget hands to the connection once its licence check has passed.
 */
public final class LoopbackAgent implements ProgressListener {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    /**
     * Payload of the record being built; record() replaces it and end() writes it out, so records
     * cannot nest.
     */
    private ByteArrayOutputStream payload;
    private DataOutputStream p;

    /**
     * Markers in the order the listener received them, header first.
     */
    public final List<Marker> events = new ArrayList<>();
    public final List<Integer> progress = new ArrayList<>();
    /**
     * Stays null unless onError ran; a later error replaces an earlier one.
     */
    public Throwable error;
    /** Set once the connection's reader thread has ended and handed its stop on. */
    public volatile boolean stopped;

    /** The header the plug-in accepts: JVMTI banner, 4-byte ids, Sun JDK HotSpot, non-extended layouts. */
    public LoopbackAgent header() {
        return header("JAVA PROFILER AGENT (JVMTI) 6.4", 4);
    }

    public LoopbackAgent header(String banner, int idSize) {
        return header(banner, idSize, false);
    }

    /** The accepted header with the extended layouts (class records without size, thread info in dumps). */
    public LoopbackAgent extendedHeader() {
        return header("JAVA PROFILER AGENT (JVMTI) 6.4", 4, true);
    }

    private LoopbackAgent header(String banner, int idSize, boolean extended) {
        try {
            out.writeBytes(banner);
            out.writeByte(0);
            out.writeInt(idSize);
            out.writeInt(1000); // agent ticks at connection
            out.writeInt(1);    // Sun JDK
            out.writeInt(2);    // HotSpot
            // 17 and 0 are the version numbers, shown with the vendor as 1.17.0.
            out.writeInt(17);
            out.writeInt(0);
            // 1 selects the extended layouts; 0 selects the ones classRecord writes.
            out.writeByte(extended ? 1 : 0);
        } catch (IOException e) {
            // Writing to a byte array does not fail; AssertionError keeps the builders free of
            // checked exceptions.
            throw new AssertionError(e);
        }
        return this;
    }

    /** Starts a record; the values that follow go into its payload until end(). */
    public LoopbackAgent record(int type) {
        payload = new ByteArrayOutputStream();
        p = new DataOutputStream(payload);
        // The type is held until end(), which writes type, length and payload in that order.
        pending = type;
        return this;
    }

    private int pending;

    public LoopbackAgent end() {
        try {
            out.writeByte(pending);
            // The length counts the payload alone, not the type byte or this int.
            out.writeInt(payload.size());
            payload.writeTo(out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /** Id: i32 little endian. */
    public LoopbackAgent id(int v) {
        // Example: 0x01020304 goes out as bytes 04 03 02 01.
        return i32(Integer.reverseBytes(v));
    }

    public LoopbackAgent i32(int v) {
        try {
            p.writeInt(v);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    public LoopbackAgent u16(int v) {
        try {
            // writeShort keeps only the low 16 bits, big endian, and u8 keeps only the low 8.
            p.writeShort(v);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    public LoopbackAgent u8(int v) {
        try {
            p.writeByte(v);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    public LoopbackAgent str(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            p.writeInt(b.length);
            p.write(b);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /** Class record 1 (non-extended): no loader, no super class, no interfaces, methods named, no fields. */
    public LoopbackAgent classRecord(int id, String name, int size, Object... methods) {
        // methods alternates an Integer id and a String name. An odd count drops the last item,
        // and a wrong type throws ClassCastException.
        record(1).id(id).str(name).str(name + ".java").id(0).id(0).i32(0).i32(size).i32(methods.length / 2);
        for (int i = 0; i < methods.length; i += 2) {
            id((Integer) methods[i]).str((String) methods[i + 1]).str("()V");
        }
        return i32(0).i32(0).end();
    }

    /** Thread record 3: running thread started at the given ticks. */
    public LoopbackAgent threadRecord(int id, String name, int startTicks) {
        return record(3).id(id).id(0).str(name).str("main").str("system").i32(1).i32(startTicks).end();
    }

    /** The bytes laid out so far, for a test that serves them to another connection itself. */
    public byte[] bytes() {
        return bytes.toByteArray();
    }

    private final List<long[]> pauses = new ArrayList<>();

    /** Holds back the bytes that follow for the given time, as an agent that sends them later. */
    public LoopbackAgent pause(long millis) {
        // The offset is the size laid out so far, and run() sends slices in list order, so pauses
        // must come in increasing offset order.
        pauses.add(new long[] {bytes.size(), millis});
        return this;
    }

    /**
     * Connects the plug-in's SocketServer to this agent, sends the bytes, closes the stream and waits until
     * the connection's reader thread has stopped. Returns the profile data it filled.
     */
    public ProfilerStore run() throws Exception {
        // Port 0 picks a free port, bound on loopback only, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connection is made before accept, which then returns that connection.
            SocketServer connection = connect(server);
            try (Socket s = server.accept()) {
                byte[] all = bytes.toByteArray();
                int from = 0;
                for (long[] pause : pauses) {
                    s.getOutputStream().write(all, from, (int) pause[0] - from);
                    s.getOutputStream().flush();
                    from = (int) pause[0];
                    Thread.sleep(pause[1]);
                }
                s.getOutputStream().write(all, from, all.length - from);
                // shutdownOutput ends the stream, so the reader sees end of input and stops while
                // the socket stays open for join.
                s.shutdownOutput();
                // A reader still running after 20 seconds leaves the store as far as it got.
                connection.join(20000);
            }
            return (ProfilerStore) connection.getSession();
        }
    }

    /** Connects the plug-in's SocketServer to the agent side that server accepts; no byte is sent yet. */
    public SocketServer connect(ServerSocket server) throws IOException {
        SocketServer connection = new SocketServer(this);
        connection.writeString(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
        return connection;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Set on the reader thread and read on the test thread, hence volatile.
        stopped = true;
    }

    @Override
    public void onEvent(Marker marker) {
        events.add(marker);
    }

    @Override
    public void onError(Throwable throwable) {
        error = throwable;
    }

    @Override
    public void onProgress(int type) {
        progress.add(type);
    }

    @Override
    public void onStep(int type) {
    }

    @Override
    public void onRange(int start, int end) {
    }

    @Override
    public void onRangeEnd(int min, int max) {
    }

    @Override
    public boolean isCancelled(int event) {
        // Never cancelled, so the reader handles every record.
        return false;
    }
}
