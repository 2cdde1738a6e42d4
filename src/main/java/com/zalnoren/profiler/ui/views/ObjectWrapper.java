package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.dump.heap.ObjectRecord;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.Weighted;

/**
 * Heap dump tree row for an object reached through a reference of its parent row; index is the
 * reference slot (field or element) the parent uses, or -1 when unknown.
 */
final class ObjectWrapper implements Weighted, NamedItem, Converter {

    /** View that created the row. */
    private final HeapDumpView view;

    /** Referenced heap object. */
    private final ObjectRecord object;

    /** Reference slot of the object in its parent row. */
    private final int index;

    /**
     * Nothing is checked here; object must be non-null because every method but the static
     * accessors dereferences it.
     */
    ObjectWrapper(final HeapDumpView view, final ObjectRecord object, final int index) {
        this.view = view;
        this.object = object;
        this.index = index;
    }

    public String getName() {
        return object.getName();
    }

    public String getDescription() {
        return object.getDescription();
    }

    public String getPath() {
        return object.getPath();
    }

    public boolean isActive() {
        return object.isActive();
    }

    public String getPrefix() {
        // Prefix, suffix and label describe the object's class rather than the object, so
        // classInfo must be non-null.
        return object.classInfo.getName();
    }

    public String getSuffix() {
        return object.classInfo.getDescription();
    }

    public String getLabel() {
        return object.classInfo.getPath();
    }

    public String formatValue(Object value) {
        return object.formatValue(value);
    }

    public Object parseValue(Object value) {
        return object.parseValue(value);
    }

    /**
     * The default value is the wrapped heap object, so a reference row leads back to its node.
     */
    public Object getDefaultValue() {
        return object;
    }

    public int weight(Object value) {
        return object.weight(value);
    }

    /**
     * Rows are equal when they wrap the same object in the same slot.
     */
    public boolean equals(Object other) {
        if (other instanceof ObjectWrapper) {
            ObjectWrapper wrapper = (ObjectWrapper) other;
            // Objects are compared by identity, not equals, so two distinct records with equal
            // content give different rows.
            return object == wrapper.object && index == wrapper.index;
        }
        return false;
    }

    public int hashCode() {
        // Identity hash matches the == test in equals, and adding index keeps the same object's
        // slots apart; the product may wrap around, which is harmless.
        return System.identityHashCode(object) * 31 + index;
    }

    static ObjectRecord getObject(final ObjectWrapper wrapper) {
        return wrapper.object;
    }

    static int getIndex(final ObjectWrapper wrapper) {
        return wrapper.index;
    }
}
