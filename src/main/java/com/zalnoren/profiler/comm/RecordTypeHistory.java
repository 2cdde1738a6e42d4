package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.ProgressListener;

/**
 * Keeps the types of the last records read from the agent, oldest first once the ring is full.
 */
final class RecordTypeHistory {
    private static final int SIZE = 16;

    private final byte[] types = new byte[SIZE];
    private int count;

    /** Receives the connection events of the reader that owns this history. */
    private final ProgressListener handler;

    RecordTypeHistory(ProgressListener handler) {
        this.handler = handler;
    }

    void add(byte type) {
        // The slot is count modulo 16, so the 17th type overwrites slot 0.
        types[count % SIZE] = type;
        count++;
    }
}
