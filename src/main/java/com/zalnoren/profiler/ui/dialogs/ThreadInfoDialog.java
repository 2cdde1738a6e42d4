/*
 * Shows one thread's monitor events in a two-column tree (time, event), framed by a row for the
 * thread's start and, when its end tick is non-zero, a row for its end, with each event's stack
 * frames as child rows. The caller's list, expected to be sorted by tick, is used in place:
 * boundary tick Integers are inserted into it, the entry nearest the requested tick is found by
 * binary search, and a window of the configured child-count limit around it is shown. Rows holding
 * an ExportOption stand for runs of events folded away before or after the window; double-clicking
 * one or using the context actions refills the tree through fillTree, either by one more batch or
 * completely. Double-clicking a stack frame closes the dialog and opens its source, and
 * copySelection turns selected rows into clipboard text.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.events.MonitorDetail;
import com.zalnoren.profiler.events.MonitorEvent;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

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

/**
 * Represents ThreadInfoDialog dialog.
 */
public final class ThreadInfoDialog extends TitleAreaDialog implements IMenuListener, KeyListener, MouseListener, SelectionListener {
    
    /**
     * An information about a selected thread.
     */
    private final ThreadInfo threadInfo;
    
    /**
     * The selected item index in the complete list of the thread items.
     */
    private final int selectedIndex;
    
    /**
     * The showDetails/hideDetails toggle state. 
     */
    private final boolean showDetails;
    

    /**
     * The dialog's context actions manager. 
     */
    private com.zalnoren.profiler.ui.actions.tree.TreeContextMenu contextActions;
    
    /**
     * The tree table.
     */
    private Tree tree;
    
    /**
     * The complete list of the thread items.
     */
    private final List events;
    
