/*
 * Estimates the memory size of an object graph by giving each reachable object a fixed header cost
 * plus reference or primitive slot sizes. Traversal is iterative: sizeOf sizes one object and
 * pushes the objects it references onto pending, and measure drains that stack. Each size is added
 * to per-class statistics, which measure prints as a sorted table. The visited and classStats maps
 * are shared across these calls and are cleared at the end of each measure so the instance can be
 * reused.
 */
package com.zalnoren.profiler.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * <p>Estimates the memory size of an object together with all objects
 * reachable from it and prints statistics per class.<br> Objects that are
 * already visited are counted with 0 size. Objects of classes in
 * <code>org.eclipse</code> packages referenced from fields are skipped.</p>
 */
public final class ObjectSizer {
	
    /**
     * Maps each of the eight primitive classes to its byte size.
     */
    private static final Map PRIMITIVE_SIZES = new PrimitiveSizes();

    private final Map classStats = new HashMap();

    /**
     * Identity-based, so equal but distinct objects are each counted; only the keys are used.
     */
    private final Map visited = new IdentityHashMap();
    
    /**
     * Holds references still to be sized; popping is last-in first-out, so the walk goes depth
     * first.
     */
    private final Stack pending = new Stack();
    
    /**
     * Measures the given object and everything reachable from it, prints
     * the statistics per class and returns the total size.
     */
    public synchronized int measure(Object obj) {
        // The root's size comes first, and then every object pushed while sizing is drained,
        // including objects pushed during the drain itself.
        int total = sizeOf(obj);
        
        while (!pending.isEmpty()) {
            total += sizeOf(pending.pop());
        }
        
        // printHeader already prints the dashed rules and column titles and returns the dashed
        // line for reuse as a separator.
        String header = TableFormatter.printHeader("Type", 
                new String[] {"Count", "TotalSize", "MaxSize"});
        
        Collection stats = classStats.values();
        ClassStats[] data = (ClassStats[]) stats.toArray(
                new ClassStats[stats.size()]);
        
        Arrays.sort(data);

        for (int i = 0; i < data.length; i++) {
            System.out.println(data[i]);
        }
        System.out.println(header);
        // The two numbers fill the Count and TotalSize columns: objects visited and total bytes.
        System.out.println(TableFormatter.formatRow("Total:", 
                new int[] {visited.size(), total}));
        System.out.println(header);
        visited.clear();
        classStats.clear();
        
        return total;
    }

    private int sizeOf(Object obj) {
        // Null and repeated objects cost 0 and are not added to the statistics.
        if (isVisited(obj)) {
            return 0;    
        }
        
        // Marked before its fields are read, so a cycle back to this object counts 0.
        visited.put(obj, null);
    
        Class cls = obj.getClass();
        int size = cls.isArray() ? arraySize(obj) : instanceSize(obj, cls);
        
        cls = obj.getClass();
        ClassStats stats = (ClassStats) classStats.get(cls);
        
        if (stats == null) {
            stats = new ClassStats(cls);
            ClassStats.setCount(stats, 1);
            ClassStats.setMaxSize(stats, size);
            ClassStats.setTotalSize(stats, size);
            classStats.put(cls, stats);
        } else {
            ClassStats.setCount(stats, ClassStats.getCount(stats) + 1);
            
            if (ClassStats.getMaxSize(stats) < size) {
                ClassStats.setMaxSize(stats, size);
            }
            
            ClassStats.setTotalSize(stats, ClassStats.getTotalSize(stats) 
                    + size);
        }
        
        return size;
    }

    // Null references are treated as already visited.
    private boolean isVisited(Object obj) {
        return obj == null || visited.containsKey(obj);
    }

    private int arraySize(Object array) {
        // An array costs an 8-byte header plus a 4-byte slot, so int[3] is 12 + 3*4 = 24 bytes;
        // array sizes are not passed through align.
        int size = objectHeaderSize() + referenceSize();
        int length = Array.getLength(array);
        
        if (length == 0) {
            return size;    
        }
        
        Class componentType = array.getClass().getComponentType();

        if (!componentType.isPrimitive()) {
            for (int i = 0; i < length; i += 1) {
                // Every element is pushed, nulls included; sizeOf returns 0 for them.
                pending.add(Array.get(array, i));
            }
            
            size += length * referenceSize();
        } else {
            size += length * primitiveSize(componentType);
        }
        
        return size;
    }

    private int instanceSize(Object obj, Class cls) {
        // Walks the class and each superclass, so inherited instance fields are counted too.
        int size = objectHeaderSize();
        
        while (cls != null) {
            Field[] fields = cls.getDeclaredFields();
            
            for (int i = 0; i < fields.length; i++) {
                // Skipping static fields.
                if (Modifier.isStatic(fields[i].getModifiers())) {
                    continue;
                }
                
                Class fieldClass = fields[i].getType();
                
                if (fieldClass.isPrimitive()) {
                    size += primitiveSize(fieldClass);
                } else {
                    size += referenceSize();
                    
                    if (pending != null) {
                        // Needed so private fields can be read by get.
                        fields[i].setAccessible(true);
                        
                        try {
                            Object value = fields[i].get(obj);
                            
                            if (value != null) {
                                String name = value.getClass().getName();
                                int index = name.lastIndexOf('.');
                                String pack = null;
                                
                                // A class with no package has no dot, so pack stays null and the
                                // value is pushed.
                                if (index != -1) {
                                    pack = name.substring(0, index);
                                }

                                // Is part of Eclipse.
                                if (pack != null && pack.startsWith(
                                        "org.eclipse")) { //$NON-NLS-1$
                                    // Skip it.
                                    System.out.println(
                                            "SKIPPED: " + name); //$NON-NLS-1$
                                } else {
                                    // Skipped values still cost their 4-byte reference slot, which
                                    // was added above.
                                    pending.add(value);
                                }
                            }
                        } catch (IllegalAccessException e) {
                            // The field was made accessible above.
                        }
                    }
                }
            }
            
            cls = cls.getSuperclass();
        }
        
        // For example, 8 header bytes plus one int gives 12, which rounds to 16.
        size = align(size);
        
        return size;
    }
    
    private static int primitiveSize(Class type) {
        // Only called with primitive classes, all eight of which are in the map.
        return ((Integer) PRIMITIVE_SIZES.get(type)).intValue();
    }

    private static int referenceSize() {
        return 4;
    }

    private static int objectHeaderSize() {
        return 8;
    }

    private static int align(int size) {
        if (size % 8 != 0) {
            size += (8 - (size % 8));    
        }
        
        return size;
    }
}
