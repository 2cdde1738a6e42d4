package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import com.zalnoren.profiler.ProfilerUtils;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The tree's header composite.
 */
public final class HeaderComposite extends Composite {

    final TreeTable view;

    public HeaderComposite(final TreeTable view, Composite parent) {
        super(parent, SWT.NONE);
        this.view = view;

        setLayout(new ColumnLayout(view));
        // The header background is a fixed light gray.
        setBackground(new Color(null, 200, 200, 200));
    }

    public Control[] getChildren() {
        // Children come back in the table's visible column order, so the layout places header
        // controls under their columns after reordering.
        Control[] children = new Control[view.getColumnCount()];

        // return children according to their order
        int[] indices = view.getTree().getColumnOrder();
        for (int i = 0; i < view.getColumnCount(); i++) {
            // get column's current index
            int index = indices[i];
            children[i] = view.getFilterCombos()[index];
        }

        return children;
    }

    public void setBounds(int x, int y, int width, int height) {
        // calculate the preferred width of the intermediate composite
        int clientWidth = computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        // determine visible part of the content
        int ncWidth = view.getFilterPanel().getParent().getSize().x;

        // The header fits in the visible width, so it stays at the left edge.
        if (clientWidth < ncWidth) {
            // nothing to hide
            x = 0;
        } else {
            ScrollBar bar = view.getTree().getHorizontalBar();
            int minX = bar.getSelection();

            if (ProfilerUtils.isMacOs()) {
                ScrollBar verticalBar = view.getTree().getVerticalBar();
                Rectangle bounds = findThumbBounds(verticalBar);
                if (bounds != null && bounds.width > 0) {
                    ncWidth -= verticalBar.getSize().x;
                }

                // Range is the scroll distance the bar allows; clamped to 1 to avoid dividing by
                // zero.
                int range = bar.getMaximum() - bar.getThumb();
                if (range == 0) {
                    range = 1; // protect against possible zeros
                }

                // scale the scroll offset to the hidden part of the header
                x = -minX * (clientWidth - ncWidth) / range;
            } else {
                // use standard bounds
                x = -minX;
            }
        }

        // Width is always the full preferred width; only x shifts to scroll the header.
        super.setBounds(x, y, clientWidth, height);
    }

    private Rectangle findThumbBounds(ScrollBar bar) {
        try {
            // Looked up by reflection because the method exists only on some platforms; null is
            // returned when it is missing or fails.
            Method method = bar.getClass().getMethod("getThumbBounds", null); //$NON-NLS-1$
            return (Rectangle) method.invoke(bar, null);
        } catch (Throwable error) {
            // proceed, this might be OS exclusive method
        }

        return null;
    }
}