    /**
     * Constructs a new <code>ThreadInfoDialog</code> object with specified parent shell.
     * 
     * @param parent the parent shell
     * @param threadInfo the ThreadInfo object
     * @param nodes the list of nodes
     * @param selectedIndex the selected index
     */
    public ThreadInfoDialog(Shell parent, ThreadInfo threadInfo, List nodes, int selectedIndex) {
        super(parent);
        this.threadInfo = threadInfo;
        // The list is kept by reference, not copied; createDialogArea later inserts the boundary
        // entries into it, so the caller's list grows by one or two entries.
        this.events = nodes;
        // findNearestIndex compares this value against tick values, not against list positions.
        this.selectedIndex = selectedIndex;
        // Rows built by this dialog use this value for its whole life, while copySelection rereads
        // the preference for each frame it formats.
        this.showDetails = ProfilerPreferencePage.getShowQualifiedNames();
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#create()
     */
    public void create() {
        super.create();
        // The tree exists only once super.create() has built the contents, so the selection chosen
        // in createDialogArea can be scrolled into view only after that call.
        tree.showSelection();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
        // <context help>
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.thread_info_dialog"); //$NON-NLS-1$
        // </context help>
        Control contents = super.createContents(parent);
        // The shell caption gets the generic message title, while the title area names the thread.
        getShell().setText(NLSMessages.messageTitle);
        setTitle(NLS.bind(NLSMessages.threadInfoDialogTitle, new Object[] { threadInfo.getName() }));
        return contents;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        
        Composite treeArea = new Composite(dialogArea, SWT.NULL);
        
        GridLayout layout = new GridLayout();
        treeArea.setLayout(layout);
        
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        treeArea.setLayoutData(data);
        
        tree = new Tree(treeArea, SWT.FULL_SELECTION | SWT.BORDER);
        tree.setLinesVisible(true);
        tree.setHeaderVisible(true);
        GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true);
        treeData.heightHint = 200;
        tree.setLayoutData(treeData);
        
        // aligns and headers are parallel arrays: time right-aligned in column 0, event text
        // left-aligned in column 1; every item helper writes exactly these two columns.
        int[] aligns      = new int[] { SWT.RIGHT, SWT.LEFT };
        String[] headers  = new String[] { 
                NLSMessages.threadInfoDialogColTime, 
                NLSMessages.threadInfoDialogColEvent 
                    };
        for (int i = 0; i < headers.length; i++) {
            final TreeColumn column = new TreeColumn(tree, SWT.NULL);
            column.setAlignment(aligns[i]);
            column.setText(headers[i]);
        }
        // add start/end of the thread node.
        addBoundaryEvents();
        // Must follow addBoundaryEvents so that positions already count the start entry at 0; the
        // result is the list position whose tick is closest to selectedIndex.
        int searchedIndex = findNearestIndex(events, selectedIndex);
        int limit = ProfilerPreferencePage.getChildCountLimit();
        // The end boundary is left out of size, so the window covers only the start entry and
        // events. Example: 1000 events with an end tick give 1002 entries and size 1001; with
        // limit 100 and a nearest position of 500 the window starts at 450.
        int firstIndex = clampIndex(searchedIndex, limit, events.size() - ((threadInfo.endTicks != 0) ? 1 : 0));
        // First pass: adds the start row, a head limit row when firstIndex > 1, up to limit event
        // rows, a tail limit row when events remain, and the end row.
        fillTree(events, tree, threadInfo, showDetails, firstIndex, limit, true, false);
        int rowCount = tree.getItemCount();
        int indexInTree = searchedIndex;
        // When the window starts at 0 or 1 there is no head limit row and tree row i holds list
        // entry i, because row 0 is the start row just as entry 0 is the start tick. Otherwise,
        // with firstIndex 450 and a nearest position of 500: 500 - 450 + 1 = 51, plus 1 for the
        // limit row gives 52 (row 0 start, row 1 limit, row 2 entry 450).
        if(firstIndex > 1) {
            // Find the searched node position in the limited list.
            indexInTree = searchedIndex - firstIndex + 1; // because of the root node
            // With firstIndex > 1 fillTree has put the head limit row at position 1, so this check
            // holds on this path.
            if(tree.getItem(1).getData() instanceof ExportOption) {
                // Increase by 1 because of the limit node.
                indexInTree++;
            }
        }
        // Clamps to the last row so getItem never receives a position past the rows just built.
        if(indexInTree >= rowCount) {
            indexInTree = rowCount - 1;
        }
        tree.setSelection(tree.getItem(indexInTree));
        
        // The dialog handles its own tree events; of these, only double-click and key release do
        // any work.
        tree.addMouseListener(this);
        tree.addSelectionListener(this);
        tree.addKeyListener(this);

        // Columns are packed after filling so their widths fit the texts just added.
        for(int i = 0; i < headers.length; i++) {
            tree.getColumn(i).pack();
        }
        
        // contextActions must exist before attachMenu, since every menu show and key release calls
        // into it.
        contextActions = new com.zalnoren.profiler.ui.actions.tree.TreeContextMenu(this, tree);
        attachMenu(tree);
        return treeArea;
    }
    
    /*
     * Adds start and end nodes of the thread.
     */
    private void addBoundaryEvents() {
        // Start and end ticks enter the list as Integer objects so getEventIndex can compare them
        // with event timestamps, and fillTree never turns them into event rows. An end tick of 0
        // means there is no end entry and no end row.
        events.add(0, new Integer(threadInfo.startTicks));
        if(threadInfo.endTicks != 0) {
            events.add(new Integer(threadInfo.endTicks));
        }
    }
    
    /**
     * The MenuManager empties itself before each show, so menuAboutToShow rebuilds the context
     * menu from the current selection every time.
     */
    private void attachMenu(Control control) {
        MenuManager menuManager = new MenuManager("#PopUp"); //$NON-NLS-1$
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this);
        
