/*
 * Shows one thread's monitor events in a resizable dialog as a tree of time and event text between
 * thread-start and thread-end rows, with stack frames as children of events that carry detail.
 * createDialogArea adds the start and end ticks to the caller's events list as Integer entries and
 * locates the event nearest the requested time. It then lists at most the child-count limit of
 * events around that event through populateTree. Hidden runs appear as limit rows holding a
 * LimitMarker; double-clicking one, or calling refreshSelection on the selected one, calls
 * loadMore to fill them in. Key releases are passed to a TreeKeyHandler.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.NumberFormatter;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.events.MonitorDetail;
import com.zalnoren.profiler.events.MonitorEvent;
import com.zalnoren.profiler.ui.actions.threadinfo.ShowAllTreeAction;
import com.zalnoren.profiler.ui.actions.threadinfo.ShowNextTreeAction;
import com.zalnoren.profiler.ui.actions.threadinfo.TreeKeyHandler;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public final class ThreadInfoDialog
    extends TitleAreaDialog
    implements IMenuListener
    ,KeyListener
    ,MouseListener
    ,SelectionListener
{
    private final ThreadInfo threadInfo;
    /**
     * Shared with the caller and changed in place: after createDialogArea it holds an Integer
     * start-tick entry at index 0, then the MonitorEvent entries, then an Integer end-tick entry
     * when the thread has ended. Entries must be in ascending time for findEventIndex.
     */
    private final List events;
    /**
     * Matched against event times by findEventIndex, so it is a tick value; the event nearest to
     * it becomes the initially selected row.
     */
    private final int selectedIndex;
    /**
     * Read once from the preference when the dialog is constructed; later preference changes do
     * not affect an open dialog.
     */
    private final boolean useFullNames;
    /**
     * Null until createDialogArea runs; create, the listeners and loadMore all rely on it being
     * built.
     */
    private Tree tree = null;

    /**
     * Created only after the tree is filled; keyReleased and menuAboutToShow call it without a
     * null check.
     */
    private TreeKeyHandler actionHandler = null;

    public ThreadInfoDialog(Shell shell, ThreadInfo threadInfo, List events, int selIndex) {
        super(shell);

        this.threadInfo = threadInfo;
        this.events = events;
        this.selectedIndex = selIndex;
        this.useFullNames = ProfilerPreferencePage.getShowQualifiedNames();

        // Adds resize and maximize to the default dialog shell style so the tree can be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    }

    public void create() {
        super.create();
        // Scrolls the selected row into view; this needs super.create to have built the dialog
        // area first.
        tree.showSelection();
    }

    protected Control createContents(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.thread_info_dialog");

        final Control contents = super.createContents(parent);
        getShell().setText(NLSMessages.messageTitle);
        setTitle(NLS.bind(NLSMessages.threadInfoDialogTitle, new Object[] { threadInfo.getName() }));

        return contents;
    }

    protected Control createDialogArea(Composite parent) {
        final Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        tree = new Tree (composite, SWT.BORDER | SWT.FULL_SELECTION);
        tree.setLinesVisible(true);
        tree.setHeaderVisible(true);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Requests 200 pixels as the tree's preferred height.
        layoutData.heightHint = 200;
        tree.setLayoutData(layoutData);

        int[] alignments = { SWT.RIGHT, SWT.LEFT };
        String[] headers = { NLSMessages.threadInfoDialogColTime, NLSMessages.threadInfoDialogColEvent };
        for (int i = 0; i < headers.length; i++) {
            TreeColumn column = new TreeColumn(tree, SWT.NONE);
            column.setAlignment(alignments[i]);
            column.setText(headers[i]);
        }

        // Must run before findEventIndex and computeVisibleStart, which rely on the boundary
        // entries at both ends of the list.
        addBoundaryEvents();

        int selIndex = findEventIndex(events, selectedIndex);
        int limit = ProfilerPreferencePage.getChildCountLimit();
        // The end-tick entry is left out of the count. With limit 100 and 500 events plus both
        // boundaries, the total is 501, and an event at index 90 gives start 40.
        int start = computeVisibleStart(selIndex, limit, events.size() - (threadInfo.endTicks != 0 ? 1 : 0));
        populateTree(events, tree, threadInfo, useFullNames, start, limit, true, false);

        int treeSize = tree.getItemCount();
        // Once the window starts past index 0, earlier events may be folded behind a limit item, so the
        // event index has to be turned into a row index. With start 40 and selIndex 90, the row is
        // 50, plus 1 for the thread-start row, plus 1 more if a head limit row follows it.
        if (start > 0) {
            selIndex -= start; // the visible position (assuming that there are no limit items)
            selIndex += 1;     // the visible position is taken from the previous limit item
            if (((TreeItem) tree.getItem(1)).getData() instanceof LimitMarker) {
                selIndex += 1; // there is also a limit item before
            }
        }
        // When start is 0 nothing is hidden before the selection, and event index i is row i
        // because index 0 matches the thread-start row; the clamp handles a target beyond the last
        // row.
        if (selIndex >= treeSize) {
            selIndex = treeSize - 1; // move to the last item
        }
        tree.setSelection(tree.getItem(selIndex));

        tree.addMouseListener(this);
        tree.addSelectionListener(this);
        tree.addKeyListener(this);

        // Columns are packed only after the rows exist so their widths fit the content.
        for (int i = 0; i < headers.length; i++) {
            tree.getColumn(i).pack();
        }

        actionHandler = new TreeKeyHandler(this, tree);
        addContextMenu(tree);

        return composite;
    }

    /**
     * Boundaries are Integer entries so getEventIndex can read their times like events; an end
     * entry is added only when endTicks is non-zero, which the rest of the class treats as the
     * sign that the thread has ended.
     */
    private void addBoundaryEvents() {
        events.add(0, new Integer(threadInfo.startTicks));
        if (threadInfo.endTicks != 0) {
            events.add(new Integer(threadInfo.endTicks));
        }
    }

    private void addContextMenu(Control control) {
        // Remove-all-when-shown empties the menu before each showing, so menuAboutToShow rebuilds
        // it for the current selection.
        MenuManager manager = new MenuManager("#PopUp");
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(this);
        Menu menu = manager.createContextMenu(control);
        control.setMenu(menu);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;

        // The button bar's grid needs one more column per added button; this dialog's bar has only
        // a Close button.
        final Button closeButton = new Button(parent, SWT.PUSH);
        ((GridLayout) parent.getLayout()).numColumns++;
        GridData layoutData = new GridData(SWT.END, SWT.FILL, false, false);
        layoutData.widthHint = 72;
        closeButton.setLayoutData(layoutData);
        closeButton.setText(IDialogConstants.CLOSE_LABEL);
        closeButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                close();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                // nothing
            }
        });

        final Shell shell = parent.getShell();
        if (shell != null) {
            // Making Close the default button lets Enter close the dialog.
            shell.setDefaultButton(closeButton);
        }
        closeButton.setFocus();
    }

    // Static Utils

    private static int computeVisibleStart(int targetIndex, int limit, int totalEvents) {
        // Returns 0, which shows everything, when there are fewer events than the limit. Otherwise
        // it centres the window on targetIndex and clamps the start to between 1 and totalEvents -
        // limit, where 1 skips the start entry. With limit 100 and total 501: target 10 gives 1,
        // target 90 gives 40, and target 480 gives 430, clamped to 401.
        if (totalEvents < limit) {
            return 0;
        }
        else {
            int result = targetIndex - limit / 2;
            if (result > totalEvents - limit) {
                result = totalEvents - limit;
            }
            if (result < 1) {
                result = 1;
            }
            return result;
        }
    }

    /**
     * Adds rows beginning at events[start] in one of two modes. With expand true it also adds the
     * thread-start row, a head limit row when start > 1, and the thread-end row. Forward mode adds
     * up to limit events and then a tail limit row counting the rest. Reversed mode inserts the
     * limit events before start just below the thread-start row, with a head limit row above them
     * if more remain.
     */
    private static void populateTree(List events, Tree tree, ThreadInfo threadInfo, boolean useFullNames, int start, int limit, boolean expand, boolean reversed) {
        if (expand) {
            addItem(tree, NumberFormatter.numberFormat.format(threadInfo.startTicks), NLSMessages.threadInfoDialogThreadStart);
            // This limit row stands for events 1 to start-1 and records start as its index.
            if (start > 1) {
                addLimitItem(tree, -1, start - 1, start, false);
            }
        }

        int totalEvents   = events.size();                               // include boundary events
        // Example: with 502 entries, start 40, limit 100 and an end entry, 502 - 40 - 100 - 1 =
        // 361 events, indices 140 to 500, go behind the tail limit.
        int totalChildren = totalEvents - start - limit;                 // will not be included in child set
        if (threadInfo.endTicks != 0) {
            totalChildren--;                                             // do not count boundary event as actual child
        }

        if (reversed) {
            int firstIndex = start - limit;
            if (firstIndex < 0) firstIndex = 0;
            int position = 1;                                            // skip thread start

            // Example: start 250 and limit 100 give firstIndex 150, so a limit row for events 1 to
            // 149 goes at row 1 and the events are inserted at row 2.
            if (firstIndex > 1) {
                addLimitItem(tree, 1, firstIndex - 1, firstIndex, false);// skip thread start
                position++;
            }
            // Each earlier event is inserted at the same position and pushes the later ones down,
            // so the rows end in ascending time; the type check skips the Integer start entry at
            // index 0.
            for (int i = start - 1; i >= firstIndex; i--) {              // start from one before the target
                Object o = events.get(i);
                if (o instanceof MonitorEvent) {
                    addEventItem(tree, (MonitorEvent)o, useFullNames, position);
                }
            }
        }
        else {
            boolean hasEnd = threadInfo.endTicks != 0;
            // During a full build the end row is not yet in the tree, so this check clears hasEnd
            // and events are appended; on a refresh the end row is last, and new rows go in front
            // of it.
            if (hasEnd && expand) {
                // check invisible children
                TreeItem[] items = tree.getItems();
                if (!items[items.length - 1].getText(1).equals(NLSMessages.threadInfoDialogThreadEnd)) {
                    hasEnd = false;
                }
            }

            int end = threadInfo.endTicks != 0 ? totalEvents - 1 : totalEvents;
            // Starting at 1 when start is 0 skips the Integer start entry, and end stops before
            // the Integer end entry, so only MonitorEvent entries are cast.
            for (int i = start != 0 ? start : 1; i < end; i++) {         // do not include 1st boundary event if visible
                int position = tree.getItemCount();                      // if end boundary event is visible add children before it
                int bound = expand ? 0 : 1;                              // reserve last postion for end of thread floding
                // Once limit events are placed, the remaining totalChildren go behind a tail limit
                // whose index i is the first hidden event.
                if (i == start + limit && totalChildren > 0) {           // add limit item
                    addLimitItem(tree, hasEnd ? position - bound : position, totalChildren, i, true);
                    break;
                }
                addEventItem(tree, (MonitorEvent) events.get(i), useFullNames, hasEnd ? position - bound : position);
            }
        }

        if (expand) {
            int endTime = threadInfo.endTicks;
            if (endTime != 0) {
                addItem(tree, NumberFormatter.numberFormat.format(endTime), NLSMessages.threadInfoDialogThreadEnd);
            }
        }
    }

    /**
     * Position -1 appends the row; any other value inserts it there. The marker records where
     * loadMore continues filling: the first hidden event for a row after the shown events
     * (positive true), or the first shown event for a row before them (false).
     */
    private static TreeItem addLimitItem(Tree tree, int position, int totalChildren, int index, boolean positive) {
        String limitText = NLS.bind(NLSMessages.abstractViewLimit, new Integer(totalChildren));
        TreeItem limit = position == -1 ? addItem(tree, "", limitText) : addItemAt(tree, "", limitText, position);
        limit.setData(new LimitMarker(index, positive));
        return limit;
    }

    private static TreeItem addItemAt(Tree tree, String time, String info, int position) {
        return setItemTexts(new TreeItem(tree, SWT.NONE, position), time, info);
    }

    private static TreeItem addItem(Tree tree, String time, String info) {
        return setItemTexts(new TreeItem(tree, SWT.NONE), time, info);
    }

    /**
     * Data is set first because getItemText builds both cells from the event. The column-1 icon,
     * chosen by isMonitorOp, and the frame children appear only for events with detail.
     */
    private static TreeItem addEventItem(Tree parent, MonitorEvent event, boolean useFullNames, int index) {
        TreeItem item = new TreeItem(parent, SWT.NONE, index);
        item.setData(event);

        if (event.detail != null) {
            item.setImage(1, UIImage.getImage(event.isMonitorOp() ? "icons/obj16/owned_monitor_obj.gif" : "icons/obj16/contended_monitor_obj_c.gif"));
        }

        item = setItemTexts(item, getItemText(item, 0, useFullNames), getItemText(item, 1, useFullNames));
        addFrameItems(item, useFullNames);
        return item;
    }

    private static TreeItem addChildItem(TreeItem parent, String time, String info) {
        return setItemTexts(new TreeItem(parent, SWT.NONE), time, info);
    }

    private static TreeItem setItemTexts(TreeItem item, String time, String info) {
        item.setText(0, time);
        item.setText(1, info);
        return item;
    }

    /**
     * Cell 0 is the event timestamp in the shared number format and cell 1 the event's own
     * description; rows without an event keep their current text.
     */
    private static String getItemText(TreeItem item, int index, boolean useQualifiedNames) {
    	Object data = item.getData();
    	if (data instanceof MonitorEvent) {
    		MonitorEvent event = (MonitorEvent) data;
    		return index == 0 ? NumberFormatter.numberFormat.format(event.timestamp) : event.describe(useQualifiedNames);
    	}
		return item.getText(index);
    }

    /**
     * Each frame becomes a child row holding the StackFrame as data, which mouseDoubleClick uses
     * to open the source.
     */
    private static void addFrameItems(TreeItem item, boolean useQualifiedNames) {
        Object data = item.getData();
        if (data instanceof MonitorEvent) {
            MonitorDetail detail = ((MonitorEvent) data).detail;
            if (detail == null) {
                return;
            }

            StackFrame[] frames = detail.frames;
            for (int i = 0; i < frames.length; i++) {
                StackFrame frame = frames[i];
                TreeItem child = addChildItem(item, "", frame.format(useQualifiedNames, useQualifiedNames, true, false));
                child.setData(frame);
                child.setImage(1, UIImage.getImage("icons/obj16/stckframe_obj.gif"));
            }
        }
    }

    /**
     * Binary search for the entry whose time is nearest, on a list in ascending time; a tie
     * between two neighbours picks the lower index. With times 100, 200, 300 and time 240, the
     * middle value 200 is lower, the range narrows to 200 and 300, and 40 <= 60 returns index 1.
     */
    private static int findEventIndex(List list, int time) {
        int currentIndex = 0;

        int minIndex = 0, maxIndex = list.size() - 1;
        while (minIndex < maxIndex) {
            if (maxIndex - minIndex == 1) { // last pass
                return time - getEventIndex(list.get(minIndex)) <= getEventIndex(list.get(maxIndex)) - time ? minIndex : maxIndex;
            }
            else {
                currentIndex = (minIndex + maxIndex) / 2;
                int diff = time - getEventIndex(list.get(currentIndex));
                if (diff > 0) {
                    minIndex = currentIndex;
                }
                else if (diff < 0) {
                    maxIndex = currentIndex;
                }
                else {
                    return currentIndex;
                }
            }
        }
        return currentIndex; // observations => this is returned when list size is 1
    }

    /**
     * Reads the time of either kind of entry: a MonitorEvent's timestamp or an Integer boundary
     * tick.
     */
    private static int getEventIndex(Object o) {
        return o instanceof MonitorEvent ? ((MonitorEvent) o).timestamp : ((Integer) o).intValue();
    }

	//
	// mouse listener implementation
	//

	public void mouseDoubleClick(MouseEvent e) {
		Point point = new Point(e.x, e.y);
		TreeItem treeItem = tree.getItem(point);
		// A limit row loads more events, with the show-more preference choosing between the next
		// batch and all of them. A stack-frame row closes the dialog before opening its source,
		// and any other row toggles its children.
		if (treeItem != null) {
			Object data = treeItem.getData();
			if (data instanceof LimitMarker) {
				loadMore(treeItem, ProfilerPreferencePage.getShowMoreN());
			}
			else if (data instanceof StackFrame) {
				close();
				ShowSourceUtils.showSource(3, data, null);
			}
			else {
				treeItem.setExpanded(!treeItem.getExpanded());// toggle event expand/collapse
			}
		}
	}

    public void mouseDown(MouseEvent e) {}

    public void mouseUp(MouseEvent e)   {}

    //
    // menu listener implementation
    //

    public void menuAboutToShow(IMenuManager manager) {
        // The key handler's entries come first, followed by the limit-row actions.
        actionHandler.fillContextMenu(manager);
        addMenuItems(manager);
    }

    private void addMenuItems(IMenuManager manager) {
        TreeItem[] items = tree.getSelection();
        // The next and all actions are offered only for a single selected limit row, which is what
        // loadMore expects to receive.
        if (items.length == 1) {
            if (items[0].getData() instanceof LimitMarker) {
                manager.add(new ShowNextTreeAction(this));
                manager.add(new ShowAllTreeAction(this));
            }
        }
    }

    //
    // selection listener implementation
    //

    public void widgetDefaultSelected(SelectionEvent e) {}

    public void widgetSelected(SelectionEvent e)        {}

    //
    // Key listener implementation
    //

    public void keyPressed(KeyEvent e) {}

    public void keyReleased(KeyEvent e) {
        // The key event is turned into a JFace accelerator code so the handler can match its
        // bindings.
        int accelerator = SWTKeySupport.convertEventToUnmodifiedAccelerator(e);
        actionHandler.handleKey(accelerator);
    }

    //
    // Refresh support
    //

    public void refreshSelection(boolean showMore) {
        // Acts only when exactly one row is selected; that row must be a limit row, because
        // loadMore casts its data to LimitMarker.
        TreeItem[] items = tree.getSelection();
        if (items.length == 1) {
            loadMore(items[0], showMore);
        }
    }

    /**
     * With showMore true it adds one batch of child-count-limit events, forwards for a tail row
     * and backwards for a head row. With false it adds every hidden event on that side and then
     * fills in the run behind the opposite limit row, if one exists. Afterwards the row position
     * that held the clicked limit is selected.
     */
    private void loadMore(TreeItem treeItem, boolean showMore) {
        // assume selection is a limit
        LimitMarker limit = (LimitMarker) treeItem.getData();
        int index = LimitMarker.getIndex(limit);
        boolean endLimit = LimitMarker.isTail(limit);
        boolean expand = false;

        int selIndex = 1; // after thread start
        if (endLimit) {
            selIndex = tree.getItemCount() - 1; // before thread end
            if (threadInfo.endTicks != 0) {
                selIndex--;
            }
        }
        // Also removes the clicked limit row and returns the number of shown event rows; show-all
        // on a tail uses it so the batch covers every remaining event.
        int leaveItems = countFixedItems(endLimit);

        // do refresh
        if (showMore) {
            int limitChange = ProfilerPreferencePage.getChildCountLimit();
            if (!endLimit) {
                expand = true;      // expand head limit
            }

            populateTree(events, tree, threadInfo, useFullNames, index, limitChange, false, expand);
        }
        else {
            // For a head row the batch equals index, so reversed filling reaches back to event 1;
            // for a tail row, events.size() minus the shown count is at least the number still
            // hidden.
            int limitChange = endLimit ? events.size() - leaveItems : index;
            populateTree(events, tree, threadInfo, useFullNames, index, limitChange, false, !endLimit);

            int nextLimitIndex = 1;
            if (!endLimit) {
                nextLimitIndex = tree.getItemCount() - 1;
                if (threadInfo.endTicks != 0) {
                    nextLimitIndex--;
                }
            }
            // Checks the opposite limit position: row 1 after a tail row was expanded, and the row
            // before the thread-end row after a head row was expanded.
            Object data = tree.getItem(nextLimitIndex).getData();
            if (data instanceof LimitMarker) {
                // add back the previous limit item if possible
                limit = (LimitMarker)data;
                int limitChange2 = endLimit ? LimitMarker.getIndex(limit) : events.size() - nextLimitIndex + 2;
                // Removes that opposite limit row; its count is not needed here.
                countFixedItems(!endLimit);
                // Fills the opposite run, backwards for a head limit and forwards for a tail
                // limit.
                populateTree(events, tree, threadInfo, useFullNames, LimitMarker.getIndex(limit), limitChange2, false, endLimit);
            }
        }

        if (selIndex > tree.getItemCount()) selIndex = tree.getItemCount() - 1;
        tree.setSelection(tree.getItem(selIndex));
        tree.update();
    }

    /**
     * Returns the number of event rows shown, counting neither boundary nor limit rows: start row,
     * head limit, 50 events, tail limit and end row give 50. The items array is taken before any
     * removal, so both checks see the original rows; pinHead true removes a tail limit row and
     * false removes a head limit row at row 1.
     */
    private int countFixedItems(boolean pinHead) {
        TreeItem[] items = tree.getItems();
        int leaveItems = items.length - 1; // default is to leave everything including last item (which is end of thread)
        if (threadInfo.endTicks != 0) {
            leaveItems--;                  // compensate for the fact that last limit item may be right before end of thread
        }
        TreeItem lastItem = items[leaveItems];
        if (lastItem.getData() instanceof LimitMarker) {
            if (pinHead) {
                removeItem(tree, lastItem, true);
            }
            leaveItems--;
        }
        if (items.length >= 2 && items[1].getData() instanceof LimitMarker) { // can we select previous limit row
            if (!pinHead) {
                removeItem(tree, items[1], true);
            }
            leaveItems--;
        }

        return leaveItems;
    }

    /**
     * Clears the row's data before disposing it, skips rows already disposed, and repaints the
     * tree only when refreshItems is true.
     */
    private static void removeItem(Tree tree, TreeItem item, boolean refreshItems) {
        if (!item.isDisposed()) {
            item.setData(null);
            item.dispose();
        }
        if (refreshItems) {
            tree.update();
            tree.redraw();
        }
    }

    //
    // Clipboard operations
    //

    public static void copySelection(Tree tree, boolean useFullNames) {
        // For event rows, useFullNames false copies the event's stack frames one per line, while
        // true copies the event description. Frame rows are copied only when useFullNames is true,
        // and frames are formatted with the qualified-names preference regardless of the flag.
        TreeItem[] items = tree.getSelection();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            TreeItem item = items[i];
            Object data = item.getData();
            if (data instanceof MonitorEvent) {
                if (!useFullNames) {
                    MonitorDetail detail = ((MonitorEvent) data).detail;
                    if (detail != null) {
                        StackFrame[] frames = detail.frames;
                        for (int j = 0; j < frames.length; j++) {
                            appendFrameText(frames[j], buf);
                        }
                    }
                }
                else {
                    appendItemText(item, buf);
                }
            }
            else if (data instanceof StackFrame) {
                if (useFullNames) {
                    appendFrameText((StackFrame) data, buf);
                }
            }
        }
        TreeTableClipboard.copyToClipboard(buf);
    }

    private static void appendItemText(TreeItem item, StringBuffer buf) {
        // Column 1 holds the event description; the time in column 0 is not copied.
        buf.append(item.getText(1));
        buf.append(NumberFormatter.lineSeparator);
    }

    private static void appendFrameText(StackFrame frame, StringBuffer buf) {
        boolean fullSignature = ProfilerPreferencePage.getShowQualifiedNames();
        buf.append(frame.format(fullSignature, fullSignature, true, false));
        buf.append(NumberFormatter.lineSeparator);
    }

}
