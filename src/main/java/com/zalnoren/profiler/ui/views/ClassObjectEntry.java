/*
 * Wraps a heap dump ClassObject together with an int index so it can sit in a tree as a weighted,
 * named item. Name, description, path and active state come from the object's classInfo. Label,
 * prefix, suffix and value conversion delegate to the ClassObject itself, and the static accessors
 * hand back the wrapped object and the index.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.dump.heap.ClassObject;

/**
 * Class object tree entry.
 */
final class ClassObjectEntry
implements
	Weighted,
	NamedItem,
	Converter {

    private final ClassObject classObject;

    private final int index;

    ClassObjectEntry(final ClassObject classObject_, final int index_) {
        classObject = classObject_;
        index = index_;
    }

	public String getName() {
		return classObject.classInfo.getName();
	}

	public String getDescription() {
		return classObject.classInfo.getDescription();
	}

	public String getPath() {
		return classObject.classInfo.getPath();
	}

	public boolean isActive() {
		return classObject.classInfo.isActive();
	}

	public String formatValue(Object value) {
		return classObject.formatValue(value);
	}

	public String getPrefix() {
		return classObject.getPrefix();
	}

	public String getSuffix() {
		return classObject.getSuffix();
	}

	public String getLabel() {
		return classObject.getLabel();
	}

	public Object parseValue(Object value) {
		return classObject.parseValue(value);
	}

	public Object getDefaultValue() {
		// The default value is the wrapped ClassObject itself.
		return classObject;
	}

	public int weight(Object selection) {
		// The weight is fixed at 3 whatever the selection.
		return 3;
	}

	static ClassObject getClassObject(final ClassObjectEntry entry) {
		return entry.classObject;
	}

	static int getIndex(final ClassObjectEntry entry) {
		return entry.index;
	}
}
