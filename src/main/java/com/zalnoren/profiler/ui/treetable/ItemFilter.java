/*
 * Matches heap objects against a fixed list of class references: an object matches when its class
 * is the same class as a reference's and both agree on being an array. Objects without class info
 * never match.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.heap.HeapObject;

public final class ItemFilter {
  private final ClassRef items[];
  
  public ItemFilter(ClassRef classRefs[]) {
    items = classRefs;
  }

  public String toString() {
    return format(false);
  }

  public String format(boolean full) {
    StringBuffer buffer = new StringBuffer();
    // Only the first 10 references are listed, comma-separated, or each after a newline when full
    // is true; further references leave no marker.
    int mmax = 10;
    int max = Math.min(items.length, mmax);
    for (int i = 0; i < max; i++) {
      if (full) {
        buffer.append('\n');
      } else if (i != 0) {
        buffer.append(", "); //$NON-NLS-1$
      }
      buffer.append(items[i].toString());
    }

    return buffer.toString();
  }

  public boolean matches(HeapObject heapObject) {
    if (heapObject.classInfo == null) {
      return false;
    }

    for (int i = 0; i < items.length; i++) {
      ClassRef classRef = items[i];
      if (heapObject.classInfo.isSameClass(classRef.classInfo)
          && heapObject.isArray == classRef.isArray) {
        return true;
      }
    }

    return false;
  }
}
