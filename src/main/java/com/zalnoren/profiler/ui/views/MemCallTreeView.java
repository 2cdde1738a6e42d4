/*
 * Builds a lazily expanded tree table of heap objects from a memory session, grouped first by
 * thread and then down each allocation stack trace toward the allocating frame. The root request
 * returns a totals row followed by one row per thread. That row is either the thread's own record
 * or a ChildTotals row summing its filtered child nodes. Expanding a row walks the live and temp
 * object enumerations chosen by displayFlags, keeps the objects whose trace runs through the row's
 * frame chain, and merges them into FrameNode or StackFrameNode children keyed by frame or method
 * identity. memorySession is refreshed in canHandle, while hasSelection and expandAll are
 * refreshed on each root request and read later by the child builders, so the root is built before
 * any expansion.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.ThreadRecord;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.AddToMethodFiltersAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemHotSpotsAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowObjectsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.table.FrameSelection;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;

/**
 * Serves as its own content handler for the TreeTable it creates, so every label, value, image and
 * child list the table shows comes from the methods here; it also supplies the Show In context and
 * target list for the selected row.
 */
public final class MemCallTreeView extends AbstractFilterView implements TreeContentHandler, IShowInSource, IShowInTargetList {

    /**
     * Also passed as the TreeTable id when the table is created.
     */
    public static final String viewId = MemCallTreeView.class.getName();

    /**
     * Twelve columns: index 0 is the tree label, 1 to 3 the class, package and loader, and 4 to 11
     * the numeric columns that every text and value switch below handles; the indexes here must
     * stay in step with those switches.
     */
    private static final ColumnDef[] columns = {
        new ColumnDef(NLSMessages.classViewColName, 600, 0, true),
        new ColumnDef(NLSMessages.classViewColClass, 150, 0, false),
        new ColumnDef(NLSMessages.classViewColPackage, 150, 0, false),
        new ColumnDef(NLSMessages.classViewColLoader, 150, 0, false),
        new ColumnDef(NLSMessages.classViewColSize, 70, 1, true),
        new ColumnDef(NLSMessages.classViewColInsts, 70, 1, true),
        new ColumnDef(NLSMessages.classViewColFreedSize, 80, 1, false),
        new ColumnDef(NLSMessages.classViewColFreedInsts, 90, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffSize, 80, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffInsts, 80, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffFreedSize, 100, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffFreedInsts, 110, 1, false)
    };

    private static final ColumnInfo[] columnSorts = {
        new ColumnInfo(4),
        new ColumnInfo(4)
    };

    /**
     * Static, so every open instance of the view shares one configuration built from the two
     * arrays above.
     */
    private static final TreeTableConfig tableConfig = new TreeTableConfig(columns, columnSorts, true, false);

    /**
     * Created in createPartControl; getControl returns null while it is still unset.
     */
    private TreeTable treeViewer;

    /**
     * Cleared when column 2 is hidden; ANDed with showQualifiedNames before frame and method
     * labels are formatted in getColumnText.
     */
    private boolean showInstances = true;
    /**
     * Cleared when column 1 is hidden and passed through as the last formatting flag of frame and
     * method labels and tooltips.
     */
    private boolean showSize = true;
    /**
     * Recomputed on each root request and again in buildChildren from the active filters; while
     * true, buildChildren never takes its shortcut for threads without live objects.
     */
    private boolean hasSelection = false;
    /**
     * Taken from the table's matching filter on each root request; when true, test probes keep
     * scanning instead of stopping at the first child found.
     */
    private boolean expandAll = false;

    /** The memory session of the current display; the same object as dataSource. */
    private MemorySession memorySession;

    /** The filter enablement states, indexed as described at selectHeaderImage. */
    private final boolean[] displayFlags = filterEnabled;

    /**
     * The target is set last, after treeViewer is assigned, because the content callbacks here
     * dereference treeViewer. Column preferences apply to the name columns 1 to 3, and the column
     * group starts at 4, the first numeric column.
     */
    public void createPartControl(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.mem_call_tree_view"); //$NON-NLS-1$
        super.createPartControl(parent);
        updateMenus();

        treeViewer = new TreeTable(viewId, parent, tableConfig, this);
        ViewUpdateScheduler.addListener(this); addPreferenceListener();
        applyColumnPreferences(treeViewer, 1, 2, 3);
        setColumnGroup(treeViewer, 4, false);
        setTarget(ProfilerTarget.getInstance());
    }

    /**
     * Unregisters the update and preference listeners that createPartControl registered, after the
     * table itself is disposed.
     */
    public void dispose() {
        treeViewer.dispose();
        ViewUpdateScheduler.removeListener(this); removePreferenceListener();
        super.dispose();
    }

    /**
     * Events that arrive while the table is resetting are dropped, so neither column nor memory
     * filter handling runs in the middle of a reset.
     */
    public void preferenceChanged(PropertyChangeEvent event) {
        if (!treeViewer.isResetting()) {
            handlePreferenceChange(event, treeViewer, 1, 2, 3, 4);
            handleMemoryFilterChange(event);
        }
    }

    /**
     * Refreshes memorySession from the method filter's buffer before the superclass decides; with
     * no method filter it becomes null. session and dataSource are set to the same object.
     */
    public boolean canHandle(int display) {
        memorySession = methodFilter == null ? null : methodFilter.getBuffer();
        session = dataSource = memorySession;
        return super.canHandle(display);
    }

    public TreeTable getTreeTable() {
        return treeViewer;
    }

    public Object getSelectedItem() {
        return getSelectedData(treeViewer);
    }

