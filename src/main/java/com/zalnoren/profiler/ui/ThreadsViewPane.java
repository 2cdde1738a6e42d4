/*
 * Builds and drives a threads view with a thread table on the left of a horizontal sash, and on
 * the right a time axis, a scale combo, a canvas that paints one coloured activity bar per visible
 * thread row, and a slider with a lock toggle for scrolling through time. setData supplies the
 * trace and start time, and refresh computes the end time and then either the scale (show-all
 * mode) or the slider range. The fields canvasWidth, canvasHeight, pixelsPerSecond, tickInterval,
 * visibleItems and scrollOffset are set by updateScale, updateSlider and controlResized. Painting,
 * the tooltip and double-clicks use them to convert between pixels and milliseconds, reading the
 * trace's event list under the profiler lock. As the table's content handler the pane also
 * supplies root rows, column texts and values, icons and the context menu.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.b;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.events.MonitorDetail;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.events.MonitorEvent;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMonitorsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowThreadInfoAction;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.table.NoDataRow;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
import com.zalnoren.profiler.ui.treetable.UpdateListener;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.ViewTotal;
import com.zalnoren.profiler.ui.views.ProfilerViewBase;
import com.zalnoren.profiler.ui.views.ThreadsView;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

/**
 * The pane is its own listener for several widgets, so widgetSelected, paintControl and the mouse
 * handlers tell their source apart by comparing the event's widget with the fields.
 */
