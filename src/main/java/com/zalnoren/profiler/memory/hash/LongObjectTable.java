package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;

/**
 * LongObjectTable associates 64-bit long keys to objects. The keys are put at
 * the position of their value % capacity, if possible. Each used slot stores
 * in a next array the slot that continues its collision chain. Enumerations
 * over its values are possible using the <code>elements()</code> method.
 */
public class LongObjectTable extends HashBase {
    private static final float DEFAULT_LOAD_FACTOR4 = DEFAULT_LOAD_FACTOR;

    private long[] keys;

    private Object[] values;

    /**
     * Same encoding as IntObjectTable: -1 means never used, a value in [0, capacity) is a live
     * link, and a value at or above capacity is reusable. This table has no remove, so only the
     * first two occur.
     */
    private int[] next;

/**
 * Construct the LongObjectTable. The next array will be used to store
 * collision chain positions.
 *
 * @param name the name of the table
 * @param capacity the initial capacity
 */
    public LongObjectTable(String name, int capacity) {
        this(name, capacity, DEFAULT_LOAD_FACTOR4);
    }

    // Construct the LongObjectTable.
    private LongObjectTable(String name, int capacity, float loadFactor) {
        super(name, capacity, loadFactor);

        // Alloc key and value arrays
        keys = new long[capacity];
        values = new Object[capacity];
        next = new int[capacity];

        // Mark all slots as free with -1
        for (int i = 0; i < capacity; i++) {
            next[i] = -1;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // LongObjectTable implementation
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Adds an entry in the table. The value of a key that is already in the
     * table is replaced.
     *
     * @param key the key to be added
     * @param value the value belonging to <code>key</code>
     */
    public void put(long key, Object value) {
        // A rehash can be triggered even when the put only replaces an existing key.
        if (size >= threshold) {
            rehash();
        }

        if (insert(key, value)) {
            size++;
        }
    }

    /**
     * Looks up the Object associated with key.
     *
     * @param key the key (id)
     *
     * @return the corresponding <code>Object</code> if present in the
     * <code>LongObjectTable</code>, otherwise <code>null</code>.
     */
    public Object get(long key) {
        int i = indexOf(key);

        return (i == -1) ? null : values[i];
    }

    /**
     * Returns an enumeration of the values in this hashtable.
     *
     * @return an <code>Enumeration</code> of the values in this table
     */
    public Enumeration elements() {
        return new LongObjectEnumeration(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void rehash() {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        int[] oldNext = next;

        int oldCapacity = this.capacity;

        capacity = (capacity * 2 + 1);
        keys = new long[capacity];
        values = new Object[capacity];
        next = new int[capacity];

        for (int i = 0; i < capacity; i++) {
            next[i] = -1;
        }

        // Reinsert all the used slots of the old table
        for (int i = 0; i < oldCapacity; i++) {
            // Only slots whose next value lies in the live range are reinserted.
            if ((oldNext[i] >= 0) && (oldNext[i] < oldCapacity)) {
                insert(oldKeys[i], oldValues[i]);
            }
        }

        this.threshold = (int) (capacity * loadFactor);
    }

    private int indexOf(long key) {
        // Masking with Long.MAX_VALUE clears the sign bit before the modulo, so the index is in
        // [0, capacity) and the int cast is safe.
        int index = (int) ((key & Long.MAX_VALUE) % capacity);
        int count = 0;

        while (true) {
            // A negative next value means, there is no such element
            if (next[index] < 0) {
                return -1;
            }

            // In case of a match return index, otherwise go to the next
            // index in the next sequence
            if ((keys[index] == key) && (next[index] < capacity)) {
                return index;
            }

            index = next[index];

            if (index >= capacity) {
                index = index - capacity;
            }

            // Break if the sequence is cycling
            count++;

            // Stops a walk over a looping chain after capacity + 1 steps.
            if (count > capacity) {
                return -1;
            }
        }
    }

    // Inserts given key and element into the table and returns if the entry
    // has not been present already, otherwise it replaces the old element
    private boolean insert(long key, Object value) {
        // Search already for the key!
        int index = indexOf(key);

        if (index != -1) {
            values[index] = value;

            return false;
        }

        // Must use the same home-slot formula as indexOf, or the stored key could not be found
        // again.
        int start = (int) ((key & Long.MAX_VALUE) % capacity);
        index = start;

        // Advance until an unused element is found
        while ((next[index] >= 0) && (next[index] < capacity)) {
            index = next[index];
        }

        // Store the key/element pair
        values[index] = value;
        keys[index] = key;

        if (next[index] < 0) {
            // A negative next value means, there is no such element
            // Append to the search path
            next[index] = (index + 499979) % capacity;
        } else {
            next[index] = next[index] - capacity;
        }

        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // LongObjectTable Enumerator
    // /////////////////////////////////////////////////////////////////////////
    // Provide access to the values for the enumerator
    static Object[] getValueArray(LongObjectTable t) {
        return t.values;
    }
}
