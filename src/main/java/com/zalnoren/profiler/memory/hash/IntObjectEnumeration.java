package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates values in slot order; a null value stored under a live key is skipped.
 */
class IntObjectEnumeration implements Enumeration {
    private int index;

    final IntObjectTable table;

    IntObjectEnumeration(IntObjectTable table) {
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
            // The value is read from the table's current array, so a rehash during enumeration
            // changes what is seen.
            return IntObjectTable.getValueArray(table)[index++];
        }

        throw new NoSuchElementException("HashIntKey Enumeration"); //$NON-NLS-1$
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void skipEmpty() {
        // Nulls come from free slots, removed slots or stored null values, and all are skipped.
        while (
            (index < table.capacity)
                && (IntObjectTable.getValueArray(table)[index] == null)) {
            index++;
        }
    }
}
