/*
 * Holds a type text as its own type; toString returns that text unchanged.
 */
package com.zalnoren.profiler.ui.treetable;

/**
 * Type label.
 */
public final class TypeLabel {

    private final String text;

    public TypeLabel(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
