package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * ChainedHashtable Enumerator.
 *
 */
class ChainedEnumeration implements Enumeration {
    /**
     * Starts at -1 so the first advance moves to bucket 0.
     */
    private int index;

    private ChainEntry current;

    /**
     * The table is read live, so puts or removes during the walk may skip entries or show them
     * twice.
     */
    final ChainedHashtable table;

    // Iterator for chained hashtable
    ChainedEnumeration(ChainedHashtable table) {
        this.table = table;
        index = -1;
        current = null;
    }

    /**
     * The enumeration can continue. That is a possible next entry exists.
     * 
     * @return true if a next entry exists
     */
    public boolean hasMoreElements() {
        ensureCurrent();
        if (current != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns the next entry.
     *
     * @return next item element of the enumeration
     *
     * @throws NoSuchElementException if already finished
     */
    public Object nextElement() {
        ensureCurrent();
        if (current != null) {
            ChainEntry e = current;

            // Advancing right after taking an entry lets hasMoreElements report end correctly
            // without another step.
            advance(); // move on to the following entry

            return e;
        }

        throw new NoSuchElementException("HashChainIntKey Enumeration"); //$NON-NLS-1$
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void ensureCurrent() {
        // Move the pointer onto an usable element
        if (current != null) {
            return;
        }

        advance();
    }

    private void advance() {
        if (current != null) {
            current = current.next;
        }

        // Scans forward to the next non-empty bucket; index never passes capacity - 1, and current
        // stays null once the buckets are exhausted.
        while ((index < table.capacity - 1) && (current == null)) {
            // Use the next bucket
            index++;
            current = ChainedHashtable.getBuckets(table)[index];
        }
    }
}