    /**
     * Turns a thread, heap object, method selection or frame selection into a root-first path of
     * per-level match values and lets locateItems walk the tree with them. A thread is a one-level
     * path. Items that cannot be traced, including objects with no stack trace and unknown types,
     * return 1 without a search.
     */
    public int indexOf(Object item) {
        if (item instanceof ThreadInfo) {
            return locateItems(treeViewer, new Object[] { item });
        } else if (item instanceof HeapObject) {
            HeapObject data = (HeapObject) item;
            if (data.trace == null) {
                return 1;
            }
            // The thread matches the thread row, then the same trace is repeated once per frame
            // because each frame or method node picks its own frame from the trace by its index in
            // isSameItem; three frames give [thread, trace, trace, trace].
            StackTrace call = data.trace;
            Object[] elements = new Object[call.frames.length + 1];
            elements[0] = call.thread;
            for (int i = 1; i < elements.length; i++) {
                elements[i] = call;
            }
            return locateItems(treeViewer, elements);
        } else if (item instanceof MethodSelection) {
            MethodSelection selection = (MethodSelection) item;
            Object[] elements = new Object[selection.methods.length + 1];
            elements[0] = selection.trace;
            // Bottom-up selections are copied in order. Otherwise the array is leaf first, as
            // getMethodPath builds it, and is reversed: methods [c, b, a] fill elements 1 to 3 as
            // a, b, c.
            if (selection.bottomUp) {
                for (int i = 0; i < selection.methods.length; i++)
                    elements[i + 1] = selection.methods[i];
            } else {
                for (int i = selection.methods.length - 1; i >= 0; i--)
                    elements[selection.methods.length - i] = selection.methods[i];
            }
            return locateItems(treeViewer, elements);
        } else if (item instanceof FrameSelection) {
            FrameSelection selection = (FrameSelection) item;
            Object[] elements = new Object[selection.frames.length + 1];
            elements[0] = selection.trace;
            // Same ordering rule as the method case: leaf-first frame paths are reversed so that
            // the outermost frame is matched first.
            if (selection.bottomUp) {
                for (int i = 0; i < selection.frames.length; i++)
                    elements[i + 1] = selection.frames[i];
            } else {
                for (int i = selection.frames.length - 1; i >= 0; i--)
                    elements[selection.frames.length - i] = selection.frames[i];
            }
            return locateItems(treeViewer, elements);
        } else {
            return 1;
        }
    }

