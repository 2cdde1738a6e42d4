/*
 * Reads agent data from a buffered DataInputStream through the DataChannel interface and counts
 * every byte it consumes in position, so callers can tell how far into a record they are. Most
 * 4-byte readers go through readChar and are big-endian. available, readId and readObjectId
 * instead assemble little-endian ints, and readLine reads a length-prefixed UTF-8 string.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.DataChannel;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

final class InputReader implements DataChannel {
    private DataInputStream stream;
    /**
     * Bytes consumed since the last resetPosition. It is advanced before each read, so it already
     * counts the bytes of a read that then fails.
     */
    private int position;
    /**
     * Scratch space for readLine; it grows on demand and keeps its largest size for later strings.
     */
    private byte[] buffer = new byte[1024];

    InputReader(DataInputStream stream) {
        this.stream = stream;
    }

    void close() {
        try {
            stream.close();
        } catch(Exception ex) {
        }
        stream = null;
    }

    public void resetPosition() {
        position = 0;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int readInt() {
        return readChar();
    }

    @Override
    public void writeInt(int count) throws IOException {
        position += count;
        // Skips count bytes of input without returning them.
        stream.skipBytes(count);
    }

    @Override
    public byte readByte() {
        try {
            position++;
            return stream.readByte();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public int readShort() {
        try {
            position += 2;
            return stream.readUnsignedShort();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public int readChar() {
        try {
            position += 4;
            return stream.readInt();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public int readBoolean() {
        return VarIntReader.readVarInt(this);
    }

    @Override
    public int available() {
        try {
            position += 4;
            int ch1 = stream.read();
            int ch2 = stream.read();
            int ch3 = stream.read();
            int ch4 = stream.read();
            // A -1 from any of the four reads makes the OR negative, so a stream that ends partway
            // through raises EOFException. Bytes 04 03 02 01 give 0x01020304.
            if ((ch1 | ch2 | ch3 | ch4) < 0) {
                throw new EOFException();
            }
            return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public int readId() {
        return available();
    }

    @Override
    public int readObjectId() {
        return available();
    }

    @Override
    public int getTicks() {
        return readChar();
    }

    @Override
    public int readTimestamp() {
        return readChar();
    }

    @Override
    public int readCount() {
        return readChar();
    }

    @Override
    public void writeBytes(byte[] buf, int off, int len) throws IOException {
        position += len;
        stream.readFully(buf, off, len);
    }

    @Override
    public String readLine() {
        try {
            int len = readChar();
            // A negative length is rejected at once; a length of zero gives an empty string
            // without reading.
            if (len < 0) {
                throw new IOException("Invalid string length: " + len); //$NON-NLS-1$
            }
            position += len;
            int off = 0;
            while (off < len) {
                // The buffer grows only when full, doubling but never past len. Trace with len
                // 3000 and 1024 bytes: read 1024, grow to 2048, read 1024, grow to 3000, read the
                // last 952.
                if (off == buffer.length) {
                    buffer = Arrays.copyOf(buffer, (int) Math.min(len, 2L * buffer.length));
                }
                int chunk = Math.min(len, buffer.length) - off;
                stream.readFully(buffer, off, chunk);
                off += chunk;
            }
            return new String(buffer, 0, len, "UTF8");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public String readString() {
        return readLine();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
