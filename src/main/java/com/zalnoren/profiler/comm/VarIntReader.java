/*
 * Decodes values from an in-memory byte buffer that load fills from another DataChannel, moving
 * one shared read position forward. readChar and the methods built on it read four-byte big-endian
 * ints, readShort reads two-byte big-endian values, and available with its two aliases reads
 * four-byte little-endian ints. readBoolean decodes a variable-length int whose first byte gives
 * its length, and readLine reads a length-prefixed UTF-8 string.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.DataChannel;

import java.io.IOException;

final class VarIntReader implements DataChannel {
    private byte[] buffer = new byte[1024];
    private final DataChannel source;
    private int position;

    VarIntReader(DataChannel source) {
        this.source = source;
    }

    void load(int number) throws IOException {
        // Resets the read position and fills the first number bytes through the source's
        // writeBytes. The buffer is replaced only when number exceeds its size, so once grown it
        // stays large.
        this.position = 0;
        if (number > buffer.length)
            buffer = new byte[number];
        source.writeBytes(buffer, 0, number);
    }

    byte[] getData() {
        // Returns a copy of the bytes consumed so far, from index 0 up to the current position.
        final byte[] bytes = new byte[position];
        System.arraycopy(buffer, 0, bytes, 0, position);
        return bytes;
    }

    // getPosition reports the current read position; writeInt skips the given number of bytes
    public int getPosition() { return position; }

    public int readInt() {
        return readChar();
    }
    
    public void writeInt(int value) {
        this.position += value;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public int readShort() {
        return ((buffer[position++] & 0xFF) << 8) + (buffer[position++] & 0xFF);
    }

    public int readChar() {
        return ((buffer[position++] & 0xFF) << 24) + ((buffer[position++] & 0xFF) << 16)
            + ((buffer[position++] & 0xFF) << 8) + (buffer[position++] & 0xFF);
    }

    public int readBoolean() {
        return readVarInt(this);
    }

    static int readVarInt(DataChannel reader) {
        byte header = reader.readByte();

        // A 0xxxxxxx header gives 7 bits directly. A 10xxxxxx header takes one more byte, so 0x81
        // 0x02 gives 256 + 2 = 258. A 110xxxxx header takes two more bytes and a 1110xxxx header
        // takes three. Any other header byte is returned as is, as a negative value.
        if ((header & 0x80) == 0)
            return header & 0x7F;
        else if ((header & 0xC0) == 0x80)
            return ((header & 0x3F) << 8) + (reader.readByte() & 0xFF);
        else if ((header & 0xE0) == 0xC0)
            return ((header & 0x1F) << 16) + ((reader.readByte() & 0xFF) << 8) + (reader.readByte() & 0xFF);
        else if ((header & 0xF0) == 0xE0)
            return ((header & 0x1F) << 24) + ((reader.readByte() & 0xFF) << 16)
                + ((reader.readByte() & 0xFF) << 8) + (reader.readByte() & 0xFF);

        return header;
    }

    public int available() {
        // Little-endian, unlike readChar: the bytes 01 00 00 00 give 1.
        return (buffer[position++] & 0xFF) + ((buffer[position++] & 0xFF) << 8)
            + ((buffer[position++] & 0xFF) << 16) + ((buffer[position++] & 0xFF) << 24);
    }

    public int readId() {
        return available();
    }

    public int readObjectId() {
        return available();
    }

    public int getTicks() {
        return readChar();
    }

    public int readTimestamp() {
        return readChar();
    }

    public int readCount() {
        return readChar();
    }

    public void writeBytes(byte[] bytes, int off, int len) {
        // Copies len bytes from the current position into bytes without moving the position.
        System.arraycopy(buffer, position, bytes, off, len);
    }

    public String readLine() {
        try {
            // The big-endian length counts bytes, not characters. A failure is rethrown unchecked
            // through sneakyThrow, so callers see the original exception type.
            final int len = readChar();
            final String s = new String(buffer, position, len, "UTF8");
            position += len;
            return s;
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    public String readString() {
        return readLine();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
        throw (T) x;
    }
}
