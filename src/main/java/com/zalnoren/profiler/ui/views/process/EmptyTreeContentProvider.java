/*
 * Supplies a JFace tree viewer with no elements: every query yields an empty array, so setting an
 * input builds no rows and rows must be added by other code.
 */
package com.zalnoren.profiler.ui.views.process;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Contains no contents.
 */
final class EmptyTreeContentProvider
	implements ITreeContentProvider
{
	public EmptyTreeContentProvider() {
		super();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	public void dispose() { }

	public Object getParent(Object element) {
		return null;
	}

	public Object[] getChildren(Object parent) {
		return new Object[0];
	}

	public boolean hasChildren(Object element) {
		// Derived from getChildren, so it is always false.
		return getChildren(element).length > 0;
	}
	
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}
}
