/*
 * Displays an array of method references on a single line, comma-separated and limited to the
 * first ten elements. The multiline form is private, and toString always uses the single-line
 * form.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.classinfo.MethodRef;

/**
 * Utility class used for limited representation of longer lists.
 */
public final class LimitedList {

    public final MethodRef[] elements;

    public LimitedList(MethodRef[] elements) {
        this.elements = elements;
    }

    public String toString() {
        return format(false);
    }

    // at most the first 10 elements are listed
    private String format(boolean multiline) {
        StringBuffer buffer = new StringBuffer();
        // With 12 elements only indexes 0 to 9 are shown; an empty array gives an empty string.
        int count = Math.min(elements.length, 10);
        for (int i = 0; i < count; i++) {
            if (multiline) {
                buffer.append('\n');
            } else if (i != 0) {
                buffer.append(", "); //$NON-NLS-1$
            }

            MethodRef element = elements[i];
            buffer.append(element.toString());
        }

        return buffer.toString();
    }
}
