/*
 * Adapts a ClassStats to NamedItem by delegating name, description, path and active state to it.
 * It also carries an int index that callers set and read through static helpers.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ClassStats;

final class ObjectNodeWrapper implements com.zalnoren.profiler.model.NamedItem
{
    private final ClassStats node;
    private int index;

    ObjectNodeWrapper(final ClassStats node)
    {
        this.node = node;
    }

    private static String formatCount(final long count, long total)
    {
        // If the two values are equal it prints count, otherwise total, so the printed value is
        // total's either way; e.g. count 5, total 8 prints 8.
        return ProfilerUtils.numberFormat.format(total == count ? count : total);
    }

    public boolean equals(final Object object)
    {
        // Two wrappers compare through ClassStats.equals; any other object falls back to identity.
        return object instanceof ObjectNodeWrapper
            ? node.equals(((ObjectNodeWrapper)object).node) : super.equals(object);
    }

    public String getName()
    {
        return node.getName();
    }

    public String getDescription()
    {
        return node.getDescription();
    }

    public String getPath()
    {
        return node.getPath();
    }

    public boolean isActive()
    {
        return node.isActive();
    }

    static ClassStats getNode(ObjectNodeWrapper objectNodeWrapper)
    {
        return objectNodeWrapper.node;
    }

    static int getIndex(ObjectNodeWrapper objectNodeWrapper)
    {
        return objectNodeWrapper.index;
    }

    static void setIndex(ObjectNodeWrapper objectNodeWrapper, int index)
    {
        objectNodeWrapper.index = index;
    }

    static String formatValue(long count, long total)
    {
        return formatCount(count, total);
    }
}
