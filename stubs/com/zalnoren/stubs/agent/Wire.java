package com.zalnoren.stubs.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte layout of the stand-in agent's records, as the plug-in's readers take them
 * (002 comm/InputReader, comm/VarIntReader): big-endian ints, little-endian ids, strings as an int
 * length plus UTF-8 bytes, and every record as a type byte, an int length and the payload.
 */
final class Wire {
    /** Payload of one record; the write methods return this so a record reads as one chain. */
    static final class Payload extends ByteArrayOutputStream {
        Payload u8(int v) {
            write(v);
            return this;
        }

        Payload u16(int v) {
            write(v >>> 8);
            write(v);
            return this;
        }

        Payload i32(int v) {
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
            return this;
        }

        /** Object, class, method and thread ids go little-endian. */
        Payload id(int v) {
            return i32(Integer.reverseBytes(v));
        }

        Payload str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            i32(b.length);
            write(b, 0, b.length);
            return this;
        }

        Payload bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    private final DataOutputStream out;
    private final long startMillis;

    Wire(OutputStream out, long startMillis) {
        this.out = new DataOutputStream(out);
        this.startMillis = startMillis;
    }

    /** Milliseconds since the agent started: the "ticks" of every record. */
    int ticks() {
        return ticksAt(System.currentTimeMillis());
    }

    int ticksAt(long millis) {
        return (int) (millis - startMillis);
    }

    /**
     * The connection header: a NUL-terminated banner, id size 4, the agent's ticks, VM kind 1 (Sun JDK),
     * VM type 2 (HotSpot), the VM's version numbers, and the extended-format flag (0 here).
     */
    synchronized void header(String banner, int vmMajor, int vmMinor) throws IOException {
        out.write(banner.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        out.writeInt(4);
        out.writeInt(ticks());
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(vmMajor);
        out.writeInt(vmMinor);
        out.writeByte(0);
        out.flush();
    }

    synchronized void record(int type, Payload p) throws IOException {
        out.writeByte(type);
        out.writeInt(p.size());
        p.writeTo(out);
        out.flush();
    }

    /** A record without payload (e.g. 61 heap dump failed, 63 monitors dump failed, 124 evaluation over). */
    synchronized void empty(int type) throws IOException {
        out.writeByte(type);
        out.writeInt(0);
        out.flush();
    }
}
