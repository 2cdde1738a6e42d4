/*
 * Pairs a direction flag and a thread with an array of frames, and displays one of those frames as
 * the entry's label.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Representation of a call trace entry.
 * Immutable.
 */
public final class FrameEntry {

    public final boolean bottomUp;
    public final ThreadInfo thread;
    public final FrameInfo[] frames;

    public FrameEntry(boolean bottomUp, ThreadInfo thread, FrameInfo[] frames) {
        this.bottomUp = bottomUp;
        this.thread = thread;
        this.frames = frames;
    }

    public String toString() {
        // Bottom-up shows the last frame and top-down the first, so four frames give index 3 or 0.
        // A null frame shows the unknown-frame message.
        int index = bottomUp ? frames.length - 1 : 0;
        FrameInfo frame = frames[index];

        return frame == null ? NLSMessages.unknownFrame : frame.toString();
    }
}
