package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the live values array in slot order and skips nulls, so null values stored under keys are
 * not returned.
 */
class LongObjectEnumeration implements Enumeration {
    private int index;

    final LongObjectTable table;

    LongObjectEnumeration(LongObjectTable table) {
        this.table = table;
        index = 0;
    }

    /**
     * Tests if this enumeration contains more elements.
     *
     * @return <code>true</code> if and only if this enumeration object
     * contains at least one more element to provide;
     * <code>false</code> otherwise.
     */
    public boolean hasMoreElements() {
        skipEmpty();

        // skipEmpty leaves index at a non-null value or at capacity.
        if (index < table.capacity) {
            return true;
        }

        return false;
    }

    /**
     * Returns the next element of this enumeration.
     *
     * @return the next object in this enumeration
     *
     * @exception NoSuchElementException if no more elements in this
     * enumeration right now
     */
    public Object nextElement() {
        skipEmpty();

        if (index < table.capacity) {
            // Post-increment moves the next call past this slot.
            return LongObjectTable.getValueArray(table)[index++];
        }

        throw new NoSuchElementException("HashLongKey Enumeration"); //$NON-NLS-1$
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void skipEmpty() {
        // The loop bound and array are both read through table, so they stay consistent if the
        // table rehashes.
        while (
            (index < table.capacity)
                && (LongObjectTable.getValueArray(table)[index] == null)) {
            index++;
        }
    }
}
