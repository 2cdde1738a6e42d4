package com.zalnoren.profiler.ui;

import org.eclipse.swt.graphics.Color;

/**
 * One series of the VM history chart: the stat index read from each VmPoint and from the peak
 * values, the color the series is drawn in, and its legend label.
 */
final class LegendEntry {
    private final int stat;
    private final Color color;
    private final String label;

    LegendEntry(final int stat, final Color color, final String label) {
        this.stat = stat;
        this.color = color;
        this.label = label;
    }

    /**
     * The accessors are static and take the entry. A null entry throws NullPointerException.
     */
    static int getStat(final LegendEntry entry) {
        return entry.stat;
    }

    static Color getColor(final LegendEntry entry) {
        return entry.color;
    }

    static String getLabel(final LegendEntry entry) {
        return entry.label;
    }
}
