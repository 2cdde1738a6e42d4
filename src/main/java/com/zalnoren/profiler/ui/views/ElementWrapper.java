/*
 * Adapts a ThreadRecord into a ViewItem with a null argument to the superclass. Wrappers compare
 * equal when their wrapped records are equal.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.cpu.sampling.ThreadRecord;

final class ElementWrapper extends ViewItem {

	private final ThreadRecord element;
	
	ElementWrapper(final ThreadRecord element) {
		super(null);
		this.element = element;
	}

	public boolean equals(final Object obj) {
		if (obj instanceof ElementWrapper) {
			return element.equals(((ElementWrapper) obj).element);
		}
		return super.equals(obj);
	}

	static ThreadRecord getElement(final ElementWrapper wrapper) {
		return wrapper.element;
	}
	
}
