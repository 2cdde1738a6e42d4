package com.zalnoren.profiler.io;

import com.zalnoren.profiler.model.ProfileSession;

import java.io.IOException;

/**
 * readString and writeString may throw IOException; disconnect declares no checked exception.
 */
public interface Connection {

    public String readString(int limit, int extra) throws IOException;

    public void writeString(String value, int length) throws IOException;

    public void disconnect();


    public InstructionVisitor getVisitor();

    public ProfileSession getSession();

}
