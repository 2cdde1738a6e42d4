package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.classinfo.ThreadTrace;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.ProfileSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The stack trace of a heap object.
 */
public final class StackTrace extends ThreadTrace {
    /**
     * @param thread the thread info
     * @param frames the stack frames
     */
    public StackTrace(final ThreadInfo thread, final FrameInfo[] frames) {
	super(thread, frames);
    }

    /**
     * Reads a stack trace from the profiler event channel; null if its length is 0
     */
    static StackTrace parseEvent(final DataChannel channels, final ProfileSession profile) {
	final int length = channels.available();
	return length == 0? null: profile.normalize(new StackTrace(channels, profile, length));
    }

    /**
     * Reads a stack trace from the data stream; null if its length is 0
     */
    static StackTrace readTrace(final DataInputStream data, final int format, final ProfileSession profile) throws IOException {
	final int length = data.readInt();
	return length == 0? null: profile.normalize(new StackTrace(data, format, profile, length));
    }

    /**
     * Writes the stack trace to the session image
     */
    static void writeTrace(final DataOutputStream data, final StackTrace trace) throws IOException {
	if (trace == null) {
	    data.writeInt(0);
	} else {
	    trace.write(data);
	}
    }

    private StackTrace(final DataChannel channels, final ProfileSession profile, final int length) {
	super(channels, profile, length);
    }

    private StackTrace(final DataInputStream data, final int format, final ProfileSession profile, final int length) {
	super(data, format, profile, length);
    }
}