    /**
     * Decides whether a tree row's data stands for one level of a path built by indexOf. Thread
     * rows of either kind match a ThreadInfo or a StackTrace of the same thread. Frame and method
     * nodes match a StackTrace whose frame at their depth is theirs, or an equal FrameInfo or
     * MethodRef. Anything else falls back to identity.
     */
    boolean isSameItem(Object el1, Object el2) {
        if (el1 instanceof ThreadRecord) {
            ThreadRecord threadStats = (ThreadRecord) el1;
            if (el2 instanceof ThreadInfo) {
                if (threadStats.thread == el2) {
                    return true;
                } else {
                    return false;
                }
            } else if (el2 instanceof StackTrace) {
                StackTrace call = (StackTrace) el2;
                if (threadStats.thread == call.thread) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (el1 instanceof ChildTotals) {
            // A ChildTotals row is matched through the ThreadRecord it wraps, so it behaves like
            // the plain thread row.
            ChildTotals countNode = (ChildTotals) el1;
            if (el2 instanceof ThreadInfo) {
                if (countNode.target.thread == el2) {
                    return true;
                } else {
                    return false;
                }
            } else if (el2 instanceof StackTrace) {
                StackTrace call = (StackTrace) el2;
                if (countNode.target.thread == call.thread) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (el1 instanceof FrameNode) {
            FrameNode frameNode = (FrameNode) el1;
            if (el2 instanceof StackTrace) {
                StackTrace call = (StackTrace) el2;
                // Node index 0 holds the last, outermost frame of the trace, so a node's frame
                // sits at frames.length - 1 - index; with four frames, a node at index 1 compares
                // frames[2].
                if (call.thread == frameNode.owner && call.frames != null && call.frames.length != 0) {
                    if (call.frames[(call.frames.length - 1) - frameNode.index] == FrameNode.getFrame(frameNode)) {
                        return true;
                    }
                }
            } else if (el2 instanceof FrameInfo) {
                if (FrameNode.getFrame(frameNode) != null) {
                    return FrameNode.getFrame(frameNode).equals(el2);
                }
            }
        } else if (el1 instanceof StackFrameNode) {
            StackFrameNode methodNode = (StackFrameNode) el1;
            if (el2 instanceof StackTrace) {
                StackTrace call = (StackTrace) el2;
                if (call.thread == methodNode.owner && call.frames != null && call.frames.length != 0) {
                    // Same depth rule as for frame nodes, but the frame's method is compared, so
                    // every frame of one method at that depth matches.
                    if (call.frames[(call.frames.length - 1) - methodNode.index].method == StackFrameNode.getFrameInfo(methodNode)) {
                        return true;
                    }
                }
            } else if (el2 instanceof MethodRef) {
                if (StackFrameNode.getFrameInfo(methodNode) != null) {
                    return StackFrameNode.getFrameInfo(methodNode).equals(el2);
                }
            }
        }

        // Also reached when a typed comparison above falls through without returning, such as a
        // frame node whose trace belongs to another thread.
        if (el1 == el2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Column 2 controls showInstances and column 1 controls showSize; other columns leave both
     * flags unchanged.
     */
    void onColumnVisibilityChanged(int col, boolean hidden) {
        if (col == 2) {
            showInstances = !hidden;
        } else if (col == 1) {
            showSize = !hidden;
        }
    }

    /**
     * Null before createPartControl has built the table.
     */
    Control getControl() {
        if (treeViewer == null) {
            return null;
        }
        return treeViewer.getTree();
    }

    public String getViewName() {
        return "Memory"; //$NON-NLS-1$
    }

    /**
     * A thread record with live bytes or instances is reported expandable without building
     * children. Otherwise children are built in test mode, which stops at the first match unless
     * expandAll is set, and only their presence matters.
     */
    public boolean hasElements(Object[] elements) {
        //handle ThreadStats rows
        if (elements != null && elements[0] instanceof ThreadRecord) {
            ThreadRecord threadStats = (ThreadRecord) elements[0];
            if (threadStats.liveBytes > 0 || threadStats.liveInsts > 0) return true;
        }
        Object[] kids = collectChildren(elements, true);
        if (kids == null || kids.length == 0) {
            return false;
        } else {
            return true;
        }
    }

    public Object[] getElements(Object[] elements) {
        return collectChildren(elements, false);
    }

    /**
     * Answers both the root request, signalled by a null elements array, and child requests, where
     * the first element is the row being expanded; the test flag is passed to the child builders
     * unchanged.
     */
    private Object[] collectChildren(Object[] elements, boolean test) {
        // Any content request clears dirty.
        dirty = false;
        if (elements == null) {
            // Filter state is refreshed only here, on the root request, so child requests read the
            // values of the most recent root build.
            hasSelection = treeViewer.hasActiveFilter();
            expandAll = treeViewer.hasMatchingFilter();
            // When getLabeledItems returns a non-null array, such as a row carrying the
            // not-stopped message, that array replaces the whole tree.
            Object[] objects = getLabeledItems(memorySession, notStartedItems, NLSMessages.memViewNotStopped);
            if (objects != null) {
                return objects;
            }

            Object[] rootElements;
            // The lock is held across the whole root build, so the thread enumeration and the
            // nested heap walks run under one hold of it.
            synchronized (methodFilter.getLock()) {
                rootElements = buildRoot();
            }
            return rootElements;
        }
        if (elements[0] instanceof ThreadRecord) {
            return getClassChildren(((ThreadRecord) elements[0]), test, getFilter(), getTreeNodeAt(treeViewer, 0));
        } else if (elements[0] instanceof ChildTotals) {
            // A ChildTotals row expands to the same class children as the thread record it wraps.
            return getClassChildren(((ChildTotals) elements[0]).target, test, getFilter(), getTreeNodeAt(treeViewer, 0));
        } else if (elements[0] instanceof StackFrameNode) {
            return getMethodChildren((StackFrameNode) elements[0], test, getFilter(), getTreeNodeAt(treeViewer, 0));
        } else if (elements[0] instanceof FrameNode) {
            return getFrameChildren((FrameNode) elements[0], test, getFilter(), getTreeNodeAt(treeViewer, 0));
        } else {
            return null;
        }
    }

    /**
     * Thread rows of both kinds share the thread icon. Frame and method rows also set images on
     * columns 1 to 3 as a side effect.
     */
    public Image getColumnImage(Object element, TreeItem treeItem) {
        if (element instanceof ThreadRecord) {
            return UIImage.getImage("icons/obj16/thread_obj.gif"); //$NON-NLS-1$
        } else if (element instanceof ChildTotals) {
            return UIImage.getImage("icons/obj16/thread_obj.gif"); //$NON-NLS-1$
        } else if (element instanceof FrameNode) {
            return setFrameImages(treeItem, (FrameNode) element);
        } else if (element instanceof StackFrameNode) {
            return setMethodImages(treeItem, (StackFrameNode) element);
        } else {
            return getImage(element);
        }
    }

    public String getColumnText(Object element, Object parent, int column) {
        if (element instanceof ThreadRecord) {
            return getClassColumnText((ThreadRecord) element, column);
        } else if (element instanceof ChildTotals) {
            return getSizeColumnText((ChildTotals) element, column);
        } else if (element instanceof FrameNode) {
            // The third argument receives showQualifiedNames only while column 2 is shown, and
            // showSize goes into the last flag.
            return getFrameColumnText((FrameNode) element, column, showQualifiedNames && showInstances, showQualifiedNames, showSize);
        } else if (element instanceof StackFrameNode) {
            return getMethodColumnText((StackFrameNode) element, column, showQualifiedNames && showInstances, showQualifiedNames, showSize);
        } else if (element instanceof ThreadStatsAccumulator) {
            return getRootColumnText((ThreadStatsAccumulator) element, column, memorySession, showSystemThreads);
        } else {
            // Placeholder rows show their text only in column 0.
            return column == 0 ? element.toString() : "";
        }
    }

    /**
     * True for every column of thread, totals and placeholder rows, but only for columns 4 and 5
     * on frame and method rows, the two numeric columns those nodes fill.
     */
    public boolean isColumnSelected(Object element, Object parent, int column) {
        if (!(element instanceof FrameNode) && !(element instanceof StackFrameNode) || column == 4 || column == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Elements without numbers, such as the totals row or placeholder rows, give 0 in every
     * column.
     */
    public long getColumnValue(Object element, Object parent, int column) {
        if (element instanceof ThreadRecord) {
            return getClassColumnValue((ThreadRecord) element, column);
        } else if (element instanceof ChildTotals) {
            return getSizeColumnValue((ChildTotals) element, column);
        } else if (element instanceof FrameNode) {
            return getFrameColumnValue((FrameNode) element, column);
        } else if (element instanceof StackFrameNode) {
            return getMethodColumnValue((StackFrameNode) element, column);
        } else {
            return 0;
        }
    }

    /**
     * Menus are built only when exactly one row is selected; their contents depend on the row
     * type.
     */
    public void fillContextMenu(IMenuManager manager) {
        TreeItem[] sel = treeViewer.getTree().getSelection();
        if (sel.length != 1) {
            return;
        }
        Object selItemData = sel[0].getData();
        if (selItemData instanceof ThreadRecord) {
            addThreadMenu(manager, ((ThreadRecord) selItemData).thread);
        } else if (selItemData instanceof ChildTotals) {
            addThreadMenu(manager, ((ChildTotals) selItemData).target.thread);
        } else if (selItemData instanceof FrameNode) {
            FrameNode node = (FrameNode) selItemData;
            boolean allocated = node.allocated;
            ThreadInfo thread = node.owner;
            // The path runs from the node up to its top-level ancestor, leaf first; it is passed
            // with bottomUp false, the flag indexOf reverses on.
            FrameInfo[] frames = getFramePath(node);
            FrameSelection selection = new FrameSelection(false, thread, frames);
            // A node for an unknown frame passes a null method, which limits addStackMenu to the
            // entries that need no method.
            addStackMenu(manager, thread, FrameNode.getFrame(node) == null ? null : FrameNode.getFrame(node).method, selection, allocated);
        } else if (selItemData instanceof StackFrameNode) {
            StackFrameNode node = (StackFrameNode) selItemData;
            boolean allocated = node.allocated;
            ThreadInfo thread = node.owner;
            MethodRef[] methods = getMethodPath(node);
            MethodSelection selection = new MethodSelection(false, thread, methods);
            addStackMenu(manager, thread, StackFrameNode.getFrameInfo(node), selection, allocated);
        }
    }

    /**
     * Nothing is added for a null thread. The objects action is always offered; the bundles entry
     * needs empty statistics and the threads entry needs a non-null statistics cursor.
     */
    private void addThreadMenu(IMenuManager manager, ThreadInfo thread) {
        if (thread != null) {
            MenuManager goToMenu = new MenuManager((NLSMessages.treeTableGoToAction));
            manager.add(goToMenu);
            goToMenu.add(new ShowObjectsAction(thread, null));
            if (currentSource != null && currentSource.getStatistics().isEmpty()) {
                goToMenu.add(new FindInBundlesMemCallTreeAction(treeViewer, thread));
            }
            if (currentSource != null && currentSource.getStatistics().getCursor() != null) {
                goToMenu.add(new FindInThreadsAction(treeViewer, thread));
            }
        }
    }

    /**
     * The method filter entry needs a method with both owner and name that isMethodAllowed
     * accepts. The hot spots entry is offered only for nodes at the allocating frame. The CPU call
     * tree entry is offered only when the method filter has a table that is not running.
     */
    private void addStackMenu(IMenuManager manager, ThreadInfo thread, MethodRef method, Object selection, boolean allocated) {
        if (method != null && (method.owner != null && method.name != null)) {
            if (isMethodAllowed(method, treeViewer, 0)) {
                manager.add(new AddToMethodFiltersAction(method, 0));
            }
        }
        MenuManager goToMenu = new MenuManager((NLSMessages.treeTableGoToAction));
        manager.add(goToMenu);
        goToMenu.add(new ShowObjectsAction(thread, selection));
        if (method != null) {
            if (allocated) {
                goToMenu.add(new FindInMemHotSpotsAction(treeViewer, selection));
            }
            // The CPU table is read and tested while holding the method filter lock.
            synchronized (methodFilter.getLock()) {
                RealTimeSession session = methodFilter.getTable();
                if (session != null && !session.isRunning()) {
                    Object selectionItem = selection;
                    // For a CPU time table with method precision turned off, a frame selection is
                    // rewritten as a method selection of the frames' methods, keeping its bottomUp
                    // flag and trace; other selections pass through unchanged.
                    if ((session instanceof SessionCpuTime) && !ProfilerPreferencePage.getShowMethodPrecision() && selectionItem instanceof FrameSelection) {

                        FrameSelection frameSelection = (FrameSelection) selectionItem;
                        MethodRef[] methods = new MethodRef[frameSelection.frames.length];
                        for (int i = 0; i < frameSelection.frames.length; i++) {
                            methods[i] = frameSelection.frames[i].method;
                        }
                        selectionItem = new MethodSelection(frameSelection.bottomUp, frameSelection.trace, methods);
                    }
                    goToMenu.add(new FindInCpuCallTreeAction(treeViewer, selectionItem));
                }
            }
        }
        // Unlike addThreadMenu, the bundles entry here also needs a known method.
        if (currentSource != null && method != null && currentSource.getStatistics().isEmpty()) {
            goToMenu.add(new FindInBundlesMemCallTreeAction(treeViewer, selection));
        }
    }

    /**
     * Opens the source of a frame or method node unless its class name is the unknown placeholder;
     * frame nodes also need a frame with a method. Other row types do nothing, and the column is
     * ignored.
     */
    public void refreshItem(Object element, int column) {
        if (element instanceof FrameNode) {
            FrameInfo frame = FrameNode.getFrame(((FrameNode) element));
            if (frame != null && frame.method != null && !TreeTableActions.isUnknownPlaceholder(frame.method.getClassFullName())) {
                ShowSourceUtils.showSource(3, element, null);
            }
        } else if (element instanceof StackFrameNode) {
            MethodRef frame2 = StackFrameNode.getFrameInfo(((StackFrameNode) element));
            if (frame2 != null && !TreeTableActions.isUnknownPlaceholder(frame2.getClassFullName())) {
                ShowSourceUtils.showSource(1, element, null);
            }
        }
    }

    /**
     * Tooltips exist only while qualified names are off. For columns 0 and 1 of frame and method
     * nodes, they show the qualified text that the cell itself abbreviates.
     */
    public String getToolTip(Object element, Object parent, int column) {
        if (showQualifiedNames) {
            return null;
        } else {
            if (element instanceof FrameNode) {
                FrameNode node = (FrameNode) element;
                if (column == 0 || column == 1) {
                    return getFrameColumnText(node, column, true, true, showSize);
                }
            } else if (element instanceof StackFrameNode) {
                StackFrameNode node = (StackFrameNode) element;
                if (column == 0 || column == 1) {
                    return getMethodColumnText(node, column, true, true, showSize);
                }
            }
            return null;
        }
    }

    /**
     * The value argument is passed to onColumnVisibilityChanged as the hidden flag. Columns 1 to 3
     * go to handleColumnCommand shifted down by one, so column 1 becomes 0. Other columns go to
     * handleColumnMode shifted by four, so column 4 becomes 0 and column 5 becomes 1.
     */
    public boolean setSorted(int column, boolean value) {
        onColumnVisibilityChanged(column, value);
        if (column == 2 || column == 1 || column == 3) {
            return handleColumnCommand(treeViewer, column - 1);
        } else {
            return handleColumnMode(treeViewer, column - 4);
        }
    }

    /**
     * No row is hidden at this level; filtering happens in trimToLength and in the heap walks.
     */
    public boolean isChildVisible(Object source, Object target, Object data, int location) {
        return true;
    }

    /**
     * Thread rows give a context of their thread, or none when the thread is null. Frame and
     * method rows give a leaf-first path selection of the same form the context menu builds. Other
     * rows give none.
     */
    public ShowInContext getShowInContext() {
        Object selectedItem = getSelectedItem();
        if (selectedItem instanceof ThreadRecord) {
            ThreadInfo thread = ((ThreadRecord) selectedItem).thread;
            if (thread == null) {
                return null;
            }
            return new ShowInContext(thread, null);
        } else if (selectedItem instanceof ChildTotals) {
            ThreadInfo thread = ((ChildTotals) selectedItem).target.thread;
            if (thread == null) {
                return null;
            }
            return new ShowInContext(thread, null);
        } else if (selectedItem instanceof FrameNode) {
            FrameNode frameNode = (FrameNode) selectedItem;
            FrameInfo[] frames = getFramePath(frameNode);
            FrameSelection selection = new FrameSelection(false, frameNode.owner, frames);
            return new ShowInContext(selection, null);
        } else if (selectedItem instanceof StackFrameNode) {
            StackFrameNode methodNode = (StackFrameNode) selectedItem;
            MethodRef[] methods = getMethodPath(methodNode);
            MethodSelection selection = new MethodSelection(false, methodNode.owner, methods);
            return new ShowInContext(selection, null);
        } else {
            return null;
        }
    }

    /**
     * Lists the views the selection can be shown in, using the same conditions as the Go To menus.
     * Hot spots apply only to allocating nodes with a known file or caption, bundles apply when
     * statistics are empty, and threads apply only to thread rows when a statistics cursor exists.
     */
    public String[] getShowInTargetIds() {
        Object selectedItem = getSelectedItem();
        ArrayList list = new ArrayList();
        if (selectedItem instanceof ThreadRecord || selectedItem instanceof ChildTotals) {
            if (currentSource != null && currentSource.getStatistics().isEmpty()) {
                list.add(BundlesMemCallTreeView.className);
            }
            if (currentSource != null && currentSource.getStatistics().getCursor() != null) {
                list.add(ThreadsView.className);
            }
        } else if (selectedItem instanceof FrameNode) {
            FrameNode frameNode = (FrameNode) selectedItem;
            if (!TreeTableActions.isUnknownPlaceholder(frameNode.getFile())) {
                if (frameNode.allocated) {
                    list.add(MemHotSpotsView.className);
                }
            }
            if (!TreeTableActions.isUnknownPlaceholder(frameNode.getFile())) {
                if (currentSource != null && currentSource.getStatistics().isEmpty()) {
                    list.add(BundlesMemCallTreeView.className);
                }
            }
        } else if (selectedItem instanceof StackFrameNode) {
            StackFrameNode methodNode = (StackFrameNode) selectedItem;
            if (!TreeTableActions.isUnknownPlaceholder(methodNode.getCaption())) {
                if (methodNode.allocated) {
                    list.add(MemHotSpotsView.className);
                }
            }
            if (!TreeTableActions.isUnknownPlaceholder(methodNode.getCaption())) {
                if (currentSource != null && currentSource.getStatistics().isEmpty()) {
                    list.add(BundlesMemCallTreeView.className);
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Follows parent links from the node to the top-level node, whose parent is null, so the array
     * is leaf first: a node at depth 2 gives its own frame, then its parent's, then the top-level
     * frame. Null frames from unknown-frame nodes are kept in place.
     */
    private static FrameInfo[] getFramePath(FrameNode node) {
        ArrayList path = new ArrayList();
        FrameNode n = node;
        while (n != null) {
            path.add(FrameNode.getFrame(n));
            n = (FrameNode) n.parent;
        }
        return (FrameInfo[]) path.toArray(new FrameInfo[path.size()]);
    }

    /**
     * Same walk as getFramePath over method nodes, producing methods leaf first.
     */
    private static MethodRef[] getMethodPath(StackFrameNode node) {
        ArrayList path = new ArrayList();
        StackFrameNode n = node;
        while (n != null) {
            path.add(StackFrameNode.getFrameInfo(n));
            n = (StackFrameNode) n.parent;
        }
        return (MethodRef[]) path.toArray(new MethodRef[path.size()]);
    }

    /**
     * Maps an object's kind to its display flag: live unmarked uses index 0, live marked 2, temp
     * unmarked 1 and temp marked 3. A live object with isMarked set is therefore shown only while
     * displayFlags[2] is true.
     */
    private boolean selectHeaderImage(boolean live, boolean marked) {
        return live ? displayFlags[marked ? 2 : 0] : displayFlags[marked ? 3 : 1];
    }

    /**
     * Returns null while there is no session or it is still running. Otherwise the result is the
     * totals row first, then the thread rows from buildChildren, and the thread count from there
     * becomes the totals row's total. Two counted threads of which only one row passes the filter
     * give a two-element result and a total of 2.
     */
    private Object[] buildRoot() {
        if (memorySession == null || memorySession.isRunning()) {
            return null;
        }
        ThreadStatsAccumulator root = new ThreadStatsAccumulator(0);
        int[] found = new int[1];
        List children = buildChildren(root, found);
        root.setTotal(found[0]);

        Object[] elements = children.toArray();
        Object[] result = new Object[elements.length + 1];
        result[0] = root;
        System.arraycopy(elements, 0, result, 1, elements.length);
        return result;
    }

    private Object[] getFilter() {
        return buildFilterItems(treeViewer, 0, 3, 0);
    }

    /**
     * Fills found[0] with the number of threads counted toward the total and returns the thread
     * rows. A thread takes one of three routes: a shortcut for threads with only freed or diff
     * statistics; a raw route that adds the ThreadRecord itself after one probe; or a full route
     * that builds every child node and adds a ChildTotals row summing them.
     */
    private List buildChildren(ThreadStatsAccumulator root, int[] found) {
        found[0] = 0;
        ArrayList roots = new ArrayList(memorySession.getThreadCount());
        Enumeration threads = memorySession.getThreads();

        ItemFilter group = getTreeNodeAt(treeViewer, 0);
        Object[] filter = getFilter();
        // A column filter on its own also counts as a selection, which keeps the shortcut below
        // from being taken.
        hasSelection = filter != null || treeViewer.hasActiveFilter();

        // True only when all four kinds, live and temp, marked and unmarked, are displayed; the
        // shortcut and the raw route both require it.
        boolean showAll = displayFlags[0]
        && displayFlags[2] && displayFlags[1] && displayFlags[3];

        //create the list of ThreadStats, matching the thread for every instance
        while (threads.hasMoreElements()) {
            ThreadRecord threadStats = (ThreadRecord) threads.nextElement();
            // With system threads hidden, records with no thread are skipped too, and neither kind
            // is counted in found.
            if (!showSystemThreads && (threadStats.thread == null || threadStats.thread.isSystem())) {
                continue;
            }
            found[0]++;

            //shortcut for threads without live objects
            if (!hasSelection && showAll && threadStats.liveBytes == 0 && threadStats.liveInsts == 0
            && (threadStats.freedBytes > 0 || threadStats.freedInsts > 0 || threadStats.diffLiveBytes > 0 || threadStats.diffLiveInsts > 0 || threadStats.diffFreedBytes > 0 || threadStats.diffFreedInsts > 0)) {
                if (filter != null) {
                    Object[] kids = getClassChildren(threadStats, true, filter, group);
                    if (kids == null) {
                        found[0]--;
                    } else if (kids.length != 0) {
                        addRow(threadStats, kids, root, roots, treeViewer);
                    }
                } else {
                    if (!hasSelection || treeViewer.matchesAll(threadStats, null)) {
                        ThreadStatsAccumulator.accumulate(root, threadStats);
                        roots.add(threadStats);
                    }
                }
                //avoid building the nodes
                continue;
            }

            // With no filter, no group and every kind shown, one probe that finds any child is
            // enough, so the walk runs in test mode and the record's own statistics fill the row.
            boolean rawTest = filter == null && group == null && showAll;
            Object[] kids = getClassChildren(threadStats, rawTest, filter, group);
            // A thread without matching objects is removed from the count only when no selection
            // is active and every kind is shown. Three counted threads, one of them empty, end at
            // 2 in that case; under a selection the empty thread still counts but gets no row.
            if (kids == null) {
                if (!hasSelection && showAll) {
                    found[0]--;
                }
            } else if (kids.length != 0) {
                if ((rawTest)) {
                    if (!hasSelection || treeViewer.matchesAll(threadStats, null)) {
                        ThreadStatsAccumulator.accumulate(root, threadStats);
                        roots.add(threadStats);
                    }
                } else {
                    addRow(threadStats, kids, root, roots, treeViewer);
                }
            }
        }
        return roots;
    }

    //add a SizeNode summing the sizes of the children if it passes the filter
    private static void addRow(ThreadRecord threadStats, Object[] kids, ThreadStatsAccumulator root,
            List roots, TreeTable treeTable) {
        ChildTotals row = new ChildTotals(threadStats);
        for (int i = 0; i < kids.length; i++) {
            if (!(kids[i] instanceof ViewNode)) {
                continue;
            }
            ViewNode node = (ViewNode) kids[i];
            row.totalFirst += node.countFirst;
            row.totalSecond += node.countSecond;
        }
        if (treeTable.matchesAll(row, null)) {
            ThreadStatsAccumulator.accumulateEntry(root, row);
            roots.add(row);
        }
    }

    //filter the children; a new array is created only if some were dropped
    private Object[] trimToLength(Object[] allChildren, Object parent) {
        if (allChildren == null || allChildren.length == 0) {
            return null;
        }
        int filteredLen = treeViewer.filterItems(allChildren, parent, 0);
        if (filteredLen == allChildren.length) {
            return allChildren;
        } else if (filteredLen == 0) {
            return null;
        } else {
            Object[] trimmed = new Object[filteredLen];
            System.arraycopy(allChildren, 0, trimmed, 0, trimmed.length);
            return trimmed;
        }
    }

    /**
     * Objects without a trace are tested with a null thread and null frames.
     */
    private static boolean matchesFilter(HeapObject inst, Object[] filter) {
        StackTrace trace = inst.trace;
        return isVisible(trace == null ? null : trace.thread, trace == null ? null : trace.frames, filter);
    }

    /**
     * Collects the top-level nodes of a thread row under the method filter lock. Live objects are
     * scanned when either live flag is set, and temp objects when either temp flag is set. Both go
     * into one identity map, so a frame or method reached from both lists gives one node.
     */
    private Object[] getClassChildren(ThreadRecord treeNode, boolean test, Object[] filter, ItemFilter group) {
        Object[] children;
        synchronized (methodFilter.getLock()) {
            IdentityHashMap heapTable = new IdentityHashMap();
            if (displayFlags[0] || displayFlags[2]) {
                collectClassMatches(treeNode, heapTable, memorySession.getLiveObjects(), true, test, filter, group);
            }
            if (displayFlags[1] || displayFlags[3]) {
                collectClassMatches(treeNode, heapTable, memorySession.getTempObjects(), false, test, filter, group);
            }
            // The map's values are the nodes; trimToLength then applies the table filters with no
            // parent.
            children = heapTable.values().toArray();
            children = trimToLength(children, null);
        }
        return children;
    }

    /**
     * Walks one heap enumeration and adds each object of this thread whose kind is displayed and
     * which passes the group and the filter.
     */
    private void collectClassMatches(ThreadRecord stats, IdentityHashMap heapTable, Enumeration heap, boolean live, boolean test, Object[] filter, ItemFilter group) {
        LimitedList filterNode = findFilterNode(filter);
        while (heap.hasMoreElements()) {
            HeapObject obj = (HeapObject) heap.nextElement();
            ThreadInfo thread = obj.trace == null ? null : obj.trace.thread;
            // Identity comparison: an object with no trace has a null thread and so belongs only
            // to a record whose thread is null.
            if (stats.thread != thread) {
                continue;
            }
            if (!selectHeaderImage(live, obj.isMarked)) {
                continue;
            }
            if ((group == null || group.matches(obj)) && matchesFilter(obj, filter)) {
                addClassEntry(stats, heapTable, obj, test, filterNode);
            }
            // In test mode the walk stops once any node exists, unless expandAll asks for the full
            // count; the check runs after every object, matched or not.
            if (test && !expandAll && heapTable.size() > 0) {
                break;
            }
        }
    }

    /**
     * Top-level nodes get a null parent and depth 0. The node type follows showMethodPrecision,
     * which must agree with the type collectChildren later expands.
     */
    private void addClassEntry(ThreadRecord stats, IdentityHashMap heapTable, HeapObject obj, boolean test, LimitedList filter) {
        if (showMethodPrecision) {
            accumulateMethod(heapTable, obj, (StackFrameNode) null, 0, filter);
        } else {
            accumulateFrame(heapTable, obj, (FrameNode) null, 0, filter);
        }
    }

    /**
     * Same scheme as getClassChildren for the children of a frame node, with the node given to the
     * filters as the parent.
     */
    private Object[] getFrameChildren(FrameNode treeNode, boolean test, Object[] filter, ItemFilter group) {
        Object[] children;
        synchronized (methodFilter.getLock()) {
            IdentityHashMap heapTable = new IdentityHashMap();
            if (displayFlags[0] || displayFlags[2]) {
                collectFrameMatches(treeNode, heapTable, memorySession.getLiveObjects(), true, test, filter, group);
            }
            if (displayFlags[1] || displayFlags[3]) {
                collectFrameMatches(treeNode, heapTable, memorySession.getTempObjects(), false, test, filter, group);
            }
            children = heapTable.values().toArray();
            children = trimToLength(children, treeNode);
        }
        return children;
    }

    private void collectFrameMatches(FrameNode treeNode, IdentityHashMap heapTable, Enumeration heap, boolean live, boolean test, Object[] filter, ItemFilter group) {
        LimitedList filterNode = findFilterNode(filter);
        while (heap.hasMoreElements()) {
            HeapObject obj = (HeapObject) heap.nextElement();
            if (obj.trace == null) {
                continue;
            }
            if (!selectHeaderImage(live, obj.isMarked)) { //only select frames matching live-temp and all-system options                
                continue;
            }
            // A result of 0 means the node already holds the allocating frame, so the object adds
            // no deeper child. A negative result means another thread, a shorter stack or a
            // different frame chain.
            if (matchFrameDepth(obj.trace, treeNode) <= 0) {
                continue;
            }
            if ((group == null || group.matches(obj)) && matchesFilter(obj, filter)) {
                // Children sit one level below the node.
                accumulateFrame(heapTable, obj, treeNode, treeNode.index + 1, filterNode);
            }
            if (test && !expandAll && heapTable.size() > 0) {
                break;
            }
        }
    }

    /**
     * Checks that a trace runs through this node. The allocating frame is frames[0], so the node
     * at index i sits at frames[length - 1 - i], and the loop compares it and each ancestor with
     * the frames above it. With five frames and a node at index 2, frames[2], [3] and [4] are
     * compared with the node, its parent and the top-level node, and 2 is returned, the number of
     * frames below the node.
     */
    private static int matchFrameDepth(StackTrace trace, FrameNode treeNode) {
        if (trace.thread != treeNode.owner) {
            return -1;
        }
        int allocationDepth = trace.frames.length - 1;
        int frameDepth = allocationDepth - treeNode.index;
        // A node deeper than the stack returns the negative gap without indexing into the frames.
        if (frameDepth < 0)
        {
            return frameDepth;
        }
        FrameNode iter = treeNode;
        while (iter != null) {
            //matching the node chain up to the root
            if (trace.frames[frameDepth] != FrameNode.getFrame(iter)) {
                return -1;
            }
            iter = (FrameNode) iter.parent;
            frameDepth++;
        }
        return allocationDepth - treeNode.index;
    }

    //root is the parent node, depth is the stack depth of the child node to add
    private static void accumulateFrame(IdentityHashMap heapTable, HeapObject obj, FrameNode root, int depth, LimitedList filter) {
        if (obj.trace == null) {
            return;
        }
        FrameInfo child;
        int stackLen = obj.trace.frames.length;
        int frameIndex;
        if (stackLen > 0) {
            frameIndex = stackLen - depth - 1;
            child = obj.trace.frames[frameIndex];
        } else {
            // An empty stack is dropped when a filter list exists; otherwise such objects gather
            // under one node keyed by null, which is shown as the unknown frame.
            if (filter != null) {
                return;
            }
            frameIndex = 0;
            child = null;
        }
        FrameNode node = (FrameNode) heapTable.get(child);
        if (node == null) {
            ThreadInfo thread = obj.trace.thread;
            node = new FrameNode(thread, root, child, depth);
            heapTable.put(child, node);
        }
        if (frameIndex == 0) {
            node.allocated = true;
        }
        node.countSecond++;
        node.countFirst += obj.size;
    }

    /**
     * Same scheme as getFrameChildren, but children are keyed by method, so the frames of one
     * method at this level merge into a single node.
     */
    private Object[] getMethodChildren(StackFrameNode treeNode, boolean test, Object[] filter, ItemFilter group) {
        Object[] children;
        synchronized (methodFilter.getLock()) {
            IdentityHashMap methodTable = new IdentityHashMap();
            if (displayFlags[0] || displayFlags[2]) {
                collectMethodMatches(treeNode, methodTable, memorySession.getLiveObjects(), true, test, filter, group);
            }
            if (displayFlags[1] || displayFlags[3]) {
                collectMethodMatches(treeNode, methodTable, memorySession.getTempObjects(), false, test, filter, group);
            }
            children = methodTable.values().toArray();
            children = trimToLength(children, treeNode);
        }
        return children;
    }

    private void collectMethodMatches(StackFrameNode treeNode, IdentityHashMap methodTable, Enumeration heap, boolean live, boolean test, Object[] filter, ItemFilter group) {
        LimitedList filterNode = findFilterNode(filter);
        while (heap.hasMoreElements()) {
            HeapObject obj = (HeapObject) heap.nextElement();
            if (obj.trace == null) {
                continue;
            }
            if (!selectHeaderImage(live, obj.isMarked)) { //only select frames matching live-temp and all-system options
                continue;
            }
            // Same meaning of 0 and negative results as in collectFrameMatches.
            if (matchMethodDepth(obj.trace, treeNode) <= 0) {
                continue;
            }
            if ((group == null || group.matches(obj)) && matchesFilter(obj, filter)) {
                accumulateMethod(methodTable, obj, treeNode, treeNode.index + 1, filterNode);
            }
            if (test && !expandAll && methodTable.size() > 0) {
                break;
            }
        }
    }

    /**
     * Same walk as matchFrameDepth, but each level compares the frame's method with the node's
     * method.
     */
    private static int matchMethodDepth(StackTrace trace, StackFrameNode treeNode) {
        if (trace.thread != treeNode.owner) {
            return -1;
        }
        int allocationDepth = trace.frames.length - 1;
        int frameDepth = allocationDepth - treeNode.index;
        if (frameDepth < 0)
        {
            return frameDepth;
        }
        StackFrameNode iter = treeNode;
        while (iter != null) {
            //matching the node chain up to the root
            if (trace.frames[frameDepth].method != StackFrameNode.getFrameInfo(iter)) {
                return -1;
            }
            iter = (StackFrameNode) iter.parent;
            frameDepth++;
        }
        return allocationDepth - treeNode.index;
    }

    //root is the parent node, depth is the stack depth of the child node to add
    private static void accumulateMethod(IdentityHashMap methodTable, HeapObject obj, StackFrameNode root, int depth, LimitedList filter) {
        if (obj.trace == null) {
            return;
        }
        MethodRef child;
        int stackLen = obj.trace.frames.length;
        int frameIndex;
        if (stackLen > 0) {
            frameIndex = stackLen - depth - 1;
            child = obj.trace.frames[frameIndex].method;
        } else {
            // As in accumulateFrame, empty stacks are dropped when a filter list exists and
            // otherwise gather under the null key.
            if (filter != null) {
                return;
            }
            frameIndex = 0;
            child = null;
        }
        StackFrameNode node = (StackFrameNode) methodTable.get(child);
        if (node == null) {
            ThreadInfo thread = obj.trace.thread;
            node = new StackFrameNode(thread, root, child, depth);
            methodTable.put(child, node);
        }
        if (frameIndex == 0) {
            node.allocated = true;
        }
        node.countSecond++;
        node.countFirst += obj.size;
    }

    /**
     * Sets the class, package and bundle icons on columns 1 to 3 and returns the label icon: the
     * allocation icon for nodes at the allocating frame, the arrow otherwise.
     */
    private static Image setFrameImages(TreeItem item, FrameNode node) {
        item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif")); //$NON-NLS-1$
        item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); //$NON-NLS-1$
        item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif")); //$NON-NLS-1$
        return UIImage.getImage(node.allocated ? "icons/obj16/alloc.gif" : "icons/obj16/arrow_se.gif"); //$NON-NLS-1$  //$NON-NLS-2$
    }

    /**
     * Same icons as setFrameImages, for method nodes.
     */
    private static Image setMethodImages(TreeItem item, StackFrameNode node) {
        item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif")); //$NON-NLS-1$
        item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); //$NON-NLS-1$
        item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif")); //$NON-NLS-1$
        return UIImage.getImage(node.allocated ? "icons/obj16/alloc.gif" : "icons/obj16/arrow_se.gif"); //$NON-NLS-1$  //$NON-NLS-2$
    }

    /**
     * Columns 4 to 11 pair a session-wide total, plus the matching system total when system
     * threads are displayed, with a value from the accumulator built over the shown rows; both go
     * to toTotalString. The name columns are blank, and any other index throws.
     */
    private static String getRootColumnText(ThreadStatsAccumulator root, int column, MemorySession memorySession, boolean displaySystem) {
        switch (column) {
            case 0:
                return root.toString();

            case 1:
            case 2:
            case 3:
                return "";

            case 4:
                return ThreadStatsAccumulator.toTotalString(memorySession.liveBytes + (displaySystem ? memorySession.sysLiveBytes : 0), ThreadStatsAccumulator.getSampleCount(root));

            case 5:
                return ThreadStatsAccumulator.toTotalString(memorySession.liveInsts + (displaySystem ? memorySession.sysLiveInsts : 0), ThreadStatsAccumulator.getMonitorCount(root));

            case 6:
                return ThreadStatsAccumulator.toTotalString(memorySession.freedBytes + (displaySystem ? memorySession.sysFreedBytes : 0L), ThreadStatsAccumulator.getCpuTime(root));

            case 7:
                return ThreadStatsAccumulator.toTotalString(memorySession.freedInsts + (displaySystem ? memorySession.sysFreedInsts : 0L), ThreadStatsAccumulator.getUserTime(root));

            case 8:
                return ThreadStatsAccumulator.toTotalString(memorySession.diffLiveBytes + (displaySystem ? memorySession.sysDiffLiveBytes : 0), ThreadStatsAccumulator.getAllocCount(root));

            case 9:
                return ThreadStatsAccumulator.toTotalString(memorySession.diffLiveInsts + (displaySystem ? memorySession.sysDiffLiveInsts : 0), ThreadStatsAccumulator.getAllocBytes(root));

            case 10:
                return ThreadStatsAccumulator.toTotalString(memorySession.diffFreedBytes + (displaySystem ? memorySession.sysDiffFreedBytes : 0L), ThreadStatsAccumulator.getTotalTime(root));

            case 11:
                return ThreadStatsAccumulator.toTotalString(memorySession.diffFreedInsts + (displaySystem ? memorySession.sysDiffFreedInsts : 0L), ThreadStatsAccumulator.getIdleTime(root));

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Formats the eight statistics of a thread record in the order live, freed, diff live and diff
     * freed, bytes before instances.
     */
    private static String getClassColumnText(ThreadRecord obj, int column) {
        switch (column) {
            case 0:
                return obj.toString();

            case 1:
            case 2:
            case 3:
                return "";

            case 4:
                return ProfilerUtils.numberFormat.format(obj.liveBytes);

            case 5:
                return ProfilerUtils.numberFormat.format(obj.liveInsts);

            case 6:
                return ProfilerUtils.numberFormat.format(obj.freedBytes);

            case 7:
                return ProfilerUtils.numberFormat.format(obj.freedInsts);

            case 8:
                return ProfilerUtils.numberFormat.format(obj.diffLiveBytes);

            case 9:
                return ProfilerUtils.numberFormat.format(obj.diffLiveInsts);

            case 10:
                return ProfilerUtils.numberFormat.format(obj.diffFreedBytes);

            case 11:
                return ProfilerUtils.numberFormat.format(obj.diffFreedInsts);

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Only columns 4 and 5 carry the summed bytes and object counts of the child nodes; the freed
     * and diff columns stay blank because addRow sums nothing for them. Column 0 shows the wrapped
     * thread record.
     */
    private static String getSizeColumnText(ChildTotals obj, int column) {
        switch (column) {
            case 0:
                return obj.target.toString();

            case 1:
            case 2:
            case 3:
                return "";

            case 4:
                return ProfilerUtils.numberFormat.format(obj.totalFirst);

            case 5:
                return ProfilerUtils.numberFormat.format(obj.totalSecond);

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return "";

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Column 0 uses the frame's own format, column 1 the qualified or simple class name chosen by
     * showQualifiedNames, column 2 the package and column 3 the loader. A node with no frame shows
     * the unknown frame text in all four. Columns 4 and 5 show summed bytes and object count.
     */
    private static String getFrameColumnText(FrameNode node, int column, boolean showQualifiedNames, boolean showSize, boolean cleanCache) {
        switch (column) {
            case 0:
                return FrameNode.getFrame(node) == null ? NLSMessages.unknownFrame : FrameNode.getFrame(node).format(showQualifiedNames, showSize, cleanCache, false);

            case 1:
                return FrameNode.getFrame(node) == null ? NLSMessages.unknownFrame : showQualifiedNames ? FrameNode.getFrame(node).method.getClassFullName() : FrameNode.getFrame(node).method.getClassSimpleName();

            case 2:
                return FrameNode.getFrame(node) == null ? NLSMessages.unknownFrame : MethodRef.packageOf(FrameNode.getFrame(node).method);

            case 3:
                return FrameNode.getFrame(node) == null ? NLSMessages.unknownFrame : MethodRef.loaderOf(FrameNode.getFrame(node).method);

            case 4:
                return ProfilerUtils.numberFormat.format(node.countFirst);

            case 5:
                return ProfilerUtils.numberFormat.format(node.countSecond);

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return "";

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Same layout as getFrameColumnText for method nodes, with the unknown method text for a null
     * method and true as the last format flag.
     */
    private static String getMethodColumnText(StackFrameNode obj, int column, boolean showQualifiedNames, boolean showSize, boolean cleanCache) {
        switch (column) {
            case 0:
                return StackFrameNode.getFrameInfo(obj) == null ? NLSMessages.unknownMethod : StackFrameNode.getFrameInfo(obj).format(showQualifiedNames, showSize, cleanCache, true);

            case 1:
                return StackFrameNode.getFrameInfo(obj) == null ? NLSMessages.unknownMethod : showQualifiedNames ? StackFrameNode.getFrameInfo(obj).getClassFullName() : StackFrameNode.getFrameInfo(obj).getClassSimpleName();

            case 2:
                return StackFrameNode.getFrameInfo(obj) == null ? NLSMessages.unknownMethod : MethodRef.packageOf(StackFrameNode.getFrameInfo(obj));

            case 3:
                return StackFrameNode.getFrameInfo(obj) == null ? NLSMessages.unknownMethod : MethodRef.loaderOf(StackFrameNode.getFrameInfo(obj));

            case 4:
                return ProfilerUtils.numberFormat.format(obj.countFirst);

            case 5:
                return ProfilerUtils.numberFormat.format(obj.countSecond);

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return "";

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Gives the raw number behind columns 4 to 11. The name columns 0 to 3 have no case and throw,
     * so callers pass numeric columns only.
     */
    private static long getClassColumnValue(ThreadRecord obj, int column) {
        switch (column) {
            case 4:
                return obj.liveBytes;

            case 5:
                return obj.liveInsts;

            case 6:
                return obj.freedBytes;

            case 7:
                return obj.freedInsts;

            case 8:
                return obj.diffLiveBytes;

            case 9:
                return obj.diffLiveInsts;

            case 10:
                return obj.diffFreedBytes;

            case 11:
                return obj.diffFreedInsts;

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Only the two summed totals are non-zero; columns 6 to 11 give 0 to match their blank text.
     */
    private static long getSizeColumnValue(ChildTotals obj, int column) {
        switch (column) {
            case 4:
                return obj.totalFirst;

            case 5:
                return obj.totalSecond;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return 0;

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Bytes and object count of a frame node for columns 4 and 5; the other numeric columns give
     * 0.
     */
    private static long getFrameColumnValue(FrameNode obj, int column) {
        switch (column) {
            case 4:
                return obj.countFirst;

            case 5:
                return obj.countSecond;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return 0;

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }

    /**
     * Same as getFrameColumnValue, for method nodes.
     */
    private static long getMethodColumnValue(StackFrameNode obj, int column) {
        switch (column) {
            case 4:
                return obj.countFirst;

            case 5:
                return obj.countSecond;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return 0;

            default:
                throw new IllegalArgumentException("Unknown memory call tree view column index: " + column);
        }
    }
}
