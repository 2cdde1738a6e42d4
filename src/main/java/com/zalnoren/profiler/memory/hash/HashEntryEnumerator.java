/*
 * Enumerates the non-null entries of an ObjectTable's key array in index order, skipping null
 * slots before each check and before each fetch.
 */
package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashEntryEnumerator implements Enumeration {
    private int index;
    final ObjectTable table;
    
    HashEntryEnumerator(ObjectTable table) {
        this.table = table;
        this.index = 0;
    }
    
    public boolean hasMoreElements() {
        this.skipNullEntries();
        if (index < table.capacity)
            return true;
        return false;
    }
    
    public Object nextElement() {
        this.skipNullEntries();
        if (index < table.capacity)
            return ObjectTable.getKeyArray(table)[this.index++];
        
        throw new java.util.NoSuchElementException("HashNonUniqueKey Enumeration");
    }
    
    /**
     * Stops at table.capacity. Because it stops on a non-null slot without passing it, repeated
     * hasMoreElements calls do not skip any entry.
     */
    private void skipNullEntries() {
        while (this.index < table.capacity && ObjectTable.getKeyArray(table)[this.index] == null)
            this.index++;
    }
}
