/*
 * Holds a path text as its own type; toString returns that text unchanged.
 */
package com.zalnoren.profiler.ui.treetable;

/**
 * Path label.
 */
public final class PathLabel {

    private final String text;

    public PathLabel(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
