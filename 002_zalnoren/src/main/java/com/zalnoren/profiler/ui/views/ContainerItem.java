package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.ExtendedTag;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.model.data.cpu.sampling.ThreadSample;

/**
 * Wraps a sample; equal to another wrapper of an equal sample, or to an equal sample itself.
 */
final class ContainerItem implements Weighted, ExtendedTag {
    final ThreadSample container;
    int countFirst;
    int countSecond;

    ContainerItem(ThreadSample container) {
        this.container = container;
    }

    public boolean equals(Object obj) {
        if (obj instanceof ContainerItem) {
            // Uses the sample's equals, not identity, unlike the sibling wrappers.
            return container.equals(((ContainerItem)obj).container);
        }
        if (obj instanceof ThreadSample) {
            return container.equals(obj);
        }
        // Falls back to Object equality for any other type.
        return super.equals(obj);
    }

    public int weight(Object arg) {
        return 2;
    }
}
