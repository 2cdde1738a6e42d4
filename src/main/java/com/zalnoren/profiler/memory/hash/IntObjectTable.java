package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;

/**
 * IntObjectTable associates integer keys to objects. The key/value pairs are
 * divided to arrays of integers and objects. The keys are put at the position
 * of their hashcode % capacity, if possible. Each used slot stores in a next
 * array the slot that continues its collision chain. Enumerations over its
 * values are possible using the <code>elements()</code> method.
 */
public class IntObjectTable extends HashBase {
    private static final float DEFAULT_LOAD_FACTOR3 = DEFAULT_LOAD_FACTOR;

    private int[] keys;

    private Object[] values;

    /**
     * Per slot: -1 means never used; a value in [0, capacity) means live and gives the next slot
     * in the chain; a value at or above capacity means removed, with the chain link kept by adding
     * capacity.
     */
    private int[] next;

    private IntObjectTable(String name, int capacity, float loadFactor) {
        super(name, capacity, loadFactor);

        // Alloc key and value arrays
        keys = new int[capacity];
        values = new Object[capacity];
        next = new int[capacity];

        // Mark all slots as free with -1
        for (int i = 0; i < capacity; i++) {
            next[i] = -1;
        }
    }

    /**
     * Construct the IntObjectTable. The next array will be used to store
     * collision chain positions.
     *
     * @param name the name of the table
     * @param capacity the initial capacity
     */
    public IntObjectTable(String name, int capacity) {
        this(name, capacity, DEFAULT_LOAD_FACTOR3);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Hashtable implementation
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Adds an entry in the table. The value of a key that is already in the
     * table is replaced.
     *
     * @param key the key to be added
     * @param value the value belonging to <code>key</code>
     */
    public void put(int key, Object value) {
        // The threshold counts live entries only; removed slots are still occupied in the chain
        // but are not counted.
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
     * <code>IntObjectTable</code>, otherwise <code>null</code>.
     */
    public Object get(int key) {
        int i = indexOf(key);

        return (i == -1) ? null : values[i];
    }

    /**
     * Removes given property from <code>IntObjectTable</code>.
     *
     * @param key the key (id)
     *
     * @return the object stored under the key in the
     * <code>IntObjectTable</code> or null if non-existing
     */
    public Object remove(int key) {
        // Search for the key
        int i = indexOf(key);
        if (i == -1) {
            return null;
        }

        // Mark the slot as removed while keeping its collision chain
        next[i] += capacity;
        size--;

        // invalidate the slot
        Object old = values[i];
        values[i] = null;
        // The key is reset to 0, but the slot cannot match key 0 because next stays at or above
        // capacity.
        keys[i] = 0;

        return old;
    }

    /**
     * Remove all elements from this hash. The hash will be empty afterwards.
     */
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            values[i] = null;
            keys[i] = 0;
            next[i] = -1;
        }

        size = 0;
    }

    /**
     * Returns the internal array of keys This can be useful to access the data in
     * the table, which may be unordered, but very fast.
     *
     * @return the keys of the table
     */
    public final int[] getKeys() {
        // This is the live internal array, so callers see later changes; free and removed slots
        // show key 0.
        return keys;
    }

    /**
     * Returns the internal array of values. This can be useful to access the data
     * in the table, which may be unordered, but very fast.
     *
     * @return the values of the table
     */
    public final Object[] getValues() {
        // This is the live internal array; free and removed slots are null, and a null value put
        // under a key looks the same.
        return values;
    }

    /**
     * Returns an enumeration of the values in this hashtable.
     *
     * @return an <code>Enumeration</code> of the values in this table
     */
    public Enumeration elements() {
        return new IntObjectEnumeration(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void rehash() {
        int[] oldKeys = keys;
        Object[] oldValues = values;
        int[] oldNext = next;

        int oldCapacity = this.capacity;

        capacity = (capacity * 2 + 1);
        keys = new int[capacity];
        values = new Object[capacity];
        next = new int[capacity];

        for (int i = 0; i < capacity; i++) {
            next[i] = -1;
        }

        // Reinsert all the used slots of the old table
        for (int i = 0; i < oldCapacity; i++) {
            // Removed slots, with next at or above capacity, are dropped here, which compacts the
            // table.
            if ((oldNext[i] >= 0) && (oldNext[i] < oldCapacity)) {
                insert(oldKeys[i], oldValues[i]);
            }
        }

        this.threshold = (int) (capacity * loadFactor);
    }

    private int indexOf(int key) {
        int index = (key & 0x7fffffff) % capacity;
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

            // Follows the chain; a value at or above capacity is a removed slot whose link is
            // recovered by subtracting capacity.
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
    private boolean insert(int key, Object value) {
        // Search already for the key!
        int index = indexOf(key);

        if (index != -1) {
            values[index] = value;

            return false;
        }

        // Inserting starts from the home slot and follows live links to the first never-used or
        // removed slot.
        int start = (key & 0x7fffffff) % capacity;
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
            // Reusing a removed slot restores its original link by subtracting capacity.
            next[index] = next[index] - capacity;
        }

        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // IntObjectTable Enumerator
    // /////////////////////////////////////////////////////////////////////////
    // Provide access to the values for the enumerator
    static Object[] getValueArray(IntObjectTable t) {
        return t.values;
    }
}
