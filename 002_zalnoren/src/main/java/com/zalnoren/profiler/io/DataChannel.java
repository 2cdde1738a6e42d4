package com.zalnoren.profiler.io;

import java.io.IOException;

/**
 * Only the write methods declare IOException; the read methods cannot throw it.
 */
public interface DataChannel {

    public int readInt();

    public void writeInt(int value) throws IOException;

    public byte readByte();

    public int readShort();

    public int readUnsignedByte();

    public int readUnsignedShort();

    public int readId();

    public void writeBytes(byte[] bytes, int start, int length) throws IOException;

    public String readString();

}