        Menu menu = menuManager.createContextMenu(control);
        control.setMenu(menu);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // The inherited implementation is not called, so Close is the only button; the parent's
        // GridLayout needs one column per button, hence numColumns++ after creating it.
        GridLayout layout = (GridLayout) parent.getLayout(); 
        layout.makeColumnsEqualWidth = false;
        Button closeButton = new Button(parent, SWT.PUSH);
        layout.numColumns++;
        GridData data = new GridData(SWT.END, SWT.FILL, false, false);
        data.widthHint = 72;
        closeButton.setLayoutData(data);
        closeButton.setText(IDialogConstants.CLOSE_LABEL);
        closeButton.addSelectionListener(new CloseListener(this));
        Shell shell = parent.getShell();
        if (shell != null) {
            // Close becomes the shell's default button and also takes the initial focus.
            shell.setDefaultButton(closeButton);
        }
        closeButton.setFocus();
    }
    
    /*
     * Returns the first index for construction of the tree items so that the length of the listed items
     * is less than the specified limit items' count, if possible. The <code>size</code> is taken into 
     * consideration in order to obtain a valid index.
     */
    private static int clampIndex(int index, int limit, int size) {
        // A list shorter than the limit is shown whole; a start of 0 makes fillTree begin after
        // the start entry.
        if(size < limit) {
            return 0;
        }
        // Centers the window on index. With size 1001 and limit 100: index 500 gives 450; index
        // 980 gives 930, capped to 901; index 10 gives -40, raised to 1 because entry 0 is the
        // start tick.
        int min = index - limit / 2;
        if(min > size - limit) {
            min = size - limit;
        }
        if(min < 1) {
            min = 1;
        }
        return min;
    }

    /*
     * Fills the table with the current thread nodes.
     */
    private static void fillTree(final List nodes, final Tree tree, final ThreadInfo threadInfo, final boolean showDetails, final int firstIndex, final int limit, final boolean firstInvocation, final boolean up) {
        // firstInvocation marks the initial build: only then are the start and end boundary rows
        // written, and later calls insert into the existing rows between them. up fills entries
        // before firstIndex; otherwise entries from firstIndex onward are added.
        if(firstInvocation) {
            addRootItem(tree, ProfilerUtils.numberFormat.format(threadInfo.startTicks), NLSMessages.threadInfoDialogThreadStart);
            // The head limit row stands for entries 1 to firstIndex - 1, records firstIndex as its
            // mode and has enabled false.
            if(firstIndex > 1) {
                // Add the missing node entry.
                addLimitItem(tree, -1, firstIndex - 1, firstIndex, false);
            }
        }
        // Counts event entries left after the window, minus the end entry. Example: 1002 entries,
        // firstIndex 450, limit 100 give 1002 - 450 - 100 - 1 = 451, that is entries 550 to 1000.
        int missingNodesCount = nodes.size() - firstIndex - limit;
        if(threadInfo.endTicks != 0) {
            missingNodesCount--;
        }
        if(up) {
            // The upward fill covers entries firstIndex - limit to firstIndex - 1, clamped at 0;
            // if entries 1 to start - 1 still remain, a new head limit row at position 1 stands
            // for them and events go in below it.
            int start = firstIndex - limit;
            if(start < 0) {
                start = 0;
            }
            int limitIndex = 1;
            if(start > 1) {
                addLimitItem(tree, 1, start - 1, start, false);
                limitIndex++;
            }
            // Walking backwards and inserting each event at the same position pushes later ones
            // down, so the rows end up in ascending order. Example: firstIndex 450, limit 100
            // gives a limit row for 349 entries at 1, then entries 449 down to 350 inserted at 2,
            // leaving 350 directly under the limit row. The type check skips the start Integer
            // when start is 0.
            for(int i = firstIndex - 1; i >= start; i--) {
                Object node = nodes.get(i);
                if(node instanceof MonitorEvent) {
                    addEventItem(tree, (MonitorEvent) node, showDetails, limitIndex);
                }
            }
        } else {
            // On the first pass the end row is not yet added, so the last row never reads as the
            // thread end and rows are appended. On later passes with an end tick, every row goes
            // in at index - addition, just above the end row.
            boolean hasEndNode = threadInfo.endTicks != 0;
            if(hasEndNode && firstInvocation) {
                TreeItem[] items = tree.getItems();
                if(!items[items.length - 1].getText(1).equals(NLSMessages.threadInfoDialogThreadEnd)) {
                    hasEndNode = false;
                }
            }
            boolean down = hasEndNode;
            int size = nodes.size();
            // The end entry never becomes an event row, so the loop stops before it; every entry
            // it reaches from 1 onward is cast to MonitorEvent.
            if(threadInfo.endTicks != 0) {
                --size;
            }
            // Index 0 holds the start Integer, which is not a MonitorEvent, so it is skipped.
            for(int i = (firstIndex == 0) ? 1 : firstIndex; i < size; i++) {
                int index = tree.getItemCount();
                int addition = firstInvocation ? 0 : 1;
                // After limit events, the remaining ones fold into a tail limit row whose mode is
                // the first folded entry and whose enabled flag is true; nothing is added when
                // none remain.
                if(i == firstIndex + limit && missingNodesCount > 0) {
                    // adds the limit item.
                    addLimitItem(tree, down ? index - addition : index, missingNodesCount, i, true);
                    break;
                }
                Object node = nodes.get(i);
                addEventItem(tree, (MonitorEvent) node, showDetails, down ? index - addition : index);
            }
        }
        // The end row is appended last on the first pass so it stays the final row; later passes
        // insert above it.
        if(firstInvocation) {
            int endTicks = threadInfo.endTicks;
            if(endTicks != 0) {
                addRootItem(tree, ProfilerUtils.numberFormat.format(endTicks), NLSMessages.threadInfoDialogThreadEnd);
            }
        }
    }
    
    /*
     * Adds limit tree item to the specified <code>tree</code>.
     */
    private static TreeItem addLimitItem(Tree tree, int index, int count, int modeValue, boolean enabled) {
        // Index -1 appends; any other index inserts there. The ExportOption in the row's data
        // marks a limit row for the rest of the dialog: its mode is the first folded entry for a
        // tail row or the first shown entry for a head row, and enabled is true only for the tail
        // row.
        TreeItem item;
        String limit = NLS.bind(NLSMessages.abstractViewLimit, new Integer(count));
        if (index == -1) {
            item = addRootItem(tree, "", limit); //$NON-NLS-1$
        } else {
            item = addItemAt(tree, "", limit, index); //$NON-NLS-1$
        }
        ExportOption export = new ExportOption(modeValue, enabled);
        item.setData(export);
        return item;
    }
    
    /*
     * Adds new <code>TreeItem</code> to the <code>tree</code> root at the index-th position.
     */
    private static TreeItem addItemAt(Tree tree, String key, String value, int index) {
        TreeItem item = new TreeItem(tree, SWT.NULL, index);
        return setItemTexts(item, key, value);
    }

    /**
     * Adds new <code>TreeItem</code> to the <code>tree</code> root.
     */
    private static TreeItem addRootItem(Tree tree, String key, String value) {
        TreeItem item = new TreeItem(tree, SWT.NULL);
        return setItemTexts(item, key, value);
    }

    /**
     * Adds occurred thread event to the specified <code>tree</code>.
     */
    private static TreeItem addEventItem(Tree tree, MonitorEvent node, boolean showDetails, int index) {
        // Data is set before the texts because getItemText reads the row's data to build both
        // columns.
        TreeItem item = new TreeItem(tree, SWT.NULL, index);
        item.setData(node);
        if(node.detail != null) {
            // Events with stack detail get an icon in the event column, chosen by isMonitorOp.
            boolean lockEntered = node.isMonitorOp();
            String imageName = lockEntered ? "icons/obj16/owned_monitor_obj.gif" //$NON-NLS-1$
                                           : "icons/obj16/contended_monitor_obj_c.gif"; //$NON-NLS-1$
            item.setImage(1, UIImage.getImage(imageName));
        }
        item = setItemTexts(item, getItemText(item, 0, showDetails), getItemText(item, 1, showDetails));
        addStackFrames(item, showDetails);
        return item;
    }
    
    /*
     * Adds child to the specified parent <code>item</code>.
     */
    private static TreeItem addChildItem(TreeItem item, String key, String value) {
        return setItemTexts(new TreeItem(item, SWT.NULL), key, value);
    }

    /*
     * Sets tree item's texts with specified values.
     */
    private static TreeItem setItemTexts(TreeItem item, String key, String value) {
        item.setText(0, key);
        item.setText(1, value);
        return item;
    }
    
    /**
     * Adds one child row per frame of the event's detail, each holding its FrameInfo so that
     * double-click can open its source and copySelection can format it; rows without a
     * MonitorEvent or without detail get no children.
     */
    private static void addStackFrames(TreeItem item, boolean showDetails) {
        Object data = item.getData();
        if(!(data instanceof MonitorEvent)) {
            return;
        }
        MonitorDetail stackNode = ((MonitorEvent) data).detail;
        if(stackNode == null) {
            return;
        }
        FrameInfo[] stackFrames = stackNode.frames;
        for(int i = 0; i < stackFrames.length; i++) {
            FrameInfo frame = stackFrames[i];
            String fullName = frame.format(showDetails, showDetails, true, false);
            TreeItem frameItem = addChildItem(item, "", fullName); //$NON-NLS-1$
            frameItem.setData(frame);
            frameItem.setImage(1, UIImage.getImage("icons/obj16/stckframe_obj.gif")); //$NON-NLS-1$
        }
    }
    
    /**
     * Event rows take the formatted timestamp and the description from the MonitorEvent; any other
     * row keeps the text already in that column.
     */
    private static String getItemText(TreeItem item, int column, boolean showDetails) {
        Object data = item.getData();
        if(data instanceof MonitorEvent) {
            MonitorEvent node = (MonitorEvent) data;
            return (column == 0) ? ProfilerUtils.numberFormat.format(node.timestamp) : node.describe(showDetails);
        }
        return item.getText(column);
    }
    
    /*
     * Returns the appropriate index for the specified <code>position</code> in the sorted <code>nodes</code>.
     */
    private static int findNearestIndex(List nodes, int position) {
        // Binary search over entries ordered by tick. When two neighbours remain, the closer one
        // wins, with ties going left. Example: ticks 0, 10, 20, 30 and position 24: middle 1 (10)
        // moves left to 1, middle 2 (20) moves left to 2, then 24 - 20 = 4 against 30 - 24 = 6
        // returns 2. A list of one entry returns 0.
        int left = 0;
        int right = nodes.size() - 1;
        int middle = 0;
        while(left < right) {
            if(right - left == 1) {
                // Return the nearest to position between left and right indexes.
                return (position - getEventIndex(nodes.get(left)) <= getEventIndex(nodes.get(right)) - position) ? left : right;
            }
            middle = (left + right) / 2;
            int middleIndex = getEventIndex(nodes.get(middle));
            int diff = position - middleIndex;
            if(diff > 0) {
                left = middle;
            } else if(diff < 0) {
                right = middle;
            } else {
                return middle;
            }
        }
        return middle;
    }
    
    /*
     * Returns event index from its node object.
     */
    private static int getEventIndex(Object node) {
        // Entries are either MonitorEvent or the boundary Integers added in addBoundaryEvents;
        // anything else throws ClassCastException.
        return (node instanceof MonitorEvent) ? ((MonitorEvent) node).timestamp : ((Integer) node).intValue();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseDoubleClick(MouseEvent e) {
        // Finds the row under the pointer; a double-click on empty space does nothing.
        TreeItem item = tree.getItem(new Point(e.x, e.y));
        if(item != null) {
            Object data = item.getData();
            if(data instanceof ExportOption) {
                // Limit rows unfold; getShowMoreN picks between one more batch (true) and
                // everything (false), as showItem's flag reads.
                showItem(item, ProfilerPreferencePage.getShowMoreN());
            } else if(data instanceof FrameInfo) {
                close();
                ShowSourceUtils.showSource(3, data, null);
            } else { 
                // Any other row, such as an event, toggles showing its stack-frame children.
                item.setExpanded(!item.getExpanded());
            }
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseDown(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseUp(MouseEvent e) {
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
     */
    public void menuAboutToShow(IMenuManager menuMgr) {
        // Runs on every show because the manager empties itself: the shared tree actions come
        // first, then the next/all actions when a single limit row is selected.
        contextActions.fill(menuMgr);
        addContextItems(menuMgr);
    }

    private void addContextItems(IMenuManager menuMgr) {
        TreeItem[] selection = tree.getSelection();
        if(selection.length == 1) {
            if(selection[0].getData() instanceof ExportOption) {
                menuMgr.add(new com.zalnoren.profiler.ui.actions.tree.ShowNextAction(this));
                menuMgr.add(new com.zalnoren.profiler.ui.actions.tree.ShowAllAction(this));
            }
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
        // Key releases become accelerators for the context actions, so their shortcuts work
        // without opening the menu.
        int accelerator = SWTKeySupport.convertEventToUnmodifiedAccelerator(e);
        contextActions.runAccelerator(accelerator);
    }
    
    /**
     * Expands the selected limit item, by the configured limit or completely.
     */
    public void refreshSelection(boolean showDetails) {
        // showItem casts the row's data to ExportOption, so the single selected row must be a
        // limit row.
        TreeItem[] selection = tree.getSelection();
        if(selection.length == 1) {
            showItem(selection[0], showDetails);
        }
    }

    /*
     * Shows the fold/unfold item depending on its state.
     */
    private void showItem(TreeItem item, boolean showDetails) {
        int position = -1;
        // startIndex and showFull come from the limit row: showFull is true for the tail row and
        // false for the head row.
        ExportOption export = (ExportOption) item.getData();
        int startIndex = ExportOption.getMode(export);
        boolean showFull = ExportOption.getEnabled(export);
        boolean setSelectionOnLimit = false;
        // itemIndex is the row selected at the end: row 1 for a head unfold, or for a tail unfold
        // the tail row's own position just above the end row, which after refilling holds the
        // first newly shown event.
        int itemIndex = 1;
        if(showFull) {
            itemIndex = tree.getItemCount() - 1;
            if(threadInfo.endTicks != 0) {
                itemIndex--;
            }
        }
        // Disposes the limit row being unfolded (the tail row when showFull, the head row
        // otherwise) before new rows go in.
        int lastIndex = getLastIndex(showFull);
        // Here showDetails means unfold by one batch of the configured limit; the field of the
        // same name, passed on to fillTree, still controls name formatting.
        if(showDetails) {
            int limit = ProfilerPreferencePage.getChildCountLimit();
            if(!showFull) {
                setSelectionOnLimit = true;
            }
            // Tail: adds from the first folded entry, above the end row, with a new tail limit row
            // if more remain. Head: fills upward from the first shown entry; with limit 100 and a
            // head mode of 450 this gives a limit row for 349 entries, then entries 350 to 449.
            fillTree(events, tree, threadInfo, this.showDetails, startIndex, limit, false, setSelectionOnLimit);
        } else {
            // Complete unfold: the tail limit exceeds the entries left, so no new tail row is
            // made; the head limit equals startIndex, so the upward fill reaches entry 0 and makes
            // no new head row.
            int limit = showFull ? events.size() - lastIndex 
                                 : startIndex;
            fillTree(events, tree, threadInfo, this.showDetails, startIndex, limit, false, !showFull);
            int index;
            if(showFull) {
                index = 1;
            } else {
                index = tree.getItemCount() - 1;
                
                if(threadInfo.endTicks != 0) {
                    index--;
                }
            }
            // Then the limit row on the opposite side, if any, is unfolded the same way so both
            // folds open: row 1 after a tail unfold, the row above the end row after a head
            // unfold.
            Object data = tree.getItem(index).getData();
            if(data instanceof ExportOption) {
                export = (ExportOption) data; 
                limit = showFull ? ExportOption.getMode(export) 
                                 : events.size() - index + 2;
                // This call disposes that opposite limit row before it is refilled.
                lastIndex = getLastIndex(!showFull);
                fillTree(events, tree, threadInfo, this.showDetails, ExportOption.getMode(export), limit, false, showFull);
            }
        }
        // Keeps itemIndex within the rows that remain after refilling.
        if(itemIndex > tree.getItemCount()) {
            itemIndex = tree.getItemCount() - 1;
        }
        tree.setSelection(tree.getItem(itemIndex));
        tree.update();
    }
    
    /**
     * Disposes the limit item at the side given by the <code>tail</code> flag and returns the index
     * of the last event item.
     */
    private int getLastIndex(boolean tail) {
        // Works on a snapshot of the rows, so positions are those before any disposal. Example:
        // start, head limit, 100 events, tail limit and end make 104 rows: 103, minus the end row
        // gives 102, minus the tail limit 101, minus the head limit 100. Only the limit row on the
        // requested side is disposed, but both are counted.
        TreeItem[] items = tree.getItems();
        int result = items.length - 1;
        if(threadInfo.endTicks != 0) {
            result--;
        }
        TreeItem item = items[result];
        if(item.getData() instanceof ExportOption) {
            if(tail) {
                disposeItem(tree, item, true);
            }
            result--;
        }
        if(items.length >= 2) {
            if(items[1].getData() instanceof ExportOption) {
                if(!tail) {
                    disposeItem(tree, items[1], true);
                }
                result--;
            }
        }
        return result;
    }

    /*
     * Disposes the <code>item</code>.
     */
    private static void disposeItem(Tree tree, TreeItem item, boolean update) {
        // Skips rows already disposed and clears the row's data before disposal; with update set,
        // the tree is repainted at once.
        if(!item.isDisposed()) {
            item.setData(null);
            item.dispose();
        }
        if(update) {
            tree.update();
            tree.redraw();
        }
    }

    /*
     * Copies the selected tree items to the clipboard: their label texts if <code>simpleCopy</code>
     * is set, otherwise the formatted stack frames of the selected events.
     */
    public static void copySelection(Tree tree, boolean simpleCopy) {
        // Boundary and limit rows add nothing. With simpleCopy an event adds its event-column text
        // and a frame row adds its formatted frame; without it, each selected event with detail
        // adds all its frames and frame rows add nothing. copyToClipboard is called even if
        // nothing was appended.
        TreeItem[] selection = tree.getSelection();
        StringBuffer buffer = new StringBuffer();
        TreeItem item = null;
        for(int i = 0; i < selection.length; i++) {
            item = selection[i];
            Object data = item.getData();
            if(data instanceof MonitorEvent) {
                if(simpleCopy) {
                    appendItemText(item, buffer);
                } else if(((MonitorEvent) data).detail != null) {
                    FrameInfo[] stackFrames = ((MonitorEvent) data).detail.frames;
                    for(int j = 0; j < stackFrames.length; j++) {
                        appendFrameText(stackFrames[j], buffer);
                    }
                }
            } else if(data instanceof FrameInfo && simpleCopy) {
                appendFrameText((FrameInfo) data, buffer);
            }
        }
        TreeTableClipboard.copyToClipboard(buffer);
    }

    /*
     * Appends the second column text of <code>item</code> to the <code>output</code> string buffer.
     */
    private static void appendItemText(TreeItem item, StringBuffer output) {
        output.append(item.getText(1));
        output.append(ProfilerUtils.lineSeparator);
    }
    
    /*
     * Appends the formatted <code>frame</code> to the <code>output</code> string buffer.
     */
    private static void appendFrameText(FrameInfo frame, StringBuffer output) {
        // Reads the qualified-names preference per frame, since this static method has no dialog
        // field to use.
        boolean showDetails = ProfilerPreferencePage.getShowQualifiedNames();
        output.append(frame.format(showDetails, showDetails, true, false));
        output.append(ProfilerUtils.lineSeparator);
    }
}
