/*
 * Draws a scrolling line chart of profiler VM samples, with a color-keyed legend above it. Two
 * combos pick which series set and which time range to show, and a slider with a lock toggle
 * scrolls through the samples. The owner passes in a VmSession through setHistory and then calls
 * refresh, which redraws the legend and either rescales the chart (whole-session range) or updates
 * the slider, which moves scrollOffset and repaints. Resizing the chart composite sets chartWidth
 * and chartHeight, from which updateScale derives pixelsPerUnit, visibleCount and tickStep;
 * painting combines these with scrollOffset and sampleInterval to pick samples and legend entries.
 * Sample points are read under the profiler's lock, and drawing them is skipped while
 * ProfilerDataSerializer.exporting is set.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.b;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.vm.VmPoint;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.ui.views.VMInfoView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Slider;

/**
 * A chart that displays various real-time statistics about the state of the
 * heap, such as:</p>
 *
 * <ul> <li> The number of live bytes.</li>
 * <li> The number of live instances.</li>
 * <li> The number of array instances.</li>
 * <li> The number of non-array instances.</li>
 * <li> CPU time.</li>
 * <li> GC activity.</li>
 * <li> Number of threads.</li> <li> Number of class
 * loaders.</li> <li> Number of classes.</li>
 * </ul>
 *
 */
