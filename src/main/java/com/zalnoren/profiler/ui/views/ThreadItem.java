/*
 * Holds a count and a long time total for a call-tree thread node, with equality and hashing taken
 * from the node so the item and the raw node compare equal.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.calltree.ThreadNode;

final class ThreadItem implements Tagged, Weighted {
    final ThreadNode thread;
    int countFirst;
    long timeTotal;
    ThreadItem(ThreadNode thread) {
        this.thread = thread;
    }

    public boolean equals(Object obj) {
        if (obj instanceof ThreadItem) {
            return thread.equals(((ThreadItem)obj).thread);
        }
        if (obj instanceof ThreadNode) {
            return thread.equals(obj);
        }
        // Other types fall back to identity.
        return super.equals(obj);
    }

    public int hashCode() {
        return thread.hashCode();
    }

    public int weight(Object arg) {
        return 2;
    }
}
