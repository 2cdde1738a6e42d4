package com.zalnoren.profiler.events;

import com.zalnoren.profiler.classinfo.ThreadTrace;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.ProfileSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The thread and stack trace of a monitor event.
 */
public final class MonitorDetail extends ThreadTrace {

    /**
     * Reads the thread and its frames from a live record.
     */
    static MonitorDetail fromRecord(final DataChannel stream, final ProfileSession data) {
        // The stream must be positioned at the thread data of the record.
        return new MonitorDetail(stream, data);
    }

    /**
     * Reads the form written by writeDetail; a thread key of 0 stands for no detail.
     */
    static MonitorDetail readDetail(final DataInputStream stream, final int vers, final ProfileSession data)
            throws IOException {
        // The thread key is consumed here, so it is passed to the constructor rather than read
        // again.
        final int threadKey = stream.readInt();
        return threadKey == 0 ? null : new MonitorDetail(stream, vers, data, threadKey);
    }

    static void writeDetail(final DataOutputStream stream, final MonitorDetail detail) throws IOException {
        if (detail == null) {
            // A lone 0 stands in for the whole detail.
            stream.writeInt(0);
        } else {
            // The written form must begin with a non-zero thread key, or readDetail would take it
            // as no detail.
            detail.write(stream);
        }
    }

    private MonitorDetail(final DataChannel stream, final ProfileSession data) {
        super(stream, data);
    }

    private MonitorDetail(final DataInputStream stream, final int vers, final ProfileSession data, final int threadKey) {
        super(stream, vers, data, threadKey);
    }
}
