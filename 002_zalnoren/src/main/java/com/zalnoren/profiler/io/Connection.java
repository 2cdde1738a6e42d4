package com.zalnoren.profiler.io;

import com.zalnoren.profiler.model.ProfileSession;

import java.io.IOException;

/**
 * readString and writeString may throw IOException; flush declares no checked exception.
 */
public interface Connection {

    public String readString(int limit, int extra) throws IOException;

    public void writeString(String value, int length) throws IOException;

    public void flush();


    public InstructionVisitor getVisitor();

    public ProfileSession getSession();

}
