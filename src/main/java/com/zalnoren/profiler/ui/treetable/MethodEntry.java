/*
 * Pairs a direction flag and a thread with an array of method references, and shows one of them as
 * the entry's label.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Representation of a call trace entry.
 * Immutable.
 */
public final class MethodEntry {

    public final boolean bottomUp;
    public final ThreadInfo thread;
    public final MethodRef[] methods;

    public MethodEntry(boolean bottomUp, ThreadInfo thread, MethodRef[] methods) {
        this.bottomUp = bottomUp;
        this.thread = thread;
        this.methods = methods;
    }

    public String toString() {
        // Bottom-up picks the last method and top-down the first, so three methods give index 2 or
        // 0. A null method prints the unknown-method message.
        int index = bottomUp ? methods.length - 1 : 0;
        MethodRef method = methods[index];

        return method == null ? NLSMessages.unknownMethod : method.toString();
    }
}
