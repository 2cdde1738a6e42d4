package com.zalnoren.profiler.memory.hash;

import java.util.Enumeration;

/**
 * KeyedEntryTable is a hashed table operating on integer keys. The objects to be
 * put in it have to be of a subclass of HashEntry and are stored under their
 * hash key. Enumerations over its elements are possible using the elements()
 * method.
 */
public class KeyedEntryTable extends HashBase {
    private static final float DEFAULT_LOAD_FACTOR2 = DEFAULT_LOAD_FACTOR;

    private HashEntry[] entries;

    /**
     * Per slot: -1 means the slot was never used; a value in [0, capacity) means the slot is
     * occupied and gives the next slot to probe; a value at or above capacity means the slot is
     * reusable, with the chain link kept by adding capacity.
     */
    private int[] probe;

    private KeyedEntryTable(String name, int capa, float loadFactor) {
        super(name, capa, loadFactor);

        // Alloc the arrays
        entries = new HashEntry[capa];
        // Same length as entries, and replaced together with it on rehash.
        probe = new int[capa];

        // Mark all slots as free with -1
        for (int i = 0; i < capa; i++) {
            probe[i] = -1;
        }
    }

    /**
     * Construct the KeyedEntryTable.
     *
     * @param name the name
     * @param capa the capacity
     */
    public KeyedEntryTable(String name, int capa) {
        this(name, capa, DEFAULT_LOAD_FACTOR2);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Hashtable implementation
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Adds e in the KeyedEntryTable. An entry with the same hash key that is
     * already in the table is replaced.
     *
     * @param e the HashEntry object to be added
     */
    public void put(HashEntry e) {
        // Checked before insert, so a put that replaces an existing key can still trigger a
        // rehash.
        if (size >= threshold) {
            rehash();
        }

        if (insert(e)) {
            size++;
        }
    }

    /**
     * Gets HashEntry from table with given key.
     *
     * @param hashKey Hashkey of HashEntry to be retrieved from table
     *
     * @return corresponding HashEntry object
     */
    public HashEntry get(int hashKey) {
        int index = indexOf(hashKey);

        return (index == -1) ? null : entries[index];
    }

    /**
     * Clears the hashtable so that it contains no items.
     */
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            entries[i] = null;
            probe[i] = -1;
        }

        size = 0;
    }

    /**
     * Returns an enumeration of the elements in this hashtable.
     *
     * @return an <code>Enumeration</code> of the values in this hashtable
     */
    public Enumeration elements() {
        return new EntryEnumeration(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////////////////////
    private void rehash() {
        HashEntry[] oldEntries = entries;
        int[] oldProbe = probe;

        int oldCapa = capacity;

        capacity = (capacity * 2 + 1);
        entries = new HashEntry[capacity];
        probe = new int[capacity];

        for (int i = 0; i < capacity; i++) {
            probe[i] = -1;
        }

        for (int i = 0; i < oldCapa; i++) {
            // Only live slots, whose probe value lies in [0, oldCapa), are carried over.
            if ((oldProbe[i] >= 0) && (oldProbe[i] < oldCapa)) {
                insert(oldEntries[i]);
            }
        }

        this.threshold = (int) (capacity * loadFactor);
    }

    private int indexOf(int key) {
        int index = (key & 0x7fffffff) % capacity;
        int count = 0;

        while (true) {
            // A negative probe value means, there is no such element
            if (probe[index] < 0) {
                return -1;
            }

            // In case of a match return index, otherwise go to the next
            // index in the probe sequence
            if ((entries[index] != null) && (entries[index].hashKey == key)
                && (probe[index] < capacity)) {
                return index;
            }

            index = probe[index];

            // Removes the reusable marker to recover the real next slot.
            if (index >= capacity) {
                index = index - capacity;
            }

            // Break if the sequence is cycling
            count++;

            // The chain can loop back on itself, so the walk stops after capacity + 1 steps.
            if (count > capacity) {
                break;
            }
        }

        return -1;
    }

    // Inserts given HashEntry into the table and returns if the entry
    // has not been present already
    private boolean insert(HashEntry e) {
        // Search already for the key!
        int index = indexOf(e.hashKey);

        if (index != -1) {
            entries[index] = e;

            return false;
        }

        // Follows the chain from the home slot until it reaches a slot that is never used or
        // reusable.
        int start = (e.hashKey & 0x7fffffff) % capacity;
        index = start;

        // Advance until an unused element is found
        while ((probe[index] >= 0) && (probe[index] < capacity)) {
            index = probe[index];
        }

        // Store the element and setup the probe sequence
        entries[index] = e;

        if (probe[index] < 0) {
            // A negative probe value means, there is no such element
            // Append to the search path
            probe[index] = (index + 499979) % capacity;
        } else {
            // A reusable slot keeps its old link; subtracting capacity brings the value back into
            // the live range.
            probe[index] = probe[index] - capacity;
        }

        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // KeyedEntryTable Enumerator
    // /////////////////////////////////////////////////////////////////////////
    // Provide access to the entries for the enumerator
    static HashEntry[] getEntries(KeyedEntryTable t) {
        return t.entries;
    }
}
