package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;

/**
 * ObjectTable is a hash set of objects. The elements are put at the position
 * of their hashcode % capacity, if possible. Each used slot stores in a next
 * array the slot that continues its collision chain. Enumerations over its
 * elements are possible using the <code>elements()</code> method.
 */
public class ObjectTable extends HashBase {
    private static final float DEFAULT_LOAD_FACTOR5 = DEFAULT_LOAD_FACTOR;

    private Object[] keys;

    /**
     * -1 means never used; a value in [0, capacity) is a live link to the next slot; a value at or
     * above capacity is reusable. This table has no remove, so only the first two occur.
     */
    private int[] next;

    private ObjectTable(String name, int capa, float loadFactor) {
        super(name, capa, loadFactor);

        // Alloc key and next arrays
        keys = new Object[capa];
        next = new int[capa];

        // Mark all slots as free with -1
        for (int i = 0; i < capa; i++) {
            next[i] = -1;
        }
    }

    /**
     * Construct the ObjectTable.
     *
     * @param name the name to be used with the Object hashtable.
     * @param capa initial capacity the internal object table will have.
     */
    public ObjectTable(String name, int capa) {
        this(name, capa, DEFAULT_LOAD_FACTOR5);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Hashtable implementation
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Adds an entry in the table. An equal element that is already in the
     * table is replaced.
     *
     * @param element the element to be added
     */
    public void put(Object element) {
        // The element is hashed by hashCode and matched by equals, so both must stay stable while
        // it is stored; a null element throws in indexOf.
        if (size >= threshold) {
            rehash();
        }

        if (insert(element)) {
            size++;
        }
    }

    /**
     * Looks up the element equal to the given Object key.
     *
     * @param key the key instance which hashcode is used to locate the
     * corresponding element
     *
     * @return the corresponding <code>Object</code> if present in the
     * <code>ObjectTable</code>, otherwise <code>null</code>.
     */
    public Object get(Object key) {
        int i = indexOf(key);

        // Returns the stored instance, which may differ from the equal key passed in.
        return (i == -1) ? null : keys[i];
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     *
     * @return an <code>ObjectEnumeration</code> of the keys in this table
     */
    public Enumeration elements() {
        return new ObjectEnumeration(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void rehash() {
        Object[] oldKeys = keys;
        int[] oldNext = next;

        int oldCapacity = this.capacity;

        this.capacity = (capacity * 2 + 1);
        this.keys = new Object[capacity];
        this.next = new int[capacity];

        for (int i = 0; i < capacity; i++) {
            next[i] = -1;
        }

        for (int i = 0; i < oldCapacity; i++) {
            if ((oldNext[i] >= 0) && (oldNext[i] < oldCapacity)) {
                // Only slots whose next value lies in the live range are reinserted, using each
                // element's current hashCode.
                insert(oldKeys[i]);
            }
        }

        this.threshold = (int) (capacity * loadFactor);
    }

    private int indexOf(Object key) {
        // The mask clears the sign bit so that negative hash codes still give a valid index.
        int index = (key.hashCode() & 0x7fffffff) % capacity;
        int count = 0;

        while (true) {
            // A negative next value means, there is no such element
            if (next[index] < 0) {
                return -1;
            }

            // In case of a match return index, otherwise go to the next
            // index in the next sequence
            if (
                (keys[index] != null) && keys[index].equals(key)
                    && (next[index] < capacity)) {
                return index;
            }

            index = next[index];

            if (index >= capacity) {
                index = index - capacity;
            }

            // Return -1 if the sequence is cycling
            count++;

            // Stops a walk over a looping chain after capacity + 1 steps.
            if (count > capacity) {
                return -1;
            }
        }
    }

    // Inserts given element into the table and returns if the entry
    // has not been present already, otherwise it replaces the old element
    private boolean insert(Object key) {
        // Search already for the key!
        int index = indexOf(key);

        if (index != -1) {
            // Replacing keeps the chain position and swaps in the new equal instance.
            keys[index] = key;

            return false;
        }

        // Must match the home-slot formula in indexOf.
        int start = (key.hashCode() & 0x7fffffff) % capacity;
        index = start;

        // Advance until an unused element is found
        while ((next[index] >= 0) && (next[index] < capacity)) {
            index = next[index];
        }

        // Store the element
        keys[index] = key;

        if (next[index] < 0) {
            // There is no such element append to the search path
            next[index] = (index + 499979) % capacity;
        } else {
            next[index] = next[index] - capacity;
        }

        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ObjectTable Enumerator
    // /////////////////////////////////////////////////////////////////////////
    // Provide access to the elements for the enumerator
    static Object[] getKeyArray(ObjectTable t) {
        return t.keys;
    }
}
