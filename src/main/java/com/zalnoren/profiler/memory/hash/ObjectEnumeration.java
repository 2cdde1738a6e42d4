package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the live keys array in slot order, skipping nulls.
 */
class ObjectEnumeration implements Enumeration {
    private int index;

    final ObjectTable table;

    ObjectEnumeration(ObjectTable table) {
        this.table = table;
        index = 0;
    }

    /**
     * Tests if this enumeration contains more keys/elements.
     *
     * @return <code>true</code> if and only if this enumeration object
     * contains at least one more element to provide;
     * <code>false</code> otherwise.
     */
    public boolean hasMoreElements() {
        skipEmpty();

        // skipEmpty leaves index at a non-null element or at capacity.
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
            // Post-increment makes the next call start after this slot.
            return ObjectTable.getKeyArray(table)[index++];
        }

        throw new NoSuchElementException("HashObjectKey Enumeration"); //$NON-NLS-1$
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void skipEmpty() {
        // Free slots hold null, so skipping null yields only stored elements.
        while (
            (index < table.capacity)
                && (ObjectTable.getKeyArray(table)[index] == null)) {
            index++;
        }
    }
}
