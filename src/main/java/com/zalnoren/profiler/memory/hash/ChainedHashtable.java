package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;

/**
 * ChainedHashtable is a hash table operating on integer keys. The objects to be
 * put in it have to be of a subclass of <code>ChainEntry</code>. Enumerations
 * over its elements are possible using the <code>elements()</code> method.
 */
public final class ChainedHashtable extends HashBase {

    ///////////////////////////////////////////////////////////////////////////
    // Private vars
    private ChainEntry[] buckets;

    // Constructs ChainedHashtable given its name, bucket count and load factor.
    // If (bucketCount * loadFactor) is reached during insertion,
    // the ChainedHashtable is automatically resized by rehashing all the entries.
    private ChainedHashtable(String name, int bucketCount, float loadFactor) {
        super(name, bucketCount, loadFactor);
        buckets = new ChainEntry[bucketCount];
    }

    /**
     * Construct ChainedHashtable instance. Calls constructor with 0.75f load
     * factor.
     *
     * @param name the name of the table
     * @param bucketCount the initial number of buckets. When the number of
     * entries reaches <code>bucketCount * loadFactor</code> the table grows
     * to <code>2 * bucketCount + 1</code> buckets.
     */
    public ChainedHashtable(String name, int bucketCount) {
        // A fixed 0.75 factor is used here rather than DEFAULT_LOAD_FACTOR.
        this(name, bucketCount, 0.75f);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Hashtable implementation
    
    /**
     * Adds e in the ChainedHashtable. No checking if the given object
     * is already in the table is made.
     *
     * @param e the ChainEntry object to be added, if the current size of
     * ChainedHashtable is too large according to loadfactor, then the
     * ChainedHashtable will be rehashed, which is time consuming operation.
     */
    public void put(ChainEntry e) {
        // Growth happens before insertion, so a table of capacity 4 with threshold 3 grows to 9
        // buckets on the fourth put.
        if (size >= threshold) {
            resize();
        }

        // A duplicate intKey is added again; get then returns the newest entry because it sits at
        // the head of the chain.
        insert(e);
        size++;
    }

    /**
     * Looks up a <code>ChainEntry</code> in the <code>ChainedHashtable</code>.
     *
     * @param id the integer key (id) of the entry
     *
     * @return the corresponding <code>ChainEntry</code> if present in the
     * <code>ChainedHashtable</code>, otherwise <code>null</code>
     */
    public ChainEntry get(int id) {
        // The mask clears the sign bit, so negative ids still map to a valid bucket index.
        int index = (id & 0x7fffffff) % capacity;

        // Walk through the bucket's chain
        for (ChainEntry e = buckets[index]; e != null; e = e.next) {
            if (e.intKey == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * If present, removes the entry associated with the given id.
     *
     * @param id the id of the entry that needs to be removed.
     *
     * @return the removed internal entry, or null if there no such
     */
    public ChainEntry remove(int id) {
        int index = (id & 0x7fffffff) % capacity;

        // Walk through the bucket's chain
        ChainEntry prev = null;
        for (ChainEntry e = buckets[index]; e != null; e = e.next) {
            if (e.intKey == id) {
                if (prev == null) {
                    buckets[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                
                // Only one entry is unlinked per call, the first one in the chain with a matching
                // key.
                size--;
                return e;
            }
            prev = e;
        }
        return null;
    }

    /**
     * Returns an enumeration of the entries in the <code>ChainedHashtable</code>.
     *
     * @return an <code>Enumeration</code> of the entries in the table
     */
    public Enumeration elements() {
        return new ChainedEnumeration(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation

    private void resize() {
        ChainEntry[] oldBuckets = buckets;
        int oldCapacity = this.capacity;

        // The 2n+1 growth keeps the capacity odd.
        capacity = (capacity * 2 + 1);
        buckets = new ChainEntry[capacity];

        for (int i = 0; i < oldCapacity; i++) {
            ChainEntry old = oldBuckets[i];

            while (old != null) {
                ChainEntry e = old;
                old = old.next;

                insert(e);
            }
        }

        // Recomputed from the new capacity; for example, 9 * 0.75 truncates to 6.
        this.threshold = (int) (capacity * loadFactor);
    }

    /**
     * Overwrites e.next, so an entry must not be linked into another chain when it is inserted.
     */
    private void insert(ChainEntry e) {
        int index = (e.intKey & 0x7fffffff) % capacity;

        // Place e as the head of the list
        e.next = buckets[index];
        buckets[index] = e;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Package access methods

    // Provide access to the buckets for the enumerator
    static ChainEntry[] getBuckets(ChainedHashtable t) {
        return t.buckets;
    }
}
