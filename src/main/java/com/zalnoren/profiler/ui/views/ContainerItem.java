/*
 * Keeps two counters for a CPU sample trace and takes equality and hashing from the trace, so the
 * item and the raw trace compare as equal.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.ExtendedTag;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.cpu.sampling.CpuSampleTrace;

final class ContainerItem implements Weighted, ExtendedTag {
    final CpuSampleTrace container;
    int countFirst;
    int countSecond;

    ContainerItem(CpuSampleTrace container) {
        this.container = container;
    }

    public boolean equals(Object obj) {
        if (obj instanceof ContainerItem) {
            return container.equals(((ContainerItem)obj).container);
        }
        if (obj instanceof CpuSampleTrace) {
            return container.equals(obj);
        }
        // Any other object falls back to Object's identity comparison.
        return super.equals(obj);
    }

    public int hashCode() {
        return container.hashCode();
    }

    public int weight(Object arg) {
        return 2;
    }
}
