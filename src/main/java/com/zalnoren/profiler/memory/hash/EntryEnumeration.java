package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the live entries array in slot order, skipping nulls.
 */
class EntryEnumeration implements Enumeration {

    private int index;

    final KeyedEntryTable table;

    EntryEnumeration(KeyedEntryTable table) {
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

        // skipEmpty has already moved index to a non-null slot or to capacity.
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
            // Post-increment makes the following call start after the returned slot.
            return KeyedEntryTable.getEntries(table)[index++];
        }

        throw new NoSuchElementException("HashIntEKey Enumeration"); //$NON-NLS-1$
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void skipEmpty() {
        // After a rehash, capacity and the entries array change together, so the bounds stay
        // consistent but a walk in progress may skip or repeat entries.
        while (
            (index < table.capacity)
                && (KeyedEntryTable.getEntries(table)[index] == null)) {
            index++;
        }
    }
}
