/*
 * Holds the root of a call trace tree: a direction flag, the thread and an array of loader
 * entries. It renders either as one line showing only the last entry or, in multiline form, as the
 * thread followed by one entry per line.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Root of the call trace tree.
 * Immutable.
 */
public final class CallTrace {
    public final boolean bottomUp;
    public final ThreadInfo thread;

    public final LoaderInfo[] entries;

    public CallTrace(boolean bottomUp, ThreadInfo thread, LoaderInfo[] entries) {
        this.bottomUp = bottomUp;
        this.thread = thread;
        this.entries = entries;
    }

    public String toString() {
        return format(false);
    }

    public String format(boolean multiline) {
        StringBuffer buffer = new StringBuffer();
        if (multiline) {
            buffer.append('\n');
            buffer.append(thread.toString());
        }

        // In single-line mode n is 1, so the loop runs once with i jumped to the last index. For
        // three entries, i goes from 0 to 2, entries[2] is appended, then i becomes 3 and the loop
        // stops.
        for (int i = 0, n = multiline ? entries.length : 1; i < n; i++) {
            if (multiline) {
                buffer.append('\n');
            } else {
                // single line shows only the last entry
                i = entries.length - 1;
            }

            LoaderInfo entry = entries[i];
            // A null entry is printed as the system loader's text.
            buffer.append(entry == null ? LoaderInfo.getSystemLoader().toString() : entry.toString());
        }

        return buffer.toString();
    }
}
