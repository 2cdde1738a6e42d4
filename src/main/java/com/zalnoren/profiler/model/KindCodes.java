/*
 * Maps the kind names "class", "thread" and "ref" to the codes 1, 2 and 3. The map is filled once
 * in the static initializer, and weight always returns 0.
 */
package com.zalnoren.profiler.model;

import java.util.HashMap;
import java.util.Map;

public final class KindCodes implements Weighted {

    private static final Map kindCodes = new HashMap();

    static {
        kindCodes.put("class", new Integer(1));
        kindCodes.put("thread", new Integer(2));
        kindCodes.put("ref", new Integer(3));
    }

    public static int kindCode(String name) {
        Integer id = (Integer) kindCodes.get(name);
        // The lookup is case-sensitive, so "Class", any unknown name and null all give -1.
        return id == null ? -1 : id.intValue();
    }

    public int weight(Object object) {
        return 0;
    }

}
