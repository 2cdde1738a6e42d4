/*
 * Holds a name text as its own type; toString returns that text unchanged.
 */
package com.zalnoren.profiler.ui.treetable;

/**
 * Name label.
 */
public final class TitleLabel {

    private final String text;

    public TitleLabel(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
