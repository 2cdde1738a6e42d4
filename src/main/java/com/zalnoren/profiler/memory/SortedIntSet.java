package com.zalnoren.profiler.memory;

/**
 * Sorted set of <code>int</code>s.
 */
public final class SortedIntSet {
    
    /**
     * Kept in ascending order with no duplicates; stays null until the first add, so size()
     * reports 0 for an empty set.
     */
    private int[] values;

    /**
     * Returns the size of this <code>SortedIntSet</code>.
     */
    public int size() {
        return values == null ? 0 : values.length;
    }

    /**
     * Returns the <code>int</code> element with the specified index.
     */
    public int get(int index) {
        return values[index];
    }

    /**
     * Adds a new <code>int</code> value to this
     * <code>SortedIntSet</code> if it does not already
     * contain it.
     */
    public void add(int value) {
        if (values == null) {
            values = new int[1];
            values[0] = value;
            
            return;
        }
        
        // The index is either the slot that holds value or the slot where it must be inserted to
        // keep the order.
        int index = indexFor(value);

        if (index < values.length && values[index] == value) {
            return;    
        }
        
        // Every insertion copies into an array one element larger, so n adds cost O(n^2) copying
        // in total.
        int[] newArray = new int[values.length + 1];
        
        System.arraycopy(values, 0, newArray, 0, index);
        System.arraycopy(values, index, newArray, index + 1, 
                values.length - index);
        
        values = newArray;
        values[index] = value;
    }

    // Binary search for the position at which value is or would be stored.
    private int indexFor(int value) {
        // A one-element array is handled directly; the result is 0 when value is not above the
        // single element, otherwise 1.
        if (values.length == 1) {
            return value <= values[0] ? 0 : 1;
        }

        int low = 0;
        int high = values.length - 1;
        int i;
        
        do {
            // Unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            i = (low + high) >>> 1;
            
            if (value > values[i]) {
                // Moving i past the middle makes a miss above values[i] return the slot just after
                // it, which is the insertion point.
                low = ++i;
            } else if (value < values[i]) {
                high = i - 1;
            } else {
                break;
            }
        } while (low <= high);
        
        return i;
    }
}
