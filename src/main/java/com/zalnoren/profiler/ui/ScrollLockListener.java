/*
 * Shows a tooltip-like shell over a slider when the mouse hovers while the slider is disabled but
 * the lock button is enabled, displaying the canvasLockScroll message. Any mouse move, mouse exit
 * or dispose event closes that shell. tipShell is the only mutable state, and each hover builds
 * the shell, its label and its position anew.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

final class ScrollLockListener implements Listener {

    private final Slider slider;
    private final Button lockButton;
    private Shell tipShell;

    ScrollLockListener(final Slider slider, final Button lockButton) {
        this.slider = slider;
        this.lockButton = lockButton;
    }

    @Override
    public void handleEvent(final Event e) {
        switch (e.type) {
        case SWT.MouseMove:
        case SWT.MouseExit:
        case SWT.Dispose:
            // Tearing down here on move, exit and dispose keeps the tip from outliving the hover
            // or the slider.
            if (tipShell != null) {
                tipShell.dispose();
                tipShell = null;
            }
            break;
        case SWT.MouseHover:
            // The tip appears only when scrolling is locked: the slider is disabled while the lock
            // button is still usable.
            if (!slider.isEnabled() && lockButton.isEnabled()) {
                final Display display = slider.getDisplay();
                // Order matters: createLabel fills the tipShell set here, and positionShell
                // measures the shell only after the label is in it.
                createTipShell(display, slider);
                createLabel(display, tipShell);
                positionShell(e, tipShell, slider);
                tipShell.setVisible(true);
            }
            break;
        default:
            break;
        }
    }

    private void createTipShell(final Display display, final Slider slider) {
        // Disposes any earlier tip so repeated hovers do not leave several shells open.
        if (tipShell != null && !tipShell.isDisposed()) {
            tipShell.dispose();
        }
        // ON_TOP, NO_FOCUS and TOOL keep the tip floating above the slider's shell without taking
        // keyboard focus.
        tipShell = new Shell(slider.getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
        tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        final FillLayout layout = new FillLayout();
        layout.marginWidth = 2;
        tipShell.setLayout(layout);
    }

    private static void createLabel(final Display display, final Shell shell) {
        final Label label = new Label(shell, SWT.NONE);
        label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        label.setText(NLSMessages.canvasLockScroll);
    }

    /**
     * Starts at the slider's top-left in display coordinates and moves x to the hover point minus
     * 1, then clamps the x so the tip's right edge stays within the slider: with a slider right
     * edge of 500, a tip width of 120 and a hover x of 450, x becomes 380. It then lifts the tip
     * above the slider by its own height when the slider's top is lower on screen than that
     * height.
     */
    private static void positionShell(final Event e, final Shell shell, final Slider slider) {
        final Rectangle sliderBounds = slider.getBounds();
        Point p = slider.toDisplay(0, 0);
        final Point sliderRight = slider.toDisplay(sliderBounds.width, sliderBounds.height);
        final Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        p.x += e.x - 1;
        if (p.x > sliderRight.x - size.x) {
            p.x = sliderRight.x - size.x;
        }
        if (p.y > size.y) {
            p.y -= size.y;
        }
        shell.setBounds(p.x, p.y, size.x, size.y);
    }
}
