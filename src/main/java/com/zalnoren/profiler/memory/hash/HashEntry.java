package com.zalnoren.profiler.memory.hash;

/**
 * Abstract hash entry in the hash table, that can be put in the corresponding
 * hash table data structure.
 *
 */
public abstract class HashEntry {
    /**
     * Key id used in the hash table.
     */
    public final int hashKey;

    /**
     * Constructs abstract hashed entry using the given hash key.
     *
     * @param hashKey the given hash key
     */
    protected HashEntry(int hashKey) {
        // KeyedEntryTable stores and finds entries by this value.
        this.hashKey = hashKey;
    }
}