public final class VMHistoryChart
        implements ControlListener,
        MouseTrackListener,
        PaintListener,
        SelectionListener {

    //--------------------------------------------------------------------------
    // Static Fields
    //--------------------------------------------------------------------------

    private static final int[] tickSteps = new int[]{1, 2, 5, 10, 20, 30};

    /**
     * The time intervals in seconds that correspond to the combo entries.
     */
    private static final int[] rangeSeconds = new int[]{60, 120, 300, 0};

    /**
     * The legend sets that correspond to the view combo entries.
     */
    private static final int[] sampleIntervals = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Each inner array is one series set, indexed by sampleInterval. Each entry pairs the stat
     * index that VmPoint.getValue, peakValues and getSampleValue look up with a line color and a
     * label pattern. Entry 0 of a set has extra roles: its peak always counts toward the chart
     * maximum, a -1 value for it marks a gap in every series, and a negative current value for it
     * puts the legend into its memory-not-running state.
     */
    private static final LegendEntry[][] legends = new LegendEntry[][]{
        new LegendEntry[]{
            new LegendEntry(0, b.colorRed, NLSMessages.vmInfoViewLegendLiveBytes),
            new LegendEntry(2, b.colorGreen, NLSMessages.vmInfoViewLegendFreedBytes),
            new LegendEntry(1, b.colorBlue, NLSMessages.vmInfoViewLegendMovedBytes)
        },
        new LegendEntry[]{
            new LegendEntry(3, b.colorRed, NLSMessages.vmInfoViewLegendLiveInsts),
            new LegendEntry(5, b.colorGreen, NLSMessages.vmInfoViewLegendFreedInsts),
            new LegendEntry(4, b.colorBlue, NLSMessages.vmInfoViewLegendMovedInsts)
        },
        new LegendEntry[]{
            new LegendEntry(6, b.colorRed, NLSMessages.vmInfoViewLegendArrays),
            new LegendEntry(7, b.colorGreen, NLSMessages.vmInfoViewLegendNonArrays)
        },
        new LegendEntry[]{
            new LegendEntry(8, b.colorRed, NLSMessages.vmInfoViewLegendArrays),
            new LegendEntry(9, b.colorGreen, NLSMessages.vmInfoViewLegendNonArrays)
        },
        new LegendEntry[]{
            new LegendEntry(10, b.colorGreen, NLSMessages.vmInfoViewLegendThreads)
        },
        new LegendEntry[]{
            new LegendEntry(11, b.colorGreen, NLSMessages.vmInfoViewLegendClassLoaders)
        },
        new LegendEntry[]{
            new LegendEntry(12, b.colorRed, NLSMessages.vmInfoViewLegendClasses),
            new LegendEntry(13, b.colorGreen, NLSMessages.vmInfoViewLegendUnloadedClasses)
        },
        new LegendEntry[]{
            new LegendEntry(14, b.colorGreen, NLSMessages.vmInfoViewLegendGcActivity)
        },
        new LegendEntry[]{
            new LegendEntry(15, b.colorGreen, NLSMessages.vmInfoViewLegendCpuTime)
        }
    };

    //--------------------------------------------------------------------------
    // Nested Classes
    //--------------------------------------------------------------------------

    final class LegendCanvas extends Canvas implements PaintListener {

        /**
         * Fills its own background in paintControl, so NO_BACKGROUND skips the platform erase, and
         * DOUBLE_BUFFERED avoids flicker when refresh redraws it.
         */
        LegendCanvas(Composite parent) {
            super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
            addPaintListener(this);
        }

        /**
         * Ignores the hints. The preferred width reserves 140 pixels for each entry of the first
         * set (3 entries, so 424 pixels), and the height is one text line plus 4 pixels of padding
         * above and below.
         */
        public Point computeSize(int hint, int hint0, boolean changed) {
            return new Point((legends[0].length * 140) + 4, textHeight + 8);
        }

        /**
         * Lays out each visible entry as a 20-pixel color swatch followed by its label. Labels
         * start at x 28 and swatches at x 4, and both advance by the same slot width, max(text
         * width, 140) + 36, so each swatch stays 24 pixels left of its label.
         */
        public void paintControl(PaintEvent e) {
            GC gc = e.gc;
            Rectangle clip = gc.getClipping();
            gc.setBackground(b.colorBackground);
            gc.fillRectangle(clip);

            // Without a session the legend shows only an icon and a message, both chosen by
            // sessionStarted; the icon is centred vertically in the strip, which is textHeight + 8
            // tall.
            if (history == null) {
                Image img = UIImage.getImage(sessionStarted ? "icons/etool16/session_start.gif" : "icons/obj16/no_data.gif");
                Rectangle bounds = img.getBounds();
                gc.drawImage(img, 4, (textHeight + 8 - bounds.height) / 2);
                gc.drawString(sessionStarted ? NLSMessages.vmInfoViewNotStarted : NLSMessages.treeTableNoDataAvailable, 8 + bounds.width, 4);
                return;
            }

            LegendEntry[] entries = legends[sampleInterval];
            int width = 28;
            int[] widths = new int[entries.length];
            // In JVMTI sessions, entries that isSeriesHidden reports are left out and take no
            // slot; in other sessions every entry is shown.
            boolean jvmti = VMHistoryChart.this.isJvmti();
            for (int i = 0; i < entries.length; i++) {
                // Draw label.
                if (!jvmti || !VMHistoryChart.this.isSeriesHidden(i)) {
                    Long value = VMHistoryChart.this.getSampleValue(i);
                    if (value == null) {
                        // A missing value still reserves the minimum 140-pixel slot, so later
                        // entries keep their places.
                        widths[i] = 140;
                    } else {
                        long cost = value.longValue();
                        // A negative current value for the first entry stops painting before
                        // anything else is drawn. The memory-not-running icon and message appear
                        // only when sessionStarted is set; otherwise the strip stays blank.
                        if (i == 0 && cost < 0) {
                            if (sessionStarted) {
                                Image img = UIImage.getImage("icons/etool16/session_start_mem.gif");
                                Rectangle bounds = img.getBounds();
                                gc.drawImage(img, 4, (textHeight + 8 - bounds.height) / 2);
                                gc.drawString(NLSMessages.vmInfoViewMemoryNotRunning, 8 + bounds.width, 4);
                                return;
                            }
                            return;
                        }
                        String text = VMHistoryChart.this.formatLegendValue(i, cost);
                        gc.drawString(text, width, 4);
                        widths[i] = Math.max(gc.textExtent(text).x, 140);
                    }
                    widths[i] += 36;
                    width += widths[i];
                }
            }

            // Draw colors.
            int offset = 4;
            // The swatch pass reuses the widths from the label pass so each swatch lines up with
            // its label, which holds only while the visibility test here matches the one above.
            for (int i = 0; i < entries.length; i++) {
                if (!jvmti || !VMHistoryChart.this.isSeriesHidden(i)) {
                    // Color entry.
                    Color color = VMHistoryChart.this.getSeriesColor(i);
                    // getSeriesColor returns null under the same conditions that make
                    // getSampleValue null, so those slots get no swatch.
                    if (color != null) {
                        gc.setBackground(color);
                        gc.fillRectangle(offset, 4, 20, textHeight);
                    }
                    offset += widths[i];
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    /**
     * The owner view.
     */
    private final VMInfoView view;

    /**
     * Painted from this chart's state: history, sessionStarted, sampleInterval and textHeight.
     */
    private final LegendCanvas legend;

    /**
     * The view combo box.
     */
    private final Combo viewCombo;

    /**
     * The scale combo box.
     */
    private final Combo rangeCombo;

    /**
     * The composite that contains the chart canvas with the grid and the axes
     * labels.
     */
    private final Composite chartComposite;

    /**
     * The chart canvas.
     */
    private final Canvas chart;

    /**
     * The scrollbar.
     */
    private final Slider scrollbar;

    /**
     * The scroll lock button.
     */
    private final Button lockButton;

    /**
     * The height of the label font in pixels.
     */
    private final int textHeight;

    /**
     * The index of the legend set shown in the chart.
     */
    private int sampleInterval = 0;

    /**
     * The range of the scrollbar in samples corresponding to the last N
     * seconds.
     */
    private int rangeCurrent = 60;

    /**
     * The chart width in pixels.
     */
    private int chartWidth;

    /**
     * The chart height in pixels.
     */
    private int chartHeight;

    /**
     * The tick step for the time axis in samples.
     */
    private int tickStep;

    /**
     * The number of pixels per sample interval.
     */
    private float pixelsPerUnit;

    /**
     * The number of horizontal lines in the grid. Depends on the chart viewport
     * size.
     */
    private int gridLines;

    /**
     * The number of samples visible on the viewport.
     */
    private int visibleCount;

    /**
     * The collected data samples.
     */
    private VmSession history;

    /**
     * Chooses which icon and message the legend shows when there is no history or the first value
     * is negative; it has no effect on the chart canvas.
     */
    private boolean sessionStarted;

    /**
     * The index of the first visible sample.
     */
    private int scrollOffset;

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
    /**
     * Creates the chart in the VM info view.
     *
     */
    public VMHistoryChart(Composite parent, VMInfoView view) {
        this.view = view;

        // Legend.
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        parent.setLayout(layout);

        // The parent's three-column grid puts the legend and the two right-aligned combos on the
        // first row, with the legend filling the rest of the width. The chart composite and the
        // scroll row below each span all three columns. Combo item order must match legends
        // (through sampleIntervals) and rangeSeconds, because selection indices index those
        // arrays.
        legend = createLegend(parent);

        // View combo.
        viewCombo = createCombo(parent, new String[]{NLSMessages.vmInfoViewViewComboBytes, NLSMessages.vmInfoViewViewComboInsts, NLSMessages.vmInfoViewViewComboArrayBytes, NLSMessages.vmInfoViewViewComboArrayInsts,
                    NLSMessages.vmInfoViewViewComboThreads, NLSMessages.vmInfoViewViewComboClassLoaders, NLSMessages.vmInfoViewViewComboClasses, NLSMessages.vmInfoViewViewComboGc, NLSMessages.vmInfoViewViewComboCpu});

        // Scale combo.
        rangeCombo = createCombo(parent, new String[]{NLSMessages.vmInfoViewScaleCombo1min, NLSMessages.vmInfoViewScaleCombo2min, NLSMessages.vmInfoViewScaleCombo5min, NLSMessages.vmInfoViewScaleComboAll});

        // Chart canvas.
        chartComposite = new Composite(parent, SWT.NONE);
        // The chart composite takes all spare space. The canvas inside it has no layout and is
        // placed by setBounds in controlResized, which is why the composite's control listener is
        // registered here.
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
        gd.horizontalSpan = 3;
        chartComposite.setLayoutData(gd);
        chartComposite.addControlListener(this);

        // NO_BACKGROUND because paintControl fills the clip itself.
        chart = new Canvas(chartComposite, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
        chart.addPaintListener(this);
        chart.addMouseTrackListener(this);

        // Scrollbar.
        Composite row = createScrollRow(parent);
        scrollbar = createScrollbar(row);

        lockButton = createLockButton(row);
        ScrollLockListener listener = new ScrollLockListener(scrollbar, lockButton);
        row.addListener(SWT.Dispose, listener);
        row.addListener(SWT.MouseMove, listener);
        row.addListener(SWT.MouseHover, listener);
        row.addListener(SWT.MouseExit, listener);

        // Measured only after the chart canvas exists, since measureTextHeight opens a GC on it;
        // textHeight sizes both the time-label strip and the legend.
        textHeight = measureTextHeight();

        // Init state.
        updateScale();
        // With history still null, updateScrollbar returns at once, so the slider and lock button
        // stay disabled as they were created.
        updateScrollbar();
    }

    private LegendCanvas createLegend(Composite parent) {
        LegendCanvas canvas = new LegendCanvas(parent);
        canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return canvas;
    }

    private Combo createCombo(Composite parent, String[] items) {
        // READ_ONLY limits the choice to the listed items. The first item is preselected, matching
        // the initial sampleInterval 0 and rangeCurrent 60.
        final Combo combo = new Combo(parent, SWT.READ_ONLY);
        combo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        combo.setItems(items);
        combo.select(0);
        combo.addSelectionListener(this);
        return combo;
    }

    /**
     * Two columns: the slider fills the row and the lock button sits at its end.
     */
    private static Composite createScrollRow(Composite parent) {
        Composite row = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
        gd.horizontalSpan = 3;
        row.setLayoutData(gd);
        GridLayout rl1 = new GridLayout(2, false);
        rl1.marginWidth = 0;
        rl1.marginHeight = 0;
        rl1.horizontalSpacing = 0;
        rl1.verticalSpacing = 0;
        row.setLayout(rl1);
        return row;
    }

    private Slider createScrollbar(Composite parent) {
        final Slider scrollbar = new Slider(parent, SWT.HORIZONTAL);
        GridData sgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        sgd.heightHint = 16;
        scrollbar.setLayoutData(sgd);
        // Starts disabled. updateScrollbar and applyRange enable it only when at least two more
        // samples exist than fit on screen and the lock is off.
        scrollbar.setEnabled(false);
        scrollbar.addSelectionListener(this);
        return scrollbar;
    }

    private Button createLockButton(Composite parent) {
        final Button lb = new Button(parent, SWT.TOGGLE);
        GridData lgd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        lgd.widthHint = 16;
        lgd.heightHint = 16;
        lb.setLayoutData(lgd);
        Image img = UIImage.getImage("icons/lock.gif");
        // Falls back to a text label when the icon cannot be loaded.
        if (img != null) {
            lb.setImage(img);
        } else {
            lb.setText("L");
        }
        // Starts selected, so the chart follows the newest samples by default; it becomes enabled
        // once there is something to scroll.
        lb.setSelection(true);
        lb.setEnabled(false);
        lb.addSelectionListener(this);
        return lb;
    }

    private int measureTextHeight() {
        // A temporary GC measures the height of one digit in the canvas font and is disposed right
        // away, because GCs hold native resources.
        GC gc = new GC(chart);
        int result = gc.stringExtent("0").y;
        gc.dispose();
        return result;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
    /**
     * Returns the chart canvas.
     *
     * @return the chart canvas.
     */
    public Control getChart() {
        return chart;
    }

    /**
     * Does nothing.
     *
     */
    public void reset() {
    }

    /**
     * Scrolls the chart to the data collection beginning.
     *
     */
    public void scrollToStart() {
        setScrollPosition(0);
    }

    /**
     * Sets the data collected so far.
     *
     * @param history the collected data samples.
     */
    public void setHistory(VmSession history, boolean sessionStarted) {
        // Only stores the session; nothing is redrawn until refresh is called.
        this.history = history;
        setSessionStarted(sessionStarted);
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    /**
     * Refreshes the chart.
     *
     */
    public void refresh() {
        // Returns quietly once the canvas is disposed, so calls after disposal do nothing.
        if (chart.isDisposed()) {
            return;
        }

        // Refresh legend.
        legend.redraw();

        // Refresh chart.
        if (rangeCurrent == 0) {
            updateScale();
            this.redrawChart();
        } else {
            updateScrollbar();
        }
    }

    /**
     * Every change to the first visible sample goes through here so the chart is repainted.
     */
    private void setScrollOffset(int value) {
        scrollOffset = value;
        redrawChart();
    }

    /**
     * Reads the selection back from the slider, so scrollOffset takes the value the slider
     * actually kept rather than the requested one.
     */
    private void setScrollPosition(int position) {
        if (scrollbar.isDisposed()) {
            return;
        }

        scrollbar.setSelection(position);
        setScrollOffset(scrollbar.getSelection());
    }

    /**
     * Returns the history composition.
     *
     * @return the history composition.
     */
    public int getViewIndex() {
        return viewCombo.getSelectionIndex();
    }

    /**
     * Sets the history composition.
     *
     * @param index the history composition.
     */
    public void setViewIndex(int index) {
        // SWT's select does not fire a selection event, so the change is applied explicitly.
        viewCombo.select(index);
        applyView(index);
    }

    private void applyView(int index) {
        // Skips the redraw when the set is unchanged; sampleIntervals maps combo indices to legend
        // set indices one to one.
        if (sampleInterval == sampleIntervals[index]) {
            return;
        }

        sampleInterval = sampleIntervals[index];
        legend.redraw();
        redrawChart();
    }

    /**
     * Returns the time range shown by the scrollbar (60 seconds, 120 seconds,
     * 300 seconds, or the whole session).
     *
     * @return the time range shown by the scrollbar.
     */
    public int getRangeIndex() {
        return rangeCombo.getSelectionIndex();
    }

    /**
     * Sets the time range shown by the scrollbar (60 seconds, 120 seconds, 300
     * seconds, or the whole session).
     *
     * @param index the time range shown by the scrollbar.
     */
    public void setRangeIndex(int index) {
        rangeCombo.select(index);
        applyRange(index);
    }

    private void applyRange(int index) {
        // Returns early on an unchanged range, so picking the same item again keeps the scroll
        // position.
        if (rangeCurrent == rangeSeconds[index]) {
            return;
        }

        rangeCurrent = rangeSeconds[index];
        updateScale();

        // Worked case: 200 samples, the 60-second range and a 601-pixel chart give visibleCount 59
        // and size 141. The slider then spans 0 to 199 with a 59-sample thumb and a page step of
        // 30.
        int len = history == null ? 0 : history.pointCount;
        int size = len - visibleCount;
        scrollbar.setPageIncrement(rangeCurrent / 2);
        if (size > 1) {
            lockButton.setEnabled(true);
            scrollbar.setEnabled(!lockButton.getSelection());
            // The thumb is shrunk to 1 before the maximum changes and widened afterwards, so
            // neither value is limited by the other's old setting.
            scrollbar.setThumb(1);
            scrollbar.setMaximum(len - 1);
            scrollbar.setThumb(visibleCount);
            // When locked, the chart jumps to the newest samples; when unlocked, it keeps its
            // offset, which is now measured against the new range.
            if (lockButton.getSelection()) {
                setScrollPosition(size);
            } else {
                setScrollPosition(scrollOffset);
            }
        } else {
            // With at most one sample beyond the visible count there is nothing to scroll, so both
            // controls are disabled and the chart starts at sample 0.
            lockButton.setEnabled(false);
            scrollbar.setEnabled(false);
            scrollbar.setThumb(1);
            scrollbar.setMaximum(1);
            setScrollPosition(0);
        }
    }

    /**
     * rangeCurrent is used directly as a sample count, and 0 means every sample fits the chart
     * width. For a 600-pixel chart, 60 gives 10 pixels per sample, tickStep 10 and visibleCount
     * 599 / 10 = 59; 120 gives 5 pixels and tickStep 20; 300 gives 2 pixels and a fixed tickStep
     * of 60 instead of 50.
     */
    private void updateScale() {
        if (rangeCurrent == 0) {
            int len = history == null ? 0 : history.pointCount;
            pixelsPerUnit = (float) chartWidth / (float) len;
            tickStep = pickTickStep(len);
            // drawGrid takes scrollOffset modulo tickStep, so tickStep must be at least 1.
            if (tickStep < 1) {
                tickStep = 1;
            }

            // Every sample is visible here, so size in updateScrollbar and applyRange comes out 0
            // and the slider stays disabled.
            visibleCount = len;
        } else {
            pixelsPerUnit = (float) chartWidth / (float) rangeCurrent;
            if (rangeCurrent == 300) {
                tickStep = 60;
            } else {
                tickStep = rangeCurrent / 6;
            }

            visibleCount = (int) ((float) (chartWidth - 1) / pixelsPerUnit);
        }
    }

    /**
     * Returns the first candidate strictly greater than a sixth of len, trying 1, 2, 5, 10, 20 and
     * 30 scaled by 1, 60, 3600 and 216000 in turn, so about six labels span the session. len / 6
     * is integer division: len 100 gives 16 and returns 20, and len 600 gives 100, which beats
     * every unscaled step and 60, so 120 is returned. Any len below 6 returns 1, as does a len too
     * large for every candidate.
     */
    private static int pickTickStep(int len) {
        int result = 1;
        float requested = len / 6;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < tickSteps.length; j++) {
                result = tickSteps[j];
                for (int k = 0; k < i; k++) {
                    result *= 60;
                }

                if (requested < result) {
                    return result;
                }
            }
        }
        return 1;
    }

    /**
     * Sizes the slider to pointCount - 1 with a visibleCount thumb. When locked, it also moves the
     * selection and scrollOffset to pointCount - visibleCount so the newest samples stay in view;
     * when unlocked, only the maximum grows, leaving the offset and the chart as they were.
     */
    private void updateScrollbar() {
        if (history == null) {
            return;
        }

        int size = history.pointCount - visibleCount;
        if (size > 1) {
            lockButton.setEnabled(true);
            scrollbar.setEnabled(!lockButton.getSelection());
            if (lockButton.getSelection()) {
                // The arguments are selection, minimum, maximum, thumb, increment and page
                // increment; the page step is half the range, e.g. 30 samples for the 60-second
                // range.
                scrollbar.setValues(size, 0, history.pointCount - 1,
                        visibleCount, 1, rangeCurrent / 2);
                setScrollOffset(size);
            } else {
                scrollbar.setMaximum(history.pointCount - 1);
            }
        } else {
            lockButton.setEnabled(false);
            scrollbar.setEnabled(false);
            // Maximum 1 with thumb 1 leaves the slider a single position.
            scrollbar.setValues(0, 0, 1, 1, 1, rangeCurrent / 2);
            setScrollOffset(0);
        }
    }

    /**
     * Binds the entry's label pattern with the formatted value as {0}; the GC and CPU sets (7 and
     * 8) also pass the session total as {1}. The legend calls this only with a non-null value,
     * which getSampleValue returns only when history is set.
     */
    private String formatLegendValue(int index, long value) {
        LegendEntry entry = legends[sampleInterval][index];
        Object[] params;
        switch (sampleInterval) {
            case 7: // GC activity
                params = new Object[]{ProfilerUtils.numberFormat.format(value),
                    ProfilerUtils.numberFormat.format(history.totalGcTime)};
                break;

            case 8: // CPU time
                params = new Object[]{ProfilerUtils.numberFormat.format(value),
                    ProfilerUtils.numberFormat.format(history.totalCpuTime)};
                break;

            default: // {0}
                params = new Object[]{ProfilerUtils.numberFormat.format(value)};
                break;
        }
        return NLS.bind(LegendEntry.getLabel(entry),
                params);
    }

    /**
     * Returns null without a session, with fewer than two samples, or for an index past the end of
     * the set. Stats 1, 2, 4, 5 and 13 (moved and freed bytes and instances, and unloaded classes,
     * per the legend table) come from session-wide totals; every other stat is the newest sample's
     * value.
     */
    private Long getSampleValue(int index) {
        if (history == null) {
            return null;
        }
        long value;
        LegendEntry[] entries = legends[sampleInterval];
        if (history.pointCount < 2 || entries.length <= index) {
            return null;
        }
        LegendEntry entry = entries[index];
        switch (LegendEntry.getStat(entry)) {
            case 1:
                value = history.totalMovedBytes;
                break;
            case 2:
                value = history.totalFreedBytes;
                break;
            case 4:
                value = history.totalMovedInsts;
                break;
            case 5:
                value = history.totalFreedInsts;
                break;
            case 13:
                value = history.totalUnloadedClasses;
                break;
            default:
                // While exporting, the value is 0 and the profiler lock is not taken, matching
                // paintControl, which skips drawing samples in that state.
                if (ProfilerDataSerializer.exporting) {
                    value = 0;
                    break;
                }
                // The points array and pointCount are read under the profiler lock, the same lock
                // paintControl holds while it walks the samples.
                synchronized (history.profiler.getLock()) {
                    value = history.points[history.pointCount - 1].getValue(LegendEntry.getStat(entry));
                }

        }
        return new Long(value);
    }

    private Color getSeriesColor(int index) {
        if (history == null) {
            return null;
        }
        LegendEntry[] entries = legends[sampleInterval];
        if (history.pointCount < 2 || entries.length <= index) {
            return null;
        }

        return (LegendEntry.getColor(entries[index]));
    }

    private void redrawChart() {
        if (chart.isDisposed()) {
            return;
        }

        chart.redraw();
    }

    public void controlMoved(ControlEvent e) {
    }

    /**
     * chartHeight leaves one text line at the bottom for the time labels. Grid lines thin out as
     * the plot shrinks: 1 under 50 pixels, 2 under 100, 5 under 200, otherwise 10; a 160-pixel
     * plot gets 5.
     */
    public void controlResized(ControlEvent e) {
        if (e.widget == chartComposite) {
            Rectangle rect = chartComposite.getClientArea();
            chart.setBounds(rect);
            chartHeight = rect.height - textHeight;
            if (chartHeight < 50) {
                gridLines = 1;
            } else if (chartHeight < 100) {
                gridLines = 2;
            } else if (chartHeight < 200) {
                gridLines = 5;
            } else {
                gridLines = 10;
            }

            // Only a width change alters pixelsPerUnit and visibleCount, so rescaling and slider
            // updates are skipped when just the height changes; the new height is used on the next
            // paint.
            if (chartWidth != rect.width) {
                chartWidth = rect.width;
                updateScale();
                updateScrollbar();
            }
        }
    }

    public void paintControl(PaintEvent e) {
        // Each chart paint clears the owner view's dirty flag before drawing.
        view.dirty = false;

        GC gc = e.gc;
        Rectangle clip = gc.getClipping();
        gc.setBackground(b.colorBackground);
        gc.fillRectangle(clip);

        // The grid is scaled by getMaxValue, which returns 10 without a session, so an empty chart
        // still gets axis labels.
        long max = getMaxValue();
        drawGrid(gc, max);

        if (history == null) {
            return;
        }

        if (ProfilerDataSerializer.exporting) {
            return;
        }
        // The lock is held for the whole walk so the points array and pointCount cannot change
        // underneath it.
        synchronized (history.profiler.getLock()) {
            if (history.pointCount > 1) {
                LegendEntry[] entries = legends[sampleInterval];
                ArrayList[] series = new ArrayList[entries.length];
                for (int i = entries.length - 1; i >= 0; i--) {
                    // Sized for one point per plotted sample across the width; the capacity is
                    // only an initial size.
                    series[i] = new ArrayList((int) (chartWidth / pixelsPerUnit) + 1);
                }

                // pixelIndex advances by pixelsPerUnit per sample, and a sample is plotted only
                // when it reaches a new whole pixel. length counts the steps since the last
                // plotted sample and is added to pointIndex, so samples landing on an already used
                // pixel are skipped. At 0.5 pixels per sample from offset s, samples s, s+1, s+3
                // and s+5 land on pixels 1, 2, 3 and 4.
                int pointIndex = scrollOffset;
                int length = 1; // in samples.
                int last = 0;
                boolean jvmti = isJvmti();
                for (float pixelIndex = 1.0f;
                        pixelIndex < chartWidth - 2 && pointIndex < history.pointCount; pixelIndex += pixelsPerUnit) {
                    // NOTE: When pixels per unit < 1, we skip the points with
                    // excess precision.
                    if ((int) pixelIndex != last) { // Draw segment.
                        last = (int) (pixelIndex);
                        VmPoint pt = history.points[pointIndex];

                        // Drawing the collected runs here empties them, so a missing period leaves
                        // a gap rather than a line across it.
                        if (pt.getValue(LegendEntry.getStat(entries[0])) == -1) { // No data for this period.
                            // Draw
                            for (int i = entries.length - 1; i >= 0; i--) {
                                if (!jvmti || !isSeriesHidden(i)) {
                                    drawSeries(gc, LegendEntry.getColor(entries[i]), series[i]);
                                }
                            }
                        } else {
                            // Collect
                            for (int i = entries.length - 1; i >= 0; i--) {
                                Point point = new Point(
                                        last,
                                        valueToY(pt.getValue(LegendEntry.getStat(entries[i])), max));
                                series[i].add(point);
                            }
                        }

                        pointIndex += length;
                        length = 0;
                    }
                    length++;
                }

                // Series order is reversed.
                for (int i = entries.length - 1; i >= 0; i--) {
                    // Flushes the run left after the last sample. Sets are drawn from the last
                    // entry to the first, so entry 0 ends up on top.
                    if (!jvmti || !isSeriesHidden(i)) {
                        drawSeries(gc, LegendEntry.getColor(entries[i]),
                                series[i]);
                    }
                }
            }
        }
    }

    /**
     * Needs at least two points to draw a line, so a lone point is dropped. The list is cleared in
     * every case so the next run starts empty.
     */
    private static void drawSeries(GC gc, Color color, List series) {
        int count = series.size();
        if (count > 1) {
            int[] points = new int[2 * count];
            for (int i = 0, count2 = count; i < count2; i++) {
                Point pt = (Point) series.get(i);
                points[2 * i] = pt.x;
                points[2 * i + 1] = pt.y;
            }
            gc.setForeground(color);
            gc.drawPolyline(points);
        }
        series.clear();
    }

    /**
     * Takes the largest session peak among the set's entries. Entry 0 always counts, and in JVMTI
     * sessions hidden entries are left out, so the moved series does not set the scale there.
     */
    private long getMaxValue() {
        if (history == null) {
            return 10;
        }
        boolean jvmti = isJvmti();
        long max = history.peakValues[LegendEntry.getStat(legends[sampleInterval][0])];
        for (int i = 1; i < legends[sampleInterval].length; i++) {
            if (jvmti && isSeriesHidden(i)) {
                continue;
            }
            long current = history.peakValues[LegendEntry.getStat(legends[sampleInterval][i])];
            if (current > max) {
                max = current;
            }
        }
        return max;
    }

    private void drawGrid(GC gc, long max) {
        // Draw vertical lines.
        gc.setForeground(b.colorLightBlue);
        // Per-sample vertical lines are drawn only when samples are at least 5 pixels apart.
        if (pixelsPerUnit >= 5) {
            for (float pos = 0; pos < chartWidth; pos += pixelsPerUnit) {
                int i = (int) pos;
                gc.drawLine(i, 1, i, chartHeight - 1);
            }
        }

        // Draw horizontal lines.
        for (int i = 0; i <= gridLines; i++) {
            // Adding gridLines - 1 before dividing rounds up: for chartHeight 150 and 5 lines, y
            // runs 0, 30, 60, 90, 120, 150.
            int y = (chartHeight * i + gridLines - 1) / gridLines;
            gc.drawLine(0, y, chartWidth - 1, y);
        }

        // Draw ticks.
        gc.setForeground(b.colorSlate);
        // Minor ticks fall on sample indices that are multiples of 10, counted from the session
        // start rather than the viewport: scrollOffset 23 gives tickOffset 7, the tick for sample
        // 30. At offset 20 the first tick is at 10, not 0, so none sits on the left border.
        int tickOffset = 10 - (scrollOffset % 10);
        float pitch = tickOffset * pixelsPerUnit;
        if (10 * pixelsPerUnit >= 5) {
            for (; pitch < chartWidth; pitch += 10 * pixelsPerUnit) {
                gc.drawLine((int) pitch, 0, (int) pitch, chartHeight);
            }
        }

        // Draw labels.
        gc.setForeground(b.colorBlack);
        // Labels use the same alignment with tickStep and show intervalSeconds plus the sample
        // index as H:MM:SS. Each label is placed with its right edge at its tick.
        tickOffset = tickStep - (scrollOffset % tickStep);
        pitch = tickOffset * pixelsPerUnit;
        for (; pitch < chartWidth; pitch += tickStep * pixelsPerUnit) {
            gc.drawLine((int) pitch, chartHeight - 5, (int) pitch, chartHeight + 1);
            String label = formatTime((history == null ? 0 : history.intervalSeconds) + scrollOffset + tickOffset);
            gc.drawString(label, (int) pitch - gc.textExtent(label).x, chartHeight + 1);
            tickOffset += tickStep;
        }

        // Draw axes labels.
        if (max > 0) {
            for (int i = 0; i < gridLines; i++) {
                long value = max - (max * i / gridLines);
                int y = valueToY(value, max);
                gc.drawString(formatCount(value), 1, y + 1);
            }
        }
    }

    /**
     * Hours are not padded, while minutes and seconds are padded to two digits: 3725 seconds gives
     * 1:02:05.
     */
    private static String formatTime(int seconds) {
        StringBuffer buf = new StringBuffer();
        buf.append(seconds / 3600);
        buf.append(':');
        int value = seconds % 3600;
        if (value / 60 < 10) {
            buf.append('0');
        }
        buf.append(value / 60);
        buf.append(':');
        if (value % 60 < 10) {
            buf.append('0');
        }
        buf.append(value % 60);
        return buf.toString();
    }

    /**
     * Keeps one decimal by dividing by a tenth of the unit and inserting a point before the last
     * digit: 2345678 gives 23, then 2.3M, and 1500 gives 15, then 1.5K. Values up to 999 are
     * printed unchanged.
     */
    private static String formatCount(long value) {
        StringBuffer buf = new StringBuffer();
        if (value > 999999) {
            buf.append(value / 100000);
            buf.insert(buf.length() - 1, '.');
            buf.append('M'); // NON-NLS
        } else if (value > 999) {
            buf.append(value / 100);
            buf.insert(buf.length() - 1, '.');
            buf.append('K'); // NON-NLS
        } else {
            buf.append(value);
        }
        return buf.toString();
    }

    private int valueToY(long value, long max) {
        // The value is scaled to 0 at the bottom (y = chartHeight). A zero peak from
        // getMaxValue places every value at the bottom.
        if (max == 0) {
            return chartHeight;
        }
        // Linear: chartHeight 100, max 400 and value 100 give y 75, and max itself maps to y 0.
        return chartHeight - (int) (value * chartHeight / max);
    }

    /**
     * Inverse of valueToY, rounded to the nearest value by adding half the height: chartHeight
     * 100, max 400 and y 75 give (25 * 400 + 50) / 100 = 100.
     */
    private long yToValue(int y, long max) {
        return ((chartHeight - y) * max + (chartHeight / 2)) / chartHeight;
    }

    /**
     * Callers consult this only for JVMTI sessions.
     */
    private boolean isSeriesHidden(int index) {
        // Index 2 of the bytes and instances views holds the moved series.
        if (sampleInterval == 0 || sampleInterval == 1) {
            if (index == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the flag from the agent header and returns false when there is none; history must be
     * non-null, and every caller checks that first.
     */
    private boolean isJvmti() {
        boolean jvmti = false;
        AgentHeader header = history.profiler.getRoot();
        if (header != null) {
            jvmti = header.jvmti;
        }
        return jvmti;
    }

    /**
     * Sets the tooltip as soon as the pointer enters instead of waiting for a hover.
     */
    public void mouseEnter(MouseEvent e) {
        mouseHover(e);
    }

    public void mouseExit(MouseEvent e) {
        chart.setToolTipText(null);
    }

    /**
     * Shows the value at the pointer's height and the time at its x. The bound on chartHeight
     * gives the time-label strip below the plot no tooltip. The sample under x is scrollOffset + x
     * / pixelsPerUnit; for example, x 250 at 10 pixels per sample from offset 40 is sample 65. A
     * null tip clears the tooltip.
     */
    public void mouseHover(MouseEvent e) {
        if (history == null) {
            return;
        }

        String tip = null;
        if (history.pointCount > 1
                && e.y <= chartHeight && e.x < chartWidth) {
            long value = yToValue(e.y, getMaxValue());
            int intervalSeconds = history == null ? 0 : history.intervalSeconds;
            tip = NLS.bind(NLSMessages.vmInfoViewTooltip,
                    new Object[]{formatCount(value), formatTime(intervalSeconds + scrollOffset + (int) (e.x / pixelsPerUnit))});
        }
        chart.setToolTipText(tip);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void widgetSelected(SelectionEvent e) {
        if (e.widget == viewCombo) {
            applyView(viewCombo.getSelectionIndex());
        } else if (e.widget == rangeCombo) {
            applyRange(rangeCombo.getSelectionIndex());
        } else if (e.widget == scrollbar) {
            setScrollOffset(scrollbar.getSelection());
        } else if (e.widget == lockButton) {
            // Turning the lock on jumps to the newest samples, while turning it off keeps the
            // current offset; in both cases the slider can be used only while unlocked.
            if (history != null) {
                if (lockButton.getSelection()) {
                    setScrollPosition(history.pointCount - visibleCount);
                }
            }
            scrollbar.setEnabled(!lockButton.getSelection());
        }
    }
}
