/*
 * Orders heap objects by size, largest first, by subtracting a's size from b's.
 */
package com.zalnoren.profiler.heap;

import java.util.Comparator;

final class SizeComparator implements Comparator {
    public int compare(final Object a, final Object b) {
	return ((HeapObject) b).size - ((HeapObject) a).size;
    }
}
