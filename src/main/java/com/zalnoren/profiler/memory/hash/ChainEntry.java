package com.zalnoren.profiler.memory.hash;

/**
 * Abstract chained entry in the hash table, that can be put in the
 * corresponding hash table data structure.
 *
 */
public abstract class ChainEntry extends HashEntry {
    /**
     * Key (id) which determines in which bucket of the hash table the entry will be placed.
     */
    public int intKey;

    /**
     * Next entry in the same bucket.
     */
    ChainEntry next;

    /**
     * Constructs abstract chained entry using the given hash key.
     *
     * @param hashKey the given hash key
     */
    protected ChainEntry(int hashKey) {
        // hashKey is stored but not used by ChainedHashtable, which hashes on intKey.
        super(hashKey);
    }
}
