/*
 * Contract for a positioned channel that reads primitive values, ids, counts, timestamps, strings
 * and lines, and writes ints and byte ranges. Only the two write methods declare IOException; the
 * reads declare no checked exception.
 */
package com.zalnoren.profiler.io;

import java.io.IOException;

public interface DataChannel {

    public int readInt();

    public int getPosition();

    public void writeInt(int value) throws IOException;

    public byte readByte();

    public int readShort();

    public int readChar();

    public int readBoolean();

    public int readId();

    public int available();

    public int readObjectId();

    public int getTicks();

    public int readTimestamp();

    public int readCount();

    public void writeBytes(byte[] bytes, int start, int length) throws IOException;

    public String readString();

    public String readLine();

}
