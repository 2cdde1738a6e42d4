/*
 * Draws a one-row legend strip for the threads view, in which each entry takes a 90-pixel slot
 * holding a 20-pixel color box followed by its label. When the owning pane has no monitor data, it
 * draws an icon and a message instead, chosen by whether input is allowed. Both sizing and
 * painting read the legend labels, colors and text height through static accessors on
 * ThreadsViewPane, passing the owner given at construction.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.b;
import com.zalnoren.profiler.UIImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

final class ColumnCanvas extends Canvas implements PaintListener {

    final ThreadsViewPane owner;

    ColumnCanvas(final ThreadsViewPane owner, final Composite parent) {
        // NO_BACKGROUND means SWT does not clear the area before painting, so paintControl must
        // fill the clip itself; DOUBLE_BUFFERED keeps the repaint from flickering.
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        this.owner = owner;
        addPaintListener(this);
    }

    /**
     * Three labels give a width of 3 * 90 + 4 = 274; the height is the text height plus 4 pixels
     * above and below.
     */
    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        // each legend entry is 90 pixels wide
        return new Point(ThreadsViewPane.getLegendLabels().length * 90 + 4,
                         ThreadsViewPane.getTextHeight(owner) + 8);
    }

    @Override
    public void paintControl(final PaintEvent e) {
        final GC gc = e.gc;
        final Rectangle clip = gc.getClipping();
        // This fill is required because the canvas is created with NO_BACKGROUND.
        gc.setBackground(b.colorBackground);
        gc.fillRectangle(clip);

        if (ThreadsViewPane.getMonitorData(owner) == null) {
            boolean allowInput = ThreadsViewPane.isAllowInput(owner);

            final Image image = UIImage.getImage(allowInput ? "icons/etool16/session_start.gif" : 
                                                 "icons/obj16/no_data.gif");
            final Rectangle imageBounds = image.getBounds();
            // Centers the icon vertically in the text-height-plus-8 row: a text height of 14 and a
            // 16-pixel icon give (22 - 16) / 2 = 3.
            gc.drawImage(image, 4,
                         (ThreadsViewPane.getTextHeight(owner) + 8 - imageBounds.height) / 2);
            gc.drawString(allowInput ? NLSMessages.threadsViewNotStarted : NLSMessages.treeTableNoDataAvailable,
                          8 + imageBounds.width, 4);
            return;
        }

        // Labels and colors are drawn in separate loops over their own arrays, and a null entry
        // leaves that part of its slot empty.
        for (int i = 0; i < ThreadsViewPane.getLegendLabels().length; i++) {
            final String text = ThreadsViewPane.getLegendLabels()[i];
            if (text != null) {
                // label follows the 20 pixel wide color box
                gc.drawString(text, i * 90 + 4 + 20 + 4, 4);
            }
        }
        for (int i = 0; i < ThreadsViewPane.getLegendColors().length; i++) {
            final Color color = ThreadsViewPane.getLegendColors()[i];
            if (color != null) {
                gc.setBackground(color);
                gc.fillRectangle(i * 90 + 4, 4,
                                 20, ThreadsViewPane.getTextHeight(owner));
            }
        }
    }
}
