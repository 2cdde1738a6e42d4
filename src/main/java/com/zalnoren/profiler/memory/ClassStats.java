/*
 * Holds one class's instance count, summed size and largest single size, which ObjectSizer updates
 * through the static package-level accessors and prints as one table row. Ordering compares those
 * formatted rows as strings, so sorting goes by the padded simple name first.
 */
package com.zalnoren.profiler.memory;

/**
 * Class describing memory statistics related to <code>type</code>.
 */
final class ClassStats implements Comparable {

    private final Class type;
    
    private int count;
    
    private int maxSize;
    
    private int totalSize;
    
    ClassStats(Class type) {
        this.type = type;
    }

    public String toString() {
        return TableFormatter.formatRow(simpleName(type), 
                new int[] {count, totalSize, maxSize});
    }

    /**
     * Arrays recurse on their component type, so a two-dimensional String array yields
     * "String[][]".
     */
    private static String simpleName(Class type) {
        if (type.isArray()) {
            return simpleName(type.getComponentType()) + "[]"; //$NON-NLS-1$
        }
        
        String name = type.getName();
        
        // A name with no dot gives lastIndexOf -1, so adding 1 keeps the whole name.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public int compareTo(Object obj) {
        return toString().compareTo(obj.toString());    
    }
    
    static void setCount(ClassStats stats, int count) {
        stats.count = count;
    }
    
    static void setMaxSize(ClassStats stats, int maxSize) {
        stats.maxSize = maxSize;    
    }
    
    static void setTotalSize(ClassStats stats, int totalSize) {
        stats.totalSize = totalSize;    
    }
    
    static int getCount(ClassStats stats) {
        return stats.count;
    }
    
    static int getMaxSize(ClassStats stats) {
        return stats.maxSize;    
    }
    
    static int getTotalSize(ClassStats stats) {
        return stats.totalSize;    
    }
}
