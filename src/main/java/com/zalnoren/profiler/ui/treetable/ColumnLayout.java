/*
 * Lays out the children of a composite side by side in one row, each sized to the width of the
 * tree column matched to it through the view's filter index, so header controls follow the
 * columns. Size computation and the actual layout share one pass, and only layout moves the
 * children.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Composite layouter calculates children's bounds according to their columns.
 */
final class ColumnLayout extends Layout {

    final TreeTable view;

    ColumnLayout(TreeTable view) {
        this.view = view;
    }

    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        return layoutChildren(composite, false, flushCache);
    }

    /**
     * Returning true makes every child's cached size be recomputed.
     */
    protected boolean flushCache(Control control) {
        return true;
    }

    protected void layout(Composite composite, boolean flushCache) {
        layoutChildren(composite, true, flushCache);
    }

    private Point layoutChildren(Composite composite, boolean doLayout, boolean flushCache) {
        Control[] children = composite.getChildren();

        int n = children.length;
        if (children.length == 0) {
            return new Point(0, 0);
        }

        // x accumulates child widths from left to right and height tracks the tallest child.
        // Widths 50 and 80 with heights 20 and 22 place the children at x 0 and x 50 and give a
        // size of 130 by 23, the extra pixel being added at the return.
        int x = 0;
        int height = 0;
        int width;
        for (int i = 0; i < n; i++) {
            Control child = children[i];
            Point size = computeColumnSize(child, flushCache);
            width = size.x;
            int h = size.y;
            if (doLayout) {
                child.setBounds(x, 0, width, h);
            }
            x += width;
            height = Math.max(height, h);
        }

        return new Point(x, height + 1);
    }

    private Point computeColumnSize(Control child, boolean flushCache) {
        // compute label sizes according to the column's width
        int index = view.indexOfFilter(child);
        // The filter control's index picks the tree column whose current width becomes the child's
        // width hint.
        int width = view.getTree().getColumn(index).getWidth();

        // compensate zero values by 1 on MacOS
        if (ProfilerUtils.isMacOs() && width == 0) {
            // On macOS a zero-width column is widened to 1 before measuring.
            width = 1;
        }

        // Only the width is fixed; the height is left to the child's own preferred size.
        return child.computeSize(width, SWT.DEFAULT, flushCache);
    }
}