public final class ThreadsViewPane implements TreeContentHandler, UpdateListener, ControlListener, MouseListener,
                                      MouseTrackListener, PaintListener, SelectionListener {

	/**
	 * Root rows used when there is no trace: emptyElements normally, notStartedElements when input
	 * is allowed (see getElements).
	 */
	private static final Object[] emptyElements = {new NoDataRow()};
	private static final Object[] notStartedElements = {
		new TitleLabel(NLSMessages.threadsViewNotStarted)};
	
	/**
	 * Base tick steps in seconds; chooseTickStep multiplies them by powers of 60 to reach minute
	 * and hour steps.
	 */
	private static final int[] scaleSteps = {1, 2, 5, 10, 20, 30};
	/**
	 * Seconds shown across the canvas for each scale combo entry, index-matched with the five
	 * combo items built in the constructor; 0 selects show-all mode, where the scale follows the
	 * recorded length.
	 */
	private static final int[] zoomIntervals = {10, 60, 2*60, 5*60, 0};
	
	private static final ColumnDef[] columns = {
			new ColumnDef(NLSMessages.threadsViewColName, 150, 0, true),
			new ColumnDef(NLSMessages.threadsViewColParent, 100, 0, false),
			new ColumnDef(NLSMessages.threadsViewColGroup, 100, 0, false),
			new ColumnDef(NLSMessages.threadsViewColStart, 110, 1, true),
			new ColumnDef(NLSMessages.threadsViewColEnd, 100, 1, true),
			new ColumnDef(NLSMessages.threadsViewColRun, 100, 1, true),
			new ColumnDef(NLSMessages.threadsViewColBlock, 110, 1, false),
			new ColumnDef(NLSMessages.threadsViewColWait, 100, 1, false),
			new ColumnDef(NLSMessages.threadsViewColSleep, 110, 1, false)
	};
	private static final ColumnInfo[] columnSorters = {
		new ColumnInfo(0), new ColumnInfo(0)
	};
	private static final TreeTableConfig tableSettings = 
		new TreeTableConfig(columns, columnSorters, false);
	
	/**
	 * Parallel to legendLabels: entry i of one belongs to entry i of the other, so both must keep
	 * the same length and order.
	 */
	private static final Color[] legendColors = {
		b.colorGreen2, b.colorRed2, b.colorAmber, b.colorBlue2,
		b.colorGray };
	private static final String[] legendLabels = {
		NLSMessages.threadsViewLegendRun, NLSMessages.threadsViewLegendBlock,
		NLSMessages.threadsViewLegendWait, NLSMessages.threadsViewLegendSleep,
		NLSMessages.threadsViewLegendNoInfo };

	private final ThreadsView view;

	private final SashForm sashForm;
	private final TreeTable treeViewer;
	private final Tree tree;
	private final ScrollBar verticalBar;

	private final ColumnCanvas timeline;
	private final Combo scaleCombo;
	private final Composite timelineHost;
	private final Canvas canvas;
	private final Slider slider;
	private final Button lockButton;
	/**
	 * Height of "0" in the canvas font, measured once; a strip this tall below canvasHeight holds
	 * the tick labels.
	 */
	private final int textHeight;
	
	/**
	 * Taken from zoomIntervals, 0 meaning show everything; the initial 10 matches combo index 0,
	 * which the combo preselects.
	 */
	private int scaleSeconds = 10;
	/** Timeline width, same as canvas width. */
	private int canvasWidth;
	/** Full canvas height, excluding text strip. */
	private int canvasHeight;
	/** Tick labels interval in seconds. */
	private int tickInterval;
	/** Pixels per second in the timeline. */
	private float pixelsPerSecond;
	/** The number of visible seconds. */
	private int visibleItems;
	
	/**
	 * Read by painting, the tooltip, getElements and openDetails; null until setData supplies one,
	 * and painting and hovering check for null first.
	 */
	private ThreadTrace monitorData;
	private boolean allowInput;

	/** Scroll position in seconds, to display the left timeline edge. */
	private int scrollOffset;
	/** Index of the first visible tree row. */
	private int firstRow;
	/** Monitor start time in milliseconds, rounded down to whole seconds. */
	private int startTime;
	/** Monitor end time in milliseconds, 0 if there is no data. */
	private int endTime;
	
	/**
	 * Widgets are built in a required order: the tree before its scroll bar, timelineHost before
	 * the canvas placed in it, and the canvas before measureTextHeight, which opens a GC on it.
	 * canvasWidth is still 0 here, so the final updateScale and updateSlider give provisional
	 * values that controlResized recomputes once the host has a real size.
	 */
	public ThreadsViewPane(final Composite parent, final ThreadsView view) {
		this.view = view;
		parent.setLayout(new FillLayout());
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayout(new FillLayout());
		final Composite left = createColumnPane(sashForm, 1);
		final Composite right = createColumnPane(sashForm, 2);
		// getColumnWeights and setColumnWeights read and restore this split.
		sashForm.setWeights(new int[]{1, 1});

		// Passing the pane as handler makes the table ask it for rows, texts, values and the
		// context menu.
		treeViewer = new TreeTable(ThreadsView.className, left, tableSettings, this);
		tree = createTree();
		verticalBar = createScrollBar();
		final Composite leftSpacer = createSpacer(left);
		final Composite rightSpacer = createSpacer(right);
		
		timeline = createTimeline(right);
		scaleCombo = createScaleCombo(right, new String[]{
			NLSMessages.threadsViewScaleCombo10sec, 
			NLSMessages.threadsViewScaleCombo1min,
			NLSMessages.threadsViewScaleCombo2min,
			NLSMessages.threadsViewScaleCombo5min,
			NLSMessages.threadsViewScaleComboAll});
		timelineHost = createTimelineHost(right);
		canvas = createCanvas();
		final Composite sliderPanel = createSliderRow(right);
		slider = createSlider(sliderPanel);
		lockButton = createLockButton(sliderPanel);
		// One listener object receives disposal and mouse move, hover and exit events of the
		// slider row.
		final ScrollLockListener sliderListener = 
			new ScrollLockListener(slider, lockButton);
		sliderPanel.addListener(SWT.Dispose, sliderListener);
		sliderPanel.addListener(SWT.MouseMove, sliderListener);
		sliderPanel.addListener(SWT.MouseHover, sliderListener);
		sliderPanel.addListener(SWT.MouseExit, sliderListener);
		textHeight = measureTextHeight();
		layoutPanes(rightSpacer, leftSpacer);
		updateScale();
		updateSlider();
	}
	
	/**
	 * Zero margins and spacing keep the tree and the canvas flush with their pane edges; the right
	 * pane uses two columns so the scale combo sits beside the timeline.
	 */
	private static Composite createColumnPane(final SashForm form, final int columns) {
		final Composite pane = new Composite(form, SWT.NONE);
		final GridLayout grid = new GridLayout(columns, false);
		grid.marginWidth = 0;
		grid.marginHeight = 0;
		grid.horizontalSpacing = 0;
		grid.verticalSpacing = 0;
		pane.setLayout(grid);
		return pane;
	}

	private static Composite createSpacer(final Composite parent) {
		final Composite spacer = new Composite(parent, SWT.NONE);
		spacer.setBackground(b.colorBackground);
		return spacer;
	}

	/**
	 * Mouse events from the tree reach mouseUp and mouseDoubleClick, but both act only when the
	 * source is the canvas.
	 */
	private Tree createTree() {
		final Tree result = treeViewer.getTree();
		result.setLayoutData(new GridData(GridData.FILL_BOTH));
		result.addMouseListener(this);
		treeViewer.setListener(this);
		return result;
	}

	/**
	 * Scrolling the tree triggers a canvas redraw through widgetSelected, so the bars follow the
	 * rows.
	 */
	private ScrollBar createScrollBar() {
		final ScrollBar bar = tree.getVerticalBar();
		bar.addSelectionListener(this);
		return bar;
	}

	private ColumnCanvas createTimeline(final Composite parent) {
		final ColumnCanvas result = new ColumnCanvas(this, parent);
		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return result;
	}

	private Combo createScaleCombo(final Composite parent, final String[] items) {
		final Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		combo.setItems(items);
		combo.select(0);
		combo.addSelectionListener(this);
		return combo;
	}

	/**
	 * Spans both columns and takes the remaining space; its resize events set the canvas bounds in
	 * controlResized.
	 */
	private Composite createTimelineHost(final Composite parent) {
		final Composite timelineHost = new Composite(parent, SWT.NONE);
		final GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 2;
		timelineHost.setLayoutData(layoutData);
		timelineHost.addControlListener(this);
		return timelineHost;
	}

	private Canvas createCanvas() {
		// The canvas has no layout data; controlResized sizes it to the host's client area.
		// paintControl fills the clip area itself, so no background is drawn first, and double
		// buffering keeps repaints from flickering.
		final Canvas result = new Canvas(timelineHost, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		result.addPaintListener(this);
		result.addMouseTrackListener(this);
		result.addMouseListener(this);
		return result;
	}

	private static Composite createSliderRow(final Composite parent) {
		final Composite row = new Composite(parent, SWT.NONE);
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
		layoutData.horizontalSpan = 2;
		row.setLayoutData(layoutData);
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		row.setLayout(layout);
		return row;
	}
	
	/**
	 * Starts disabled; updateSlider and applyScale enable it only when the recording is longer
	 * than the visible range and the lock is off.
	 */
	private Slider createSlider(final Composite parent) {
		final Slider result = new Slider(parent, SWT.HORIZONTAL);
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.heightHint = 16;
		result.setLayoutData(layoutData);
		result.setEnabled(false);
		result.addSelectionListener(this);
		return result;
	}

	private Button createLockButton(final Composite parent) {
		final Button button = new Button(parent, SWT.TOGGLE);
		final GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		layoutData.widthHint = 16;
		layoutData.heightHint = 16;
		button.setLayoutData(layoutData);
		// Falls back to a text label when the icon cannot be loaded.
		final Image lockIcon = UIImage.getImage("icons/lock.gif");
		if (lockIcon != null) {
			button.setImage(lockIcon);
		} else {
			button.setText("L");
		}
		// Selected means the timeline follows the newest data; it stays disabled until there is
		// something to scroll.
		button.setSelection(true);
		button.setEnabled(false);
		button.addSelectionListener(this);
		return button;
	}

	private int measureTextHeight() {
		final GC gc = new GC(canvas);
		final int result = gc.stringExtent("0").y;
		// The GC holds a native resource and must be disposed after measuring.
		gc.dispose();
		return result;
	}

	/**
	 * canvasSpacer is the first child of the right pane and spans both columns, so its height hint
	 * pushes the timeline down; sliderSpacer sits under the tree, and its height of text height
	 * plus 16 matches the label strip plus the 16-pixel slider row, so the tree's bottom edge
	 * lines up with the bottom edge of the canvas grid.
	 */
	private void layoutPanes(final Composite canvasSpacer, final Composite sliderSpacer) {
		final GridData timelineLayout = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		timelineLayout.horizontalSpan = 2;
		final int timelineHeight = timeline.computeSize(-1, -1).y + 1;
		timelineLayout.heightHint = treeViewer.getPreferredHeight() - timelineHeight;
		canvasSpacer.setLayoutData(timelineLayout);
		final GridData spacerLayout = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
		spacerLayout.heightHint = textHeight + 16;
		sliderSpacer.setLayoutData(spacerLayout);
	}
	
	public TreeTable getTreeViewer() {
		return treeViewer;
	}

	public Control getControl() {
		return tree;
	}
	
	public void reset() {
	}

	public void resetScroll() {
		/* Scroll to the very beginning. */
		scrollTo(0);
	}
	
	/**
	 * Rounds the connect tick down to a whole second, e.g. 12345 becomes 12000, so gridlines and
	 * labels fall on whole seconds. Nothing is repainted here, and endTime keeps its old value
	 * until refresh runs.
	 */
	public void setData(final ThreadTrace data, final boolean allowInput) {
		monitorData = data;
		setAllowInput(allowInput);
		if (monitorData == null) {
			startTime = 0;
		} else {
			startTime = monitorData.profiler.getRoot().remoteConnectTicks / 1000 * 1000;
		}
	}
	
	public void setAllowInput(final boolean allowInput) {
		this.allowInput = allowInput;
	}
	
	/**
	 * Repaints the axis, recomputes endTime from the trace's state, then updates the scale or the
	 * slider. Returns early once the canvas is disposed.
	 */
	public void refresh() {
		if (canvas.isDisposed()) {
			return;
		}
		timeline.redraw();
		if (monitorData == null) {
			endTime = 0;
		} else if (monitorData.isRunning() ) { 
			// A suspendTime of 0 means not suspended; otherwise the end is frozen at the suspend
			// time.
			if (monitorData.suspendTime == 0) {
				final long startWallTime = monitorData.profiler.getRoot().startTime;
				/* Tick time of NOW, in millis from monitor start. */
				endTime = (int)(System.currentTimeMillis() - startWallTime);
				// While exporting, events are not read, so endTime is just the wall-clock time
				// since start.
				if (!ProfilerDataSerializer.exporting) {
					// skipped while exporting
					synchronized (monitorData.profiler.getLock()) {
						final int eventCount = monitorData.events.size();
						if (eventCount > 0) {
							// We have some events
							final MonitorEvent lastEvent = (MonitorEvent)monitorData.events.get(eventCount - 1);
							// Taking the maximum lets a last event later than the wall-clock
							// estimate extend the end.
							endTime = Math.max(endTime, lastEvent.timestamp - startTime);
						}
					}
				}
			} else {
				endTime = monitorData.suspendTime;
			}
		} else {
			endTime = monitorData.endTicks;
		}
		// In show-all mode the scale depends on the recorded length, so each refresh recomputes it
		// and repaints; with a fixed scale only the slider range needs to grow.
		if (scaleSeconds == 0) {
			updateScale();
			redrawCanvas();
		} else {
			updateSlider();
		}
	}
	
	private void setScrollOffset(final int offset) {
		scrollOffset = offset;
		redrawCanvas();
	}
	
	/**
	 * Going through the slider clamps the offset to its range; the stored offset is the value the
	 * slider accepted.
	 */
	private void scrollTo(final int offset) {
		if (slider.isDisposed()) {
			return;
		}
		slider.setSelection(offset);
		setScrollOffset(slider.getSelection());
	}
	
	/**
	 * The canvas reads the top row itself when it paints, so a redraw is all that is needed.
	 */
	private void redrawOnSliderMove(final int topRowIndex) {
		redrawCanvas();
	}

	public int[] getColumnWeights() {
		return sashForm.getWeights();
	}

	public void setColumnWeights(final int[] weights) {
		sashForm.setWeights(weights);
	}

	public int getScaleIndex() {
		return scaleCombo.getSelectionIndex();
	}

	/**
	 * Restores a saved scale; Combo.select sends no selection event, so applyScale is called
	 * directly.
	 */
	public void setScaleIndex(final int index) {
		scaleCombo.select(index);
		applyScale(index);
	}
	
	/**
	 * Returns early when the index maps to the current seconds, so reselecting keeps the scroll
	 * position. The page increment is half the visible seconds, e.g. 30 for the one-minute scale.
	 */
	private void applyScale(final int index) {
		if (scaleSeconds == zoomIntervals[index]) {
			return;
		}
		scaleSeconds = zoomIntervals[index];
		updateScale();
		final int maxUseful = computeTotalSeconds();
		// lastScrollPosition is the offset that puts the end of the recording at the right edge;
		// an overflow above 1 second enables scrolling.
		final int lastScrollPosition = maxUseful - visibleItems;
		slider.setPageIncrement(scaleSeconds / 2);
		if (lastScrollPosition > 1) {
			// More time recorded than fits on the canvas
			lockButton.setEnabled(true);
			slider.setEnabled(!lockButton.getSelection());
			/* The thumb is reset to 1 before the maximum changes,
			 * then set to the visible range. */
			slider.setThumb(1);
			slider.setMaximum(maxUseful - 1);
			slider.setThumb(visibleItems);
			// When locked, jump to the end; otherwise keep the current offset as clamped by the
			// new range.
			if (lockButton.getSelection()) {
				scrollTo(lastScrollPosition);
			} else {
				scrollTo(scrollOffset); // Redraw canvas
			}
		} else {
			// Everything fits on the canvas
			lockButton.setEnabled(false);
			slider.setEnabled(false);
			slider.setThumb(1);
			slider.setMaximum(1);
			scrollTo(0);
		}
	}

	/**
	 * Example at canvasWidth 600: a 60 s scale gives 10 px/s, ticks every 10 s and visibleItems
	 * (600 - 1) / 10 = 59. The 5-minute scale gives 2 px/s, 60 s ticks instead of 300 / 6 = 50,
	 * and visibleItems 149. The 10 s scale gives 1 s ticks.
	 */
	private void updateScale() {
		if (scaleSeconds == 0) {
			// Display all; the tick interval is the next step above a sixth of it
			final int maximumNeeded = computeTotalSeconds();
			pixelsPerSecond = (float)canvasWidth / maximumNeeded;
			tickInterval = chooseTickStep(maximumNeeded);
			if (tickInterval < 1) {
				tickInterval = 1;
			}
			visibleItems = maximumNeeded;
		} else {
			pixelsPerSecond = (float)canvasWidth / scaleSeconds;
			if (scaleSeconds == 5*60) {
				tickInterval = 60; // one tick per minute
			} else {
				tickInterval = scaleSeconds / 6;
			}
			visibleItems = (int)((canvasWidth - 1) / pixelsPerSecond);
		}
	}

	/** Smallest scale step, multiplied by a power of 60, above a sixth of the given seconds. */
	private static int chooseTickStep(final int maximumNeeded) {
		// The division is integer before widening, e.g. 100 s gives 16; steps 1, 2, 5, 10, 20 are
		// tried and 20 is the first above 16. For 1000 s (166) no base step is larger, so level 1
		// tries 60, 120, 300 and returns 300. Returns 1 if no step up to 30 × 60³ is larger.
		final float oneSixth = maximumNeeded / 6;
		for (int level = 0; level < 4; level++) {
			for (int i = 0; i < scaleSteps.length; i++) {
				int step = scaleSteps[i];
				for (int j = 0; j < level; j++) {
					step *= 60;
				}
				if (oneSixth < step) {
					return step;
				}
			}
		}
		return 1;
	}
	
	/**
	 * Rounds up to whole seconds, e.g. start 12000 and end 15001 give (3001 + 999) / 1000 = 4; an
	 * end before the start gives 0.
	 */
	private int computeTotalSeconds() {
		if (endTime < startTime) {
			return 0;
		}
		return (endTime - startTime + 999) / 1000;
	}

	/**
	 * Called by refresh, resize and the constructor. When locked, setValues sets selection,
	 * minimum 0, maximum, thumb, increment 1 and page increment in one call, then shows the last
	 * range. When unlocked, only the maximum grows and the selection stays. When everything fits,
	 * the slider is pinned at 0 with a range and thumb of 1.
	 */
	private void updateSlider() {
		final int maxUseful = computeTotalSeconds();
		final int lastScrollPosition = maxUseful - visibleItems;
		if (lastScrollPosition > 1) {
			// More time recorded than fits on the canvas
			lockButton.setEnabled(true);
			slider.setEnabled(!lockButton.getSelection());
			if (lockButton.getSelection()) { 
				slider.setValues(lastScrollPosition, 0, maxUseful - 1, visibleItems, 1, scaleSeconds / 2);
				setScrollOffset(lastScrollPosition);
			} else {
				slider.setMaximum(maxUseful - 1);
			}
		} else {
			// Everything fits on the canvas
			lockButton.setEnabled(false);
			slider.setEnabled(false);
			slider.setValues(0, 0, 1, 1, 1, scaleSeconds / 2);
			setScrollOffset(0);
		}
	}
	
	private void redrawCanvas() {
		if (canvas.isDisposed()) {
			return;
		}
		canvas.redraw();
	}

	public void controlMoved(final ControlEvent event) {
	}

	/**
	 * The canvas height excludes the label strip. Scale and slider are recomputed only when the
	 * width changes, because pixelsPerSecond depends on width alone; height only changes how many
	 * rows are painted.
	 */
	public void controlResized(final ControlEvent event) {
		if (event.widget == timelineHost) {
			final Rectangle size = timelineHost.getClientArea();
			canvas.setBounds(size);
			canvasHeight = size.height - textHeight;
			if (canvasWidth != size.width) {
				canvasWidth = size.width;
				updateScale();
				updateSlider();
			}
		}
	}
	
	/**
	 * Expects events sorted by timestamp. Returns an index whose timestamp equals key or, if none
	 * does, the index of the first later event, since moving right also advances res. With
	 * timestamps [10, 20, 30], key 25 gives 2, key 35 gives 3 (the size) and key 5 gives 0; a
	 * range with min above max on entry gives 0.
	 */
	private static int binarySearch(final List list, final int key, int min, int max) {
		int res = 0;
		while (min <= max) {
			res = (min + max) / 2;
			final int diff = key - ((MonitorEvent)list.get(res)).timestamp;
			if (diff > 0) {
				min = res + 1;
				res++;
			} else if (diff < 0) {
				max = res - 1;
			} else {
				break;
			}
		}
		return res;
	}
	
	/**
	 * Clears the view's dirty flag, fills the clip, draws the grid even without data, then paints
	 * bars. The visible event range is searched once per paint and shared by every row.
	 */
	public void paintControl(final PaintEvent e) {
		// The view has been painted, so it is no longer dirty
		view.dirty = false; 
		
		final GC gc = e.gc;
		final Rectangle clip = gc.getClipping();
		gc.setBackground(b.colorBackground);
		gc.fillRectangle(clip);
		final int itemHeight = tree.getItemHeight();
		final int gutterHeight = itemHeight / 3;
		// Kept in a field because paintGrid reads it for row positions.
		firstRow = getTopRowIndex();
		paintGrid(gc, itemHeight);
		if (monitorData == null) {
			return;
		}
		if (ProfilerDataSerializer.exporting) {
			// skipped while exporting
			return;
		}
		
		synchronized (monitorData.profiler.getLock()) {
			final int numRows = tree.getItemCount();
			final int numEvents = monitorData.events.size();
			final int startClip = startTime + scrollOffset * 1000;
			// Example: 600 px at 10 px/s spans 60000 ms after startClip, capped at endTime.
			final int endClip = Math.min(startClip + (int)(canvasWidth * 1000 / pixelsPerSecond), endTime);
			final int startIndex = binarySearch(monitorData.events, startClip, 0, numEvents - 1);
			// If startClip is past the last event, startIndex equals the size and the second
			// search is skipped, leaving an empty range.
			final int endIndex = startIndex == numEvents ? startIndex : binarySearch(monitorData.events, endClip, startIndex, numEvents - 1);
			// Example: itemHeight 18 gives a gutter of 6 and a bar of 6 px, centred vertically in
			// the row.
			final int barHeight = itemHeight - 2 * gutterHeight;
			// Canvas row k shows tree row firstRow + k, so bars stay level with their tree rows;
			// only rows that fit in canvasHeight are painted.
			for(int i = Math.max(0, firstRow); i < Math.min(numRows, firstRow + canvasHeight / itemHeight); i++) {
				final TreeItem item = tree.getItem(i);
				final Object data = item.getData();
				// Only thread rows get bars; the total row and any other rows stay empty.
				if (data instanceof ThreadInfo) {
					final int y = 1 + (i - firstRow) * itemHeight + gutterHeight;
					paintMonitor(gc, (ThreadInfo)data, y, barHeight, startClip, startIndex, endIndex);
				}
			}
		}
	}

	/**
	 * Draws one thread's bar left to right. Each relevant event closes the segment since the
	 * previous boundary, coloured by colorForEvent. The remaining segment up to the thread's end
	 * (endTime when endTicks is 0) is coloured by colorForPreviousEvent. x = (time - startClip) ×
	 * pps / 1000, so 2500 ms after startClip at 10 px/s is x 25; the start is clamped to 0 and the
	 * end to canvasWidth - 1.
	 */
	private void paintMonitor(final GC gc, final ThreadInfo data, final int y, final int barHeight, final int startClip, int startIndex, final int endIndex) {
		final int threadFirstPixel = Math.max((int)((data.startTicks - startClip) * pixelsPerSecond / 1000f), 0);
		final int threadEnd = data.endTicks == 0 ? endTime : Math.min(data.endTicks, endTime);
		final int threadLastPixel = Math.min((int)((threadEnd - startClip) * pixelsPerSecond / 1000f), canvasWidth - 1);
		int barStartX = threadFirstPixel;
		MonitorEvent lastEvent = null;
		int i = 0;
		// Rows whose isProfiler is true skip the event loop and get one bar coloured by
		// colorForPreviousEvent.
		if (!data.isProfiler()) {
			for (i = startIndex; i < endIndex; i++) {
				final MonitorEvent event = (MonitorEvent)monitorData.events.get(i);
				// Events before the thread started are skipped, and the first event after its end
				// stops the scan, relying on time order.
				if (event.timestamp < data.startTicks) {
					continue;
				}
				if (event.timestamp > threadEnd) {
					break;
				}
				if (event.type == 34) {
					continue;
				}
				// Events of these three types move startIndex, which colorForPreviousEvent
				// receives as the point its backward search starts below.
				if (event.type == 54
						|| event.type == -128
						|| event.type == -126) {
					startIndex = i;
				}
				final MonitorDetail detail = event.detail;
				// Events without detail apply to every row; events with detail apply only to their
				// own thread.
				if (detail == null || detail.thread == data) {
					final int x = (int)((event.timestamp - startClip) * pixelsPerSecond / 1000f);
					// Events past the thread's last visible pixel draw nothing but still become
					// lastEvent.
					if (threadLastPixel >= x) {
						fillBar(gc, colorForEvent(data, i, lastEvent, event), y, barHeight, barStartX, x);
						barStartX = x;
					}
					lastEvent = event;
				}
			}
		}
		// i is where the loop stopped, or 0 for rows that skipped it; it is the start of
		// colorForPreviousEvent's forward search.
		if (threadLastPixel >= barStartX) { 
			fillBar(gc, colorForPreviousEvent(data, startIndex, i, lastEvent), y, barHeight, barStartX, threadLastPixel);
		}
	}

	/**
	 * Width is barEndX - barStartX, starting one pixel right of barStartX, so equal ends draw
	 * nothing.
	 */
	private static void fillBar(final GC gc, final Color backgroundColor, final int y, final int barHeight, final int barStartX, final int barEndX) {
		gc.setBackground(backgroundColor);
		gc.fillRectangle(barStartX + 1, y, barEndX - barStartX, barHeight);
	}

	/**
	 * Colours the segment ending at event: three types give gray, two others reuse the colour of
	 * the state before via colorForPreviousEvent, and all other types go through
	 * colorForMonitorType.
	 */
	private Color colorForEvent(final ThreadInfo thread, final int index, final MonitorEvent lastEvent, final MonitorEvent event) {
		if (event.type == 54
			|| event.type == -128
			|| event.type == -126) {
			return b.colorGray;
		} else if (event.type == 55
			|| event.type == -127) {
			return colorForPreviousEvent(thread, index, index, lastEvent);
		} else {
			return colorForMonitorType(event);
		}
	}

	/**
	 * Tries sources in order and the first to decide wins. First the last event seen, if it is one
	 * of two types or has detail and is not type 34. Then a backward scan from index - 1 for this
	 * thread's latest event, stopped by one of three types. Then a forward scan from startIndex
	 * for this thread's next event, using the other mapping. Finally the thread's status.
	 */
	private Color colorForPreviousEvent(final ThreadInfo thread, final int index, final int startIndex, final MonitorEvent lastEvent) {
		if (lastEvent != null) {
			if (lastEvent.type == 55
				|| lastEvent.type == -127) {
				return b.colorGray;
			}
			if (lastEvent.detail != null && lastEvent.type != 34) {
				return colorForType(lastEvent.type);
			}
		}
		// The backward scan is skipped when lastEvent is one of the three types that stop it.
		if (lastEvent == null || lastEvent.type != 54
			&& lastEvent.type != -128
			&& lastEvent.type != -126) {
			for (int j = index - 1; j >= 0; j--) {
				final MonitorEvent event = (MonitorEvent)monitorData.events.get(j);
				if (event.type == 54
					|| event.type == -128
					|| event.type == -126) {
					break;
				} else if (event.type == 55
					|| event.type == -127) {
					return b.colorGray;
				}
				if (event.type == 34) {
					continue;
				}
				if (event.detail.thread == thread) {
					return colorForType(event.type);
				}
			}
		}
		for (int j = startIndex; j < monitorData.events.size(); j++) {
			final MonitorEvent event = (MonitorEvent)monitorData.events.get(j);
			if (event.type == 54
				|| event.type == -128
				|| event.type == -126) {
				return b.colorGray;
			} else if (event.type == 55
				|| event.type == -127) {
				return colorForThread(thread);
			}
			if (event.type == 34) {
				continue;
			}
			if (event.detail.thread == thread) {
				return colorForMonitorType(event);
			}
		}
		return colorForThread(thread);
	}

	/**
	 * Used for a span that ends at the event (colorForEvent and the forward scan), while
	 * colorForType maps the same numbers differently for a span that follows the event. Unlisted
	 * types throw IllegalArgumentException out of the paint call.
	 */
	private static Color colorForMonitorType(final MonitorEvent event) {
		switch(event.type) {
		case 32:
		case 35:
		case 37:
			return b.colorGreen2;
		case 33:
			return b.colorRed2;
		case 36:
			return b.colorAmber;
		case 38:
			return b.colorBlue2;
		default:
			throw new IllegalArgumentException("Illegal monitor type: " + event.type);
		}
	}

	/**
	 * Unlisted types throw IllegalArgumentException, which ends the paint call.
	 */
	private static Color colorForType(final int type) {
		switch(type) {
		case 32:
			return b.colorRed2;
		case 33:
		case 36:
		case 38:
			return b.colorGreen2;
		case 35:
			return b.colorAmber;
		case 37:
			return b.colorBlue2;
		default:
			throw new IllegalArgumentException("Illegal monitor type: " + type);
		}
	}
	
	/**
	 * Statuses 0 and 1 share a colour; any other status throws, and the message prints statusBits.
	 */
	private static Color colorForThread(final ThreadInfo thread) {
		switch(thread.getStatus()) {
		case 0:
		case 1:
			return b.colorGreen2;
		case 2:
			return b.colorRed2;
		case 3:
			return b.colorAmber;
		default:
			throw new IllegalArgumentException("Illegal monitor type: " + thread.statusBits);
		}
	}

	/**
	 * Shades alternate rows counted from absolute row 1, so stripes stay with the tree rows while
	 * scrolling. Rows above firstRow get negative y and fall outside the canvas. The loop stops at
	 * the smaller of the item count and the last row that fits.
	 */
	private void paintGrid(final GC gc, final int itemHeight) {
		// Fill the background of odd rows
		gc.setBackground(b.colorPaleBlue);
		int firstVisibleRow = tree.getItemCount();
		if (firstVisibleRow < 0) {
			firstVisibleRow = 0;
		}
		for (int x = 1; x < Math.min(firstVisibleRow, firstRow + canvasHeight / itemHeight); x += 2) {
			final int rowY = 1 + (x - firstRow) * itemHeight;
			gc.fillRectangle(0, rowY, canvasWidth, itemHeight);
		}
		// And now for the gridlines...
		gc.setBackground(b.colorBackground);
		gc.setForeground(b.colorLightBlue);
		// Per-second lines are drawn only when at least 5 px apart, e.g. 60 px/s on the 10 s scale
		// but not 2 px/s on the 5-minute scale.
		if (pixelsPerSecond >= 5) {
			for (float lineX = 0; lineX < canvasWidth; lineX += pixelsPerSecond) {
				gc.drawLine((int)lineX, 1, (int)lineX, canvasHeight - 1);
			}
		}
		// Top border at y 0 and bottom border at canvasHeight, just above the label strip.
		for (int x = 0; x <= 1; x++) {
			final int y = canvasHeight * x;
			gc.drawLine(0, y, canvasWidth - 1, y);
		}
		final int firstVisibleSecond = startTime / 1000 + scrollOffset;
		gc.setForeground(b.colorSlate);
		// Offset to the next multiple of 10 seconds, e.g. first visible second 123 gives 7, so the
		// line is at 7 × pps. On an exact multiple the value is 10, so no line is drawn at the
		// left edge.
		final int firstTenSeconds = 10 - firstVisibleSecond % 10;
		if (10 * pixelsPerSecond >= 5) {
			for (float lineX = firstTenSeconds * pixelsPerSecond; lineX < canvasWidth; lineX += 10 * pixelsPerSecond) {
				gc.drawLine((int)lineX, 0, (int)lineX, canvasHeight);
			}
		}
		gc.setForeground(b.colorBlack);
		// Same arithmetic for ticks; each label shows absolute seconds, is right-aligned to end at
		// its tick and sits in the strip below canvasHeight.
		int firstTickSeconds = tickInterval - firstVisibleSecond % tickInterval;
		for (float lineX = firstTickSeconds * pixelsPerSecond; lineX < canvasWidth; lineX += tickInterval * pixelsPerSecond) {
			final int x = (int)lineX;
			gc.drawLine(x, canvasHeight - 5, x, canvasHeight + 1);
			final String text = formatTime(firstVisibleSecond + firstTickSeconds);
			final int width = gc.textExtent(text).x;
			gc.drawString(text, x - width, canvasHeight + 1);
			firstTickSeconds += tickInterval;
		}
	}
	
	/**
	 * Formats as h:mm:ss with an optional tenth, hours unpadded, e.g. 3725.5 gives "1:02:05.5";
	 * the tenth is dropped when it is 0.
	 */
	private static String formatTime(final float seconds) {
		final int intSeconds = (int)seconds;
		final StringBuffer result = new StringBuffer();
		result.append(intSeconds / 3600);
		result.append(':');
		final int minutesPlusSeconds = intSeconds % 3600;
		int minutes = minutesPlusSeconds / 60;
		if (minutes < 10) {
			result.append('0');
		}
		result.append(minutes);
		result.append(':');
		final int seconds2 = minutesPlusSeconds % 60;
		if (seconds2 < 10) {
			result.append('0');
		}
		result.append(seconds2);
		int tenths = (int)((seconds - seconds2) * 10) % 10;
		if (tenths != 0) {
			result.append('.');
			result.append(tenths);
		}
		return result.toString();
	}

	public void mouseEnter(final MouseEvent e) {
		mouseHover(e);
	}

	public void mouseExit(final MouseEvent e) {
		canvas.setToolTipText(null);
	}

	/**
	 * A tooltip appears only with more than one event and over the grid, not the label strip. The
	 * time is startTime / 1000 + scrollOffset + x / pps, so x 25 at 10 px/s adds 2.5 s.
	 */
	public void mouseHover(final MouseEvent e) {
		if (monitorData == null) {
			return;
		}
		String labelText = null;
		if (monitorData.events.size() > 1 && e.y <= canvasHeight && e.x < canvasWidth) {
			labelText = NLS.bind(NLSMessages.threadsViewTooltip, 
					new Object[]{formatTime(startTime / 1000 + scrollOffset + e.x / pixelsPerSecond)});
		}
		canvas.setToolTipText(labelText);
	}

	/**
	 * Selects the row under the pointer and, if there is one, opens details at the clicked time in
	 * milliseconds on the same axis as startTime.
	 */
	public void mouseDoubleClick(final MouseEvent e) {
		if (e.widget == canvas && selectRowAt(e.y)) {
			openDetails(startTime + (int)((scrollOffset + e.x / pixelsPerSecond) * 1000));
		}
	}

	public void mouseDown(final MouseEvent e) {
	}

	public void mouseUp(MouseEvent e) {
		if (e.widget == canvas) {
			selectRowAt(e.y);
		}
	}

	/**
	 * Maps a canvas y to a tree row relative to the top item; returns false when no row is there,
	 * so callers can skip follow-up actions.
	 */
	private boolean selectRowAt(final int y) {
		final int rowIndex = rowIndexAt(y);
		if (rowIndex < 0) {
			return false;
		}
		final int selectedRowIndex = getTopRowIndex() + rowIndex;
		if (selectedRowIndex >= tree.getItemCount()) {
			return false;
		}
		tree.setSelection(tree.getItem(selectedRowIndex));
		redrawCanvas();
		return true;
	}

	/**
	 * Acts only for a single selected thread row; the dialog gets that thread's events from the
	 * trace and the time to focus on. refreshItem calls it with 0.
	 */
	private void openDetails(final int eventTime) {
		final TreeItem[] selection = tree.getSelection();
		if (selection.length != 1) {
			return;
		}
		final Object selected = selection[0].getData();
		if (!(selected instanceof ThreadInfo)) {
			return;
		}
		final ThreadInfo thread = (ThreadInfo)selected;
		final List eventsToDisplay = monitorData.eventsFor(thread);
		new ThreadInfoDialog(tree.getShell(), thread, eventsToDisplay, eventTime).open();
	}

	/**
	 * Linear search over the top-level items; returns 0 when the top item is not among them, for
	 * example in an empty tree.
	 */
	private int getTopRowIndex() {
		final TreeItem topItem = tree.getTopItem();
		final TreeItem[] children = tree.getItems();
		for (int i = 0; i < children.length; i++) {
			if (children[i].equals(topItem)) {
				return i;
			}
		}
		return 0;
	}
	
	public void widgetDefaultSelected(final SelectionEvent e) {
	}

	/**
	 * Turning the lock on jumps to the end; the slider stays enabled only while unlocked.
	 */
	public void widgetSelected(final SelectionEvent e) {
		if (e.widget == scaleCombo) {
			applyScale(scaleCombo.getSelectionIndex());
		} else if (e.widget == verticalBar) {
			redrawOnSliderMove(verticalBar.getSelection());
		} else if (e.widget == slider) {
			setScrollOffset(slider.getSelection());
		} else if (e.widget == lockButton) {
			if (lockButton.getSelection()) {
				scrollTo(computeTotalSeconds() - visibleItems);
			}
			slider.setEnabled(!lockButton.getSelection());
		}
	}
	
	/**
	 * Reports no elements whenever getElements returns null; otherwise asks the table how many
	 * rows pass its filter.
	 */
	public boolean hasElements(final Object[] elements) {
		final Object[] children = getElements(elements);
		if (children == null) {
			return false;
		}
		final int filtered = treeViewer.filterItems(children, elements[0], 0);
		return filtered != 0;
	}

	/**
	 * Only the root has children. Times are assigned to every thread before the system-thread
	 * filter is applied, and the result is the ViewTotal row with the shown count followed by the
	 * threads in the profiler's order. The thread list is read under the profiler lock.
	 */
	public Object[] getElements(final Object[] parent) {
		if (parent == null) {
			if (monitorData == null || monitorData.profiler == null) {
				return allowInput ? notStartedElements : emptyElements;
			} else {
				synchronized (monitorData.profiler.getLock()) {
					final boolean showSystemThreads = ProfilerPreferencePage.getShowSystemThreads();
					// Times are assigned to all threads, system ones included
					final ThreadInfo[] threads = monitorData.profiler.getSortedItems(true);
					monitorData.assignTimes(threads, endTime);
					final ThreadInfo[] filteredThreads = monitorData.profiler.getSortedItems(showSystemThreads);
					final Object[] result = new Object[filteredThreads.length + 1];
					result[0] = new ViewTotal(filteredThreads.length);
					System.arraycopy(filteredThreads, 0, result, 1, filteredThreads.length);
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * As a side effect, sets the group icon on column 2 of the item; the returned image is the
	 * thread icon.
	 */
	public Image getColumnImage(final Object element, final TreeItem item) {
		if (element instanceof ThreadInfo) {
			item.setImage(2, UIImage.getImage("icons/obj16/thread_group.gif"));
			return UIImage.getImage("icons/obj16/thread_obj.gif"); 
		} else {
			return ProfilerViewBase.getImage(element);
		}
	}

	/**
	 * Non-thread rows, such as the total row, show text only in column 0.
	 */
	public String getColumnText(final Object element, final Object parent, final int column) {
		if (element instanceof ThreadInfo) {
			return getColumnText((ThreadInfo)element, column);
		} else {
			if (column == 0) {
				return element.toString();
			} else {
				return "";
			}
		}
	}

	public boolean isColumnSelected(final Object element, final Object root, final int column) {
		return true;
	}

	/**
	 * Non-thread rows sort with value 0.
	 */
	public long getColumnValue(final Object element, final Object root, final int column) {
		if (element instanceof ThreadInfo) {
			return getColumnValue((ThreadInfo)element, column);
		} else {
			return 0;
		}
	}
	
	public boolean isChildVisible(final Object element, final Object root, final Object filter, final int column) {
		return false;
	}

	/**
	 * Menu entries appear only for a single selected thread row.
	 */
	public void fillContextMenu(final IMenuManager menu) {
		final TreeItem[] selection = tree.getSelection();
		if (selection.length != 1) {
			return;
		}
		final Object selected = selection[0].getData();
		if (!(selected instanceof ThreadInfo)) {
			return;
		}
		final ThreadInfo thread = (ThreadInfo)selected;
		addGoToActions(menu, thread);
		addExtraActions(menu, thread);
	}
	
	public void refreshItem(final Object element, final int column) {
		openDetails(0);
	}

	public String getToolTip(final Object element, final Object root, final int column) {
		return null;
	}
	
	public boolean setSorted(final int column, final boolean expand) {
		return false;
	}
	
	public IViewPart getViewPart() {
		return view;
	}

	public void notifyChanged(final TreeTable treeViewer) {
		redrawCanvas();
	}

	/**
	 * Adds a "Go to" submenu whenever the view has a current source, even if it stays empty.
	 * Memory and CPU entries need a session that exists and has stopped, their bundle variants
	 * also need hasCpuEntries, and the monitors entry needs a filter.
	 */
	private void addGoToActions(final IMenuManager menu, final ThreadInfo thread) {
		final ExportTarget target = view.getCurrentSource();
		if (target != null) {
			final MenuManager goTo = new MenuManager(NLSMessages.treeTableGoToAction);
			menu.add(goTo);
			final MemorySession mem = target.getStatistics().getBuffer();
			if (mem != null && !mem.isRunning()) {
				goTo.add(new FindInMemCallTreeAction(treeViewer, thread));
				if (ThreadsView.hasCpuEntries(target.getStatistics())) {
					goTo.add(new FindInBundlesMemCallTreeAction(treeViewer, thread));
				}
			}
			final RealTimeSession cpu = target.getStatistics().getTable();
			if (cpu != null && !cpu.isRunning()) {
				goTo.add(new FindInCpuCallTreeAction(treeViewer, thread));
				if (ThreadsView.hasCpuEntries(target.getStatistics())) {
					goTo.add(new FindInBundlesCpuCallTreeAction(treeViewer, thread));
				}
			}
			if (target.getStatistics().getFilter() != null) {
				goTo.add(new FindInMonitorsAction(treeViewer, thread));
			}
		}
	}

	/**
	 * The thread info action receives the whole trace and is added only when the view has a
	 * current source.
	 */
	private void addExtraActions(final IMenuManager menu, final ThreadInfo thread) {
		final ExportTarget target = view.getCurrentSource();
		if (target != null) {
			final ShowThreadInfoAction threadInfo = new ShowThreadInfoAction(treeViewer, monitorData);
			menu.add(threadInfo);
		}
	}
	
	/**
	 * Columns 0 to 2 are thread strings and 3 to 8 numbers in the shared number format. The end
	 * column is blank when endTicks is 0, the value paintMonitor treats as no end yet. Other
	 * indexes throw.
	 */
	private static String getColumnText(final ThreadInfo thread, final int column) {
		switch(column) {
		case 0:
			return thread.getName();
		case 1:
			return thread.getParentName();
		case 2:
			return thread.getGroupName();
		case 3:
			return ProfilerUtils.numberFormat.format(thread.startTicks);
		case 4:
			return thread.endTicks == 0 ? "" : ProfilerUtils.numberFormat.format(thread.endTicks);
		case 5:
			return ProfilerUtils.numberFormat.format(thread.cpuTicks);
		case 6:
			return ProfilerUtils.numberFormat.format(thread.userTicks);
		case 7:
			return ProfilerUtils.numberFormat.format(thread.blockedTicks);
		case 8:
			return ProfilerUtils.numberFormat.format(thread.waitedTicks);
		default:
			throw new IllegalArgumentException("Unknown threads view column index: " + column);
		}
	}
	
	/**
	 * Only columns 3 to 8 have numeric values; any other column throws IllegalArgumentException.
	 */
	private static long getColumnValue(final ThreadInfo thread, final int column) {
		switch(column) {
		case 3:
			return thread.startTicks;
		case 4:
			return thread.endTicks;
		case 5:
			return thread.cpuTicks;
		case 6:
			return thread.userTicks;
		case 7:
			return thread.blockedTicks;
		case 8:
			return thread.waitedTicks;
		default:
			throw new IllegalArgumentException("Unknown threads view column index: " + column);
		}
	}

	/**
	 * Example: y 40 with item height 18 gives row 2. The bound is the total item count, so
	 * selectRowAt rechecks after adding the top row.
	 */
	private int rowIndexAt(final int y) {
		final int itemHeight = tree.getItemHeight();
		final int result = y / itemHeight;
		if (result < 0 || result >= tree.getItemCount()) {
			return -1;
		}
		return result;
	}
	
	/**
	 * Package-visible accessors give other classes read access to the legend arrays and to a
	 * pane's text height, trace and input flag; the arrays are returned directly, so callers share
	 * them.
	 */
	static String[] getLegendLabels() { return legendLabels; }
	static int getTextHeight(final ThreadsViewPane that) { return that.textHeight; }
	static ThreadTrace getMonitorData(ThreadsViewPane that) { return that.monitorData; }
	static boolean isAllowInput(ThreadsViewPane that) { return that.allowInput; }
	static Color[] getLegendColors() { return legendColors; }
}
