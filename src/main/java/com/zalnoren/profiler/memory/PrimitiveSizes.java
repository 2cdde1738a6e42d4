package com.zalnoren.profiler.memory;

import java.util.Hashtable;

/**
 * <code>Hashtable</code> associating primitive types (e.g.
 * <code>java.lang.Byte.TYPE</code>) to numbers describing their memory
 * size in bytes.
 */
class PrimitiveSizes extends Hashtable {
        
    /**
     * Fixed sizes in bytes used by ObjectSizer; boolean is counted as one byte.
     */
    PrimitiveSizes() {
        put(boolean.class, new Integer(1));
        put(char.class, new Integer(2));
        put(float.class, new Integer(4));
        put(double.class, new Integer(8));
        put(byte.class, new Integer(1));
        put(short.class, new Integer(2));
        put(int.class, new Integer(4));
        put(long.class, new Integer(8));
    }
}
