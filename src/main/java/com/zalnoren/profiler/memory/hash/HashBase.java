package com.zalnoren.profiler.memory.hash;

import com.zalnoren.profiler.ProfilerUtils;

import java.util.Enumeration;

/**
 * Specifies the concept of hash tables.
 *
 */
public abstract class HashBase {

    /**
     * Taken from the hash.lf system property when that property is set; an unparsable value is
     * reported and the default of 0.4 is kept.
     */
    protected static final float DEFAULT_LOAD_FACTOR;

    static {
        float factor = 0.4f;

        try {
            String loadFactor = System.getProperty("hash.lf"); //$NON-NLS-1$

            if (loadFactor != null) {
                factor = Float.parseFloat(loadFactor);
            }
        } catch (Throwable t) {
            ProfilerUtils.error("HashBase.<clinit>", null, t); //$NON-NLS-1$
        }

        DEFAULT_LOAD_FACTOR = factor;
    }
    
    private final String name;

    final float loadFactor;

    int capacity;

    int threshold;

    int size;

    HashBase(String name, int capacity, float loadFactor) {
        if (capacity <= 0) {
            throw new IllegalArgumentException(
                "Invalid hash table capacity: " + capacity); //$NON-NLS-1$
        }

        // The factor must lie strictly between 0 and 1; the NaN check is needed because NaN fails
        // both comparisons.
        if ((loadFactor <= 0) || (loadFactor >= 1) || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException(
                "Invalid load factor: " + loadFactor); //$NON-NLS-1$
        }

        this.name = name;
        this.loadFactor = loadFactor;
        this.capacity = capacity;
        // Truncated; for example, capacity 10 with factor 0.4 gives a threshold of 4, and the
        // table grows when size reaches that value.
        this.threshold = (int) (capacity * loadFactor);
        this.size = 0;
    }

    /**
     * Returns the number of entries in the table.
     *
     * @return the number of entries in the table
     */
    public final int size() {
        return size;
    }

    /**
     * Returns an enumeration of the entries (objects or hash entries) in the table.
     *
     * @return an enumeration of the entries in the table
     */
    public abstract Enumeration elements();
}
