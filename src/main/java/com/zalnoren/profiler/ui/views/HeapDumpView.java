/*
 * Shows a loaded heap dump in an Eclipse view as a tree table whose top level lists one group per
 * class, preceded by a totals row, and whose group rows expand to instances and then to reference
 * rows. The TreeTable pulls everything from this handler: children through hasElements and
 * getElements, cell text, images, numeric values and tool tips through the getColumn methods, and
 * row order through compare. The mode field picks how an instance expands: 0 lists incoming
 * references, 1 outgoing references and 2 reduced paths built from an identity map. canHandle must
 * run whenever the profiling source changes, because it reloads heapDump, drops the cached path
 * map and re-enables the refresh action. retainedSizeOf walks outgoing references and can be
 * cancelled through a progress monitor.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.dump.heap.ClassObject;
import com.zalnoren.profiler.dump.heap.ClassRootGroup;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.heap.HeapNode;
import com.zalnoren.profiler.dump.heap.ObjectRecord;
import com.zalnoren.profiler.dump.heap.HeapRecord;
import com.zalnoren.profiler.dump.heap.ValueRecord;
import com.zalnoren.profiler.dump.heap.HeapRootConstantPool;
import com.zalnoren.profiler.dump.heap.HeapRootBaseThread;
import com.zalnoren.profiler.dump.heap.ObjectArray;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.control.HeapDumpAction;
import com.zalnoren.profiler.ui.actions.control.RefreshHeapAction;
import com.zalnoren.profiler.ui.actions.treetable.CalculateRetainedSizeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInClassesAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInHeapAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInObjectsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.dialogs.FindDialog;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.ImageLabel;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.progress.IProgressService;

/**
 * Each tree row is either a raw model object (ClassRootGroup, ObjectRecord, ValueRecord, heap
 * roots) or one of the small row types TotalsItem, StaticsItem, ObjectWrapper and
 * ClassObjectEntry, and every handler method below branches on those types.
 */
public final class HeapDumpView extends ProfilerViewBase
implements TreeContentHandler, Comparator, IShowInSource, IShowInTargetList {

    /**
     * Serves as the TreeTable id and as the prefix of the mode preference key.
     */
    public static final String className = HeapDumpView.class.getName();

    /**
     * Single fallback row handed to buildItemsFor, used when no dump can be listed.
     */
    private static final Object[] notStartedRows = new Object[] { new ImageLabel(NLSMessages.heapDumpViewNotStarted, UIImage.getImage("icons/etool16/dump_heap.gif")) };
    /**
     * Preference key built as className followed by ".mode"; both loadMenuState and savePreference
     * use it, so they read and write the same stored mode.
     */
    private static final String modePreferenceKey = new StringBuffer(String.valueOf(className)).append(".mode").toString(); //$NON-NLS-1$

    /**
     * Shared refresh action looked up by the name "Heap"; canHandle enables it only while
     * allocation tracking is on and the source is recording.
     */
    private final HeapDumpAction heapAction;

    private TreeTable treeViewer; // Table control
    /**
     * Registered with the view's action bars at creation and added to the context menu whenever an
     * instance row is selected.
     */
    private CalculateRetainedSizeAction contextActions;

    /**
     * 0 selects incoming references, 1 outgoing references and 2 reduced paths, matching the three
     * menu actions added in addModeMenuItems.
     */
    private int mode = 0;//type of table
    private HeapDump heapDump; // heap dump data
    /**
     * Holds the top-level instance that parentMap was built for, so getPathChildren rebuilds the
     * map only when the expanded instance changes; canHandle resets both fields to null.
     */
    private ObjectRecord focusObject; // object the parent map was built for
    private IdentityHashMap parentMap;

    /**
     * Cleared while column 1 is visible (see onColumnVisibilityChanged), so qualified names are
     * shown only while that column is hidden and showQualifiedNames is set.
     */
    private boolean detailsEnabled = true;
    /**
     * Captured from the table when the root level is requested and then reused for every deeper
     * level, so all levels of one refresh filter alike.
     */
    private boolean filterEnabled = false;

    public HeapDumpView() {
        heapAction = RefreshHeapAction.getOrCreate("Heap", this);
    }

    /**
     * The order matters: mode must be loaded before the menu actions are made, because each
     * action's checked state compares against it, and the tree table must exist before the
     * retained-size action and the column preferences that take it.
     */
    public void createPartControl(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.heap_dump_view");

        mode = loadMenuState();

        addModeMenuItems();

        addToolBarItems();

        // This view acts as the content handler, and as the comparator so that compare can pin the
        // statics row above sibling rows.
        treeViewer = new TreeTable(className, parent, tableConfig, this);
        treeViewer.setComparator(this);

        contextActions = new CalculateRetainedSizeAction(treeViewer);
        TreeTableActions.registerAction(getViewPart().getViewSite().getActionBars(), contextActions);

        addPreferenceListener();
        applyColumnPreferences(treeViewer, -1, 1, 2);

        // Binds the view to the shared profiler target.
        setTarget(ProfilerTarget.getInstance());

        // Keyboard handling for the tree goes through a separate adapter that keeps a reference to
        // this view.
        treeViewer.getTree().addKeyListener(new HeapDumpKeyAdapter(this));

        // Registers the view as a listener for part events on its page.
        getViewSite().getPage().addPartListener(this);
    }

    private void addModeMenuItems() {
        IActionBars actionBars = getViewSite().getActionBars();
        IMenuManager menuManager = actionBars.getMenuManager();

        addModeAction(menuManager, NLSMessages.heapDumpViewMenuModeIncoming, 0);
        addModeAction(menuManager, NLSMessages.heapDumpViewMenuModeOutgoing, 1);
        addModeAction(menuManager, NLSMessages.heapDumpViewMenuModeReduced, 2);

        menuManager.add(new Separator());
    }

    private void addToolBarItems() {
        IActionBars actionBars = getViewSite().getActionBars();
        IToolBarManager toolBarManager = actionBars.getToolBarManager(); 
        toolBarManager.add(heapAction);
        actionBars.updateActionBars();
    }

    private Action addModeAction(IMenuManager menuManager, String title,
            int modeToUse) {
        // Each action carries the mode index it selects; only the action whose index equals the
        // loaded mode starts checked, so exactly one of the three is checked on open.
        Action result = new HeapFilterAction(this, title, 8, modeToUse);
        result.setChecked(mode == modeToUse);
        menuManager.add(result);
        return result;
    }

    /**
     * Disposes the table before detaching the preference listener, then lets the base class
     * finish.
     */
    public void dispose() {
        treeViewer.dispose();
        removePreferenceListener();
        super.dispose();
    }

    // mode operations
    // ///////////////////////////////////////

    public static int loadMenuState() {
        return ProfilerUIPlugin.getInstance().getPreferenceStore().getInt(modePreferenceKey);
    }

    private static void savePreference(int newMode) {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setValue(modePreferenceKey, newMode);
    }

    public void preferenceChanged(PropertyChangeEvent e) {
        // Passes the same column indexes 1 and 2 that createPartControl used for
        // applyColumnPreferences.
        handlePreferenceChange(e, treeViewer, -1, 1, 2, -1);
    }

    /**
     * Closes a find dialog bound to this table, because the rows it searched are about to be
     * replaced. It then reloads the dump from methodFilter and clears the reduced-path cache,
     * since cached records may belong to the previous dump. Returns false only when kind is 0 and
     * a dump is present; every other case returns true.
     */
    public boolean canHandle(int kind) {
        FindDialog dialog = FindDialog.getInstance();
        if (dialog != null && dialog.getView() == this.treeViewer) {
            dialog.close();
        }
        // A null methodFilter leaves heapDump null, which later makes collectChildren show the
        // placeholder rows.
        heapDump = methodFilter == null ? null : methodFilter.getSettings();
        focusObject = null;
        parentMap = null;

        // The refresh action needs a filter, an agent header with allocTracked set and a source
        // that is recording; a missing header disables it.
        boolean enableLink = methodFilter != null;
        if (enableLink) {
            AgentHeader provider = methodFilter.getRoot();
            if (provider != null) {
                enableLink = provider.allocTracked && currentSource.isRecording();
            } else {
                enableLink = false;
            }
        }
        heapAction.setEnabled(enableLink);

        if (kind == 0 && heapDump != null) {
            return false;
        }
        return true;
    }

    public TreeTable getTreeViewer() {
        return treeViewer;
    }

    public TreeTable getTreeTable() {
        return treeViewer;
    }

    /**
     * Returns the data of the current selection; getShowInContext and getShowInTargetIds both rely
     * on it.
     */
    public Object saveMenuState() {
        return getSelectedData(treeViewer);
    }

    /**
     * ObjectRecord and HeapObject lookups pass a two-element path, ClassRef lookups a one-element
     * path. isSameItem lets a ClassRootGroup match an ObjectRecord or ClassRef of the same class,
     * so the first element of such a path can match a group row. Any other type gives 1.
     */
    public int indexOf(Object data) {
        if (data instanceof ObjectRecord) {
            return locateItems(treeViewer, new Object[] { data, data });
        }
        if (data instanceof HeapObject) {
            return countObjectFor((HeapObject) data);
        }
        if (data instanceof ClassRef) {
            return locateItems(treeViewer, new Object[] { data });
        }
        return 1;
    }

    /**
     * Linear scan over every instance in the dump, returning the first record whose classRef is
     * the given object by identity, so cost grows with dump size. Returns null when no record
     * matches or when no dump is loaded.
     */
    public ObjectRecord findObjectNode(HeapObject instance) {
        if (heapDump != null) {
            Enumeration objects = heapDump.getInstances();
            while (objects.hasMoreElements()) {
                ObjectRecord object = (ObjectRecord) objects.nextElement();
                if (object.classRef == instance) {
                    return object;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Falls back to 1, as indexOf does for unknown data, when the object is not in the current
     * dump.
     */
    private int countObjectFor(HeapObject instance) {
        ObjectRecord object = findObjectNode(instance);
        if (object != null) {
            return locateItems(treeViewer, new Object[] { object, object });
        }
        return 1;
    }

    /**
     * A class group matches an instance or ClassRef of the same ClassInfo only when the group's
     * verbose flag agrees: with an ObjectRecord, verbose must equal getType() != 0, and with a
     * ClassRef it must equal isArray. For example, a group with verbose false matches a ClassRef
     * of the same class whose isArray is false, but not one whose isArray is true. Every other
     * pair matches only when both are the same object.
     */
    boolean isSameItem(Object left, Object right) {
        if (left instanceof ClassRootGroup) {
            ClassRootGroup object = (ClassRootGroup) left;
            if (right instanceof ObjectRecord) {
                ObjectRecord node = (ObjectRecord) right;
                if ((object.classInfo == node.classInfo)
                        && (object.verbose == (node.getType() != 0))) {
                    return true;
                }
                return false;
            }
            if (right instanceof ClassRef) {
                ClassRef info = (ClassRef) right;
                if ((object.classInfo == info.classInfo)
                        && (object.verbose == info.isArray)) {
                    return true;
                }
                return false;
            }
        }
        return left == right;
    }

    /**
     * Schedules the job first and then shows it in a progress dialog parented to the table's
     * shell, so the work runs off the UI thread while the user sees its progress.
     */
    public static void runInBackground(TreeTable table, TreeItem[] items) {
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        RetainedSizeJob job = new RetainedSizeJob(table, items);
        job.schedule();
        service.showInDialog(table.getTree().getShell(), job);
    }

    /**
     * Only column 1 matters here: showing it turns off qualified names in cell text, hiding it
     * turns them back on.
     */
    void onColumnVisibilityChanged(int column, boolean visible) {
        if (column == 1) {
            detailsEnabled = !visible;
        }
    }

    Control getControl() {
        return treeViewer == null ? null : treeViewer.getTree();
    }

    /**
     * Count-only mode stops collecting after the first accepted child, so expandability is decided
     * without building the full list. At the root level the totals row is always present, so a
     * loaded dump always reports elements.
     */
    public boolean hasElements(Object[] parent) {
        Object[] items = collectChildren(parent, true);
        return items != null && items.length != 0;
    }

    public Object[] getElements(Object[] parent) {
        return collectChildren(parent, false);
    }

    /**
     * parent is a path array with parent[0] the row being expanded, or null for the root level.
     * Child rows are chosen by that row's type and, for instances and wrapped references, by mode.
     * Returning null means the row has no child list at all.
     */
    private Object[] collectChildren(Object[] parent, boolean isCountOnly) {
        // Clears the base class's dirty flag each time content is pulled.
        dirty = false;
        if (parent == null) {
            filterEnabled = treeViewer.hasActiveFilter();
            // A non-null result replaces the class list, for example with notStartedRows when no
            // dump is loaded.
            Object[] notAvailable = buildItemsFor(4,
                    NLSMessages.heapDumpViewNotSupported, heapDump, notStartedRows);
            if (notAvailable != null) {
                return notAvailable;
            }
            // Holds the filter's lock while enumerating the dump's class groups.
            synchronized (methodFilter.getLock()) {
                return getClassChildren(heapDump, isCountOnly);
            }

        } else if (parent[0] instanceof ClassRootGroup) {
            // A class group expands to its instances, and in outgoing mode also to a statics row.
            return getObjectChildren((ClassRootGroup) parent[0], isCountOnly);
        } else if (parent[0] instanceof ObjectRecord) {
            ObjectRecord item = (ObjectRecord) parent[0];
            if (mode == 0) {
                return getIncomingChildren(item, isCountOnly);
            }
            if (mode == 2) {
                return getPathChildren(item, parent, isCountOnly);
            }
            return getOutgoingChildren(item, isCountOnly);
        } else if (parent[0] instanceof ObjectWrapper) {
            // Reference rows expand like instances, using the wrapped record, so the tree can be
            // followed any number of levels deep.
            ObjectRecord object = ObjectWrapper.getObject((ObjectWrapper) parent[0]);
            if (mode == 0) {
                return getIncomingChildren(object, isCountOnly);
            }
            if (mode == 2) {
                return getPathChildren(object, parent, isCountOnly);
            }
            return getOutgoingChildren(object, isCountOnly);
        } else if (parent[0] instanceof StaticsItem) {
            // Lists the class object's non-null static reference slots and keeps each slot index
            // i, which getNodeText later passes to getLabelAt to name the field. Null slots are
            // skipped entirely.
            StaticsItem item = (StaticsItem) parent[0];
            ArrayList children = new ArrayList();
            HeapNode[] refs = StaticsItem.getClassNode(item).outRefs;
            for (int i = 0; i < refs.length; i++) {
                HeapNode node = refs[i];
                if (node != null) {
                    if (!filterEnabled || treeViewer.matchesAll(node, StaticsItem.getClassNode(item))) {
                        if (node instanceof ObjectRecord) {
                            children.add(new ObjectWrapper(this,
                                    (ObjectRecord) node, i));
                        } else if (node instanceof ClassObject) {
                            children.add(new ClassObjectEntry((ClassObject) node, i));
                        }
                    }
                    // The break sits after the filter test, so in count-only mode any slot that
                    // passes the filter ends the loop.
                    if (isCountOnly && !children.isEmpty()) {
                        break;
                    }
                }
            }
            return children.toArray();
        }
        return null;
    }

    // Direct output
    // //////////////////////////////////////////////////////////

    private static Image classImage(TreeItem item, ClassInfo info) {
        item.setImage(1, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); 
        item.setImage(2, UIImage.getImage("icons/obj16/bundle_obj.gif"));
        return UIImage.getImage("icons/obj16/class_obj.gif");
    }

    /**
     * Returns the loop icon when the record already appears on the row's ancestor path, marking a
     * reference cycle in the expanded tree.
     */
    private static Image objectImage(TreeItem item, ObjectRecord node) {
        item.setImage(1, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); 
        item.setImage(2, UIImage.getImage("icons/obj16/bundle_obj.gif")); 
        if (TreeTableClipboard.containsInPath(
                TreeTableClipboard.getItemPath(item), node)) {
            return UIImage.getImage("icons/obj16/heap_loop.gif"); 
        }
        return UIImage.getImage("icons/obj16/instance.gif"); 
    }

    /**
     * Wrapped rows reuse the instance or class images of the records they wrap; any other type
     * falls back to the base class's getImage.
     */
    public Image getColumnImage(Object data, TreeItem item) {
        if (data instanceof ClassRootGroup) {
            return classImage(item, ((ClassRootGroup) data).classInfo);
        }
        if (data instanceof ObjectRecord) {
            return objectImage(item, (ObjectRecord) data);
        }
        if (data instanceof HeapRootBaseThread) {
            return UIImage.getImage("icons/obj16/thread_obj.gif");
        }
        if (data instanceof ValueRecord) {
            return UIImage.getImage("icons/obj16/heap_root.gif");
        }
        if (data instanceof StaticsItem) {
            return UIImage.getImage("icons/obj16/static_co.gif");
        }
        if (data instanceof ObjectWrapper) {
            return objectImage(item,
                    ObjectWrapper.getObject((ObjectWrapper) data));
        }
        if (data instanceof ClassObjectEntry) {
            return classImage(item,
                    ClassObjectEntry.getClassObject((ClassObjectEntry) data).classInfo);
        }
        return getImage(data);
    }

    /**
     * Qualified names are used only when showQualifiedNames is set and column 1 is hidden.
     * Statics, thread and constant-pool rows have text only in column 0, and their other columns
     * return the empty string at the end.
     */
    public String getColumnText(Object data, Object refIn, int col) {
        if (data instanceof ClassRootGroup) {
            return getClassColumnText((ClassRootGroup) data, col, showQualifiedNames && detailsEnabled);
        } else if (data instanceof ObjectRecord) {
            ObjectRecord node = (ObjectRecord) data;
            return getInstanceCellText(mode, refIn, node, -1, col, showQualifiedNames && detailsEnabled);
        }
        if (data instanceof StaticsItem) {
            if (col == 0) {
                return NLSMessages.heapDumpViewTextFieldStatics;
            }
        } else if (data instanceof ObjectWrapper) {
            ObjectWrapper wrapper = (ObjectWrapper) data;
            return getInstanceCellText(mode,
                    refIn,
                    ObjectWrapper.getObject(wrapper),
                    ObjectWrapper.getIndex(wrapper),
                    col, 
                    showQualifiedNames && detailsEnabled);
        } else if (data instanceof ClassObjectEntry) {
            ClassObjectEntry item = (ClassObjectEntry) data;
            return getClassCellText(mode,
                    refIn,
                    ClassObjectEntry.getClassObject(item),
                    ClassObjectEntry.getIndex(item),
                    col, 
                    showQualifiedNames && detailsEnabled);
        } else if (data instanceof HeapRootBaseThread) {
            HeapRootBaseThread root = (HeapRootBaseThread) data;
            if (col == 0) {
                return root.describe(showQualifiedNames && detailsEnabled);
            }
        } else if (data instanceof HeapRootConstantPool) {
            HeapRootConstantPool pool = (HeapRootConstantPool) data;
            if (col == 0) {
                return pool.describe(showQualifiedNames && detailsEnabled);
            }
        } else if (data instanceof TotalsItem) {
            // The totals row reads dump-wide counters from the current heapDump.
            return getSummaryColumnText((TotalsItem) data, col, heapDump);
        } else if (col == 0) {
            return data.toString();
        }
        return "";
    }

    /**
     * Class column 5 and instance column 3 always render blank, so they are reported as not
     * selectable.
     */
    public boolean isColumnSelected(Object data, Object refIn, int col) {
        if (data instanceof ClassRootGroup) {
            if (col == 5) {
                return false;
            }
        } else if (data instanceof ObjectRecord) {
            if (col == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numeric values drive sorting; rows other than class groups and instances give 0, or -1 in
     * column 5, the same value a class group gives there.
     */
    public long getColumnValue(Object data, Object refIn, int col) {
        if (data instanceof ClassRootGroup) {
            return getClassCellValue((ClassRootGroup) data, col);
        } else if (data instanceof ObjectRecord) {
            return getInstanceCellValue((ObjectRecord) data, col);
        }
        return col == 5 ? -1 : 0;
    }

    // Context Menu
    // /////////////////////////////////////////////////////

    public void fillContextMenu(IMenuManager manager) {
        // Without a dump there is nothing to navigate to, so no menu entries are added.
        if (heapDump == null) {
            return;
        }
        TreeItem[] items = treeViewer.getTree().getSelection();
        addGoToActions(manager, items);
        addRevealAction(manager, items);
    }

    /**
     * Class references are collected only if every selected row is a class group; a single row of
     * another type empties the list and stops the scan. With one selected row, the instance, class
     * or wrapped reference found sets which navigation actions are offered. No submenu is added
     * when nothing applies.
     */
    private void addGoToActions(IMenuManager manager, TreeItem[] items) {
        ArrayList classInfo = new ArrayList(items.length);
        for (int i = 0; i < items.length; ++i) {
            Object data = items[i].getData();
            if (data instanceof ClassRootGroup) {
                ClassRootGroup object = (ClassRootGroup) data;
                classInfo.add(new ClassRef(object.classInfo, object.verbose));
            } else {
                classInfo.clear();
                break;
            }
        }

        ObjectRecord node = null;
        HeapObject instance = null;
        ClassRootGroup classObject = null;

        if (items.length == 1) {
            Object data = items[0].getData();
            if (data instanceof ObjectRecord) {
                node = (ObjectRecord) data;
                // After reading the allocation object, node is set back to null, so
                // FindInHeapAction is offered only for wrapped reference rows and never for
                // top-level instance rows.
                instance = node.classRef;
                node = null;
            } else if (data instanceof ObjectWrapper) {
                node = ObjectWrapper.getObject((ObjectWrapper) data);
                instance = node.classRef;
            } else if (data instanceof ClassRootGroup) {
                classObject = (ClassRootGroup) data;
            } else {
                if (classInfo.isEmpty()) {
                    return;
                }
            }
        } else if (classInfo.isEmpty()) {
            return;
        }

        MenuManager menu = new MenuManager(NLSMessages.treeTableGoToAction);
        manager.add(menu);

        // Actions that search the allocation index are offered only when the statistics index
        // exists.
        MemorySession session = currentSource.getStatistics().getIndex();
        if (node != null) {
            menu.add(new FindInHeapAction(treeViewer, null, node));
        }

        if (instance != null && session != null) {
            menu.add(new FindInObjectsAction(treeViewer, instance));
        }

        if (classObject != null && session != null) {
            ClassRef info = new ClassRef(classObject.classInfo, classObject.verbose);
            menu.add(new FindInClassesAction(treeViewer, info));
            menu.add(new FindInObjectsAction(treeViewer, info));
        }

        if (!classInfo.isEmpty()) {
            ClassRef[] ci = (ClassRef[]) classInfo.toArray(new ClassRef[classInfo.size()]);
            // The call-tree action also needs a method filter and a running session.
            if (methodFilter != null && session != null && session.isRunning()) {
                menu.add(new ShowMemCallTreeAction(new ItemFilter(ci)));
            }
        }
    }

    /**
     * Adds the retained-size action at most once, as soon as any selected row is an instance or a
     * wrapped instance.
     */
    private void addRevealAction(IMenuManager manager, TreeItem[] items) {
        for (int i = 0; i < items.length; ++i) {
            Object data = items[i].getData();
            if (data instanceof ObjectRecord ||
                    data instanceof ObjectWrapper) {
                manager.add(contextActions);
                break;
            }
        }
    }

    /**
     * Class groups and heap records open their source only when the item is inactive and its path
     * is not the unknown placeholder. Wrapped rows go through openSelectedItem, which also looks
     * at the parent row.
     */
    public void refreshItem(Object data, int column) {
        if (data instanceof ClassRootGroup || data instanceof HeapRecord ||
                data instanceof ObjectArray) {
            if (data instanceof NamedItem &&
                    !((NamedItem) data).isActive() &&
                    !TreeTableActions.isUnknownPlaceholder(((NamedItem) data).getPath())) {
                ShowSourceUtils.showSource(0, data, null);
            }
        } else if (data instanceof ObjectWrapper || data instanceof ClassObjectEntry) {
            openSelectedItem(data);
        }
    }

    /**
     * Assumes at least one selected tree item and uses the first. The mode is read from the
     * preference store, not from the mode field. Source is shown as a reference pair only when the
     * row that holds the field is a Converter that is a HeapNode or whose default value is a
     * Converter.
     */
    private void openSelectedItem(Object data) {
        Tree table = treeViewer.getTree();
        TreeItem item = table.getSelection()[0];
        Object parent = null;
        TreeItem parentItem = item.getParentItem();
        if (parentItem != null) {
            parent = parentItem.getData();
        }
        int mode = loadMenuState();
        boolean topFrame = mode == 1 ? true : false;
        // In outgoing mode the field belongs to the parent row; in the other modes it belongs to
        // the selected row.
        Object frame = topFrame ? parent : data;

        boolean resolved = frame instanceof Converter;
        if (resolved && frame != null) {
            resolved = (frame instanceof HeapNode) || (((Converter) frame).getDefaultValue() instanceof Converter);
        }
        // in outgoing mode the parent is the referencing item
        if (resolved && topFrame) {
            // After the swap, data is the parent row and parent is the selected row. For example,
            // selecting reference B under object A in outgoing mode calls showSource(2, A, B).
            Object swap = data;
            data = parent;
            parent = swap;
        }
        if (resolved) {
            ShowSourceUtils.showSource(2, data, parent);
        } else if (data instanceof NamedItem &&
                !((NamedItem) data).isActive() &&
                !TreeTableActions.isUnknownPlaceholder(((NamedItem) data).getPath())) {
            ShowSourceUtils.showSource(0, data, null);
        }
    }

    /**
     * No tool tip is shown while qualified names are enabled; otherwise column 0 of each known row
     * type gets its fully qualified text, even when that column shows short names.
     */
    public String getToolTip(Object data, Object refIn, int col) {
        if (showQualifiedNames) {
            return null;
        }
        if (data instanceof ClassRootGroup) {
            ClassRootGroup object = (ClassRootGroup) data;
            if (col == 0) {
                return getClassColumnText(object, col, true);
            }
        } else if (data instanceof ObjectRecord) {
            ObjectRecord node = (ObjectRecord) data;
            if (col == 0) {
                return getNodeText(mode, refIn, node, -1, true);
            }
        } else if (data instanceof ClassObject) {
            ClassObject classRef = (ClassObject) data;
            if (col == 0) {
                return getNodeText(mode, refIn, classRef, -1, true);
            }
        } else if (data instanceof ObjectWrapper) {
            ObjectWrapper wrapper = (ObjectWrapper) data;
            if (col == 0) {
                return getNodeText(mode,
                        refIn,
                        ObjectWrapper.getObject(wrapper),
                        ObjectWrapper.getIndex(wrapper),
                        true);
            }
        } else if (data instanceof ClassObjectEntry) {
            ClassObjectEntry refItem = (ClassObjectEntry) data;
            if (col == 0) {
                return getNodeText(mode,
                        refIn,
                        ClassObjectEntry.getClassObject(refItem),
                        ClassObjectEntry.getIndex(refItem),
                        true);
            }
        } else if (data instanceof HeapRootBaseThread) {
            HeapRootBaseThread root = (HeapRootBaseThread) data;
            if (col == 0) {
                return root.describe(true);
            }
        } else if (data instanceof HeapRootConstantPool) {
            HeapRootConstantPool pool = (HeapRootConstantPool) data;
            if (col == 0) {
                return pool.describe(true);
            }
        }
        return null;
    }

    /**
     * Records the column's visibility first, so detailsEnabled is current before columns 1 and 2
     * are handled by the shared column logic; any other column returns false.
     */
    public boolean setSorted(int modeToSet, boolean isVisible) {
        onColumnVisibilityChanged(modeToSet, isVisible);
        if (modeToSet == 1 || modeToSet == 2) {
            return handleColumnCommand(treeViewer, modeToSet);
        }
        return false;
    }

    public boolean isChildVisible(Object child, Object parentElement, Object data, int level) {
        return acceptsItem(child, parentElement, data, level);
    }

    // Comparator implementation

    public int compare(Object o1, Object o2) {
        if (o1 == o2) return 0;
        if (o1 instanceof StaticsItem) return -1;
        if (o2 instanceof StaticsItem) return 1;
        return treeViewer.compare(o1, o2);
    }

    // IShowInSource implementations

    public ShowInContext getShowInContext() {
        Object data = saveMenuState();
        if (data instanceof ObjectRecord) {
            ObjectRecord object = (ObjectRecord) data;
            return new ShowInContext(object.classRef, null);
        }
        if (data instanceof ObjectWrapper) {
            ObjectWrapper wrapper = (ObjectWrapper) data;
            return new ShowInContext(
                    ObjectWrapper.getObject(wrapper).classRef, null);
        }
        if (data instanceof ClassRootGroup) {
            ClassRootGroup object = (ClassRootGroup) data;
            ClassRef info = new ClassRef(object.classInfo, object.verbose);
            return new ShowInContext(info, null);
        }
        return null;
    }

    // IShowInTargetList implementations

    public String[] getShowInTargetIds() {
        Object data = saveMenuState();
        ArrayList result = new ArrayList();
        if (data instanceof ObjectRecord || data instanceof ObjectWrapper) {
            if (currentSource != null &&
                    currentSource.getStatistics().getIndex() != null) {
                result.add(ObjectView.viewName);
            }
        }
        if (data instanceof ClassRootGroup) {
            if (currentSource != null &&
                    currentSource.getStatistics().getIndex() != null) {
                result.add(ClassView.className);
                result.add(ObjectView.viewName);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    // Helper methods
    // ///////////////////////////////////////////////////

    static int getMode(HeapDumpView view) {
        return view.mode;
    }

    /**
     * Declares InterruptedException even though computeRetainedSize raises it unchecked, so
     * callers are allowed to catch it.
     */
    static int retainedSizeOf(ObjectRecord object, IProgressMonitor monitor) throws InterruptedException {
        return computeRetainedSize(object, monitor);
    }

    static HeapDumpAction getRefreshAction(HeapDumpView view) {
        return view.heapAction;
    }

    static void setMode(HeapDumpView view, int mode) {
        view.mode = mode;
    }

    /**
     * Writes only the preference store; the view's mode field changes only through setMode.
     */
    static void storeMode(int mode) {
        savePreference(mode);
    }

    static TreeTable getTreeViewer(HeapDumpView view) {
        return view.treeViewer;
    }

    /**
     * The totals row is inserted at index 0 after the loop. Its total starts at the class count
     * and loses one for each empty class outside outgoing mode, while sizes and counts add up only
     * the groups that pass the filter. For example, 10 classes with 3 empty in incoming mode give
     * a total of 7, even if the filter keeps just 2.
     */
    private Object[] getClassChildren(HeapDump dump, boolean isCountOnly) {
        int size = dump.getInfoClassCount();
        ArrayList children = new ArrayList(size + 1);
        Enumeration dataset = dump.getInfoClasses();
        TotalsItem sum = new TotalsItem(size);
        while (dataset.hasMoreElements()) {
            Object next = dataset.nextElement();
            int count = ((ClassRootGroup) next).frames.size();
            // Outgoing mode keeps classes with no instances, so their statics can still be
            // reached.
            if (mode == 1 || count != 0) {
                ClassRootGroup classObject = (ClassRootGroup) next;
                if (!filterEnabled || treeViewer.matchesAll(classObject, null)) {
                    TotalsItem.addTotals(sum, classObject.totalSize,
                            ((ClassRootGroup) next).frames.size());
                    children.add(classObject);
                }
                // In count-only mode the loop stops at the first kept class, leaving the total
                // partly adjusted; that result is used only to test for emptiness.
                if (isCountOnly && !children.isEmpty()) {
                    break;
                }
            }
            if (mode != 1 && count == 0) {
                --size;
            }
        }
        sum.setTotal(size);
        children.add(0, sum);
        return children.toArray();
    }

    /**
     * In outgoing mode a statics row comes first when the matching class object has at least one
     * non-null static reference; the instances follow in list order, each checked against the
     * filter.
     */
    private Object[] getObjectChildren(ClassRootGroup classItem,
            boolean isCountOnly) {
        ArrayList children = new ArrayList();
        if (mode == 1) {
            ClassObject classRef = findClassFor(classItem);
            if (hasOutgoingRefs(classRef)) {
                children.add(new StaticsItem(classRef));
            }
        }
        List list = classItem.frames;
        for (int j = 0; j < list.size(); ++j) {
            ObjectRecord item = (ObjectRecord) list.get(j);
            if (!filterEnabled || treeViewer.matchesAll(item, classItem)) {
                children.add(item);
            }
            if (isCountOnly && !children.isEmpty()) {
                break;
            }
        }
        return children.toArray();
    }

    /**
     * Linear scan matching ClassInfo by identity; returns null when the dump has no class object
     * for the group, and hasOutgoingRefs treats that as having no statics.
     */
    private ClassObject findClassFor(ClassRootGroup classItem) {
        Enumeration classes = heapDump.getClasses();
        while (classes.hasMoreElements()) {
            ClassObject classRef = (ClassObject) classes.nextElement();
            if (classRef.classInfo == classItem.classInfo) {
                return classRef;
            }
        }
        return null;
    }

    /**
     * True as soon as one non-null slot is found; a null object or a null slot array both count as
     * none.
     */
    private static boolean hasOutgoingRefs(ClassObject item) {
        if (item == null || item.outRefs == null) {
            return false;
        }
        HeapNode[] refs = item.outRefs;
        for (int i = 0; i < refs.length; ++i) {
            if (refs[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * references and referenceIndices are parallel: referenceIndices[i] is the slot within the
     * i-th referrer that points at this object, and it is used to label the field. Null entries
     * are skipped, and value records such as roots are shown unwrapped.
     */
    private Object[] getIncomingChildren(ObjectRecord object,
            boolean isCountOnly) {
        List list = object.references;
        if (list == null) {
            return null;
        }
        int[] indexes = object.referenceIndices;
        ArrayList result = new ArrayList();
        for (int i = 0; i < list.size(); ++i) {
            Object node = list.get(i);
            if (node == null) {
                continue;
            }
            if (!filterEnabled || treeViewer.matchesAll(node, object)) {
                if (node instanceof ObjectRecord) {
                    result.add(new ObjectWrapper(this, (ObjectRecord) node,
                            indexes[i]));
                } else if (node instanceof ClassObject) {
                    result.add(new ClassObjectEntry((ClassObject) node, indexes[i]));
                } else if (node instanceof ValueRecord) {
                    result.add(node);
                }
            }
            if (isCountOnly && !result.isEmpty()) {
                break;
            }
        }
        return result.toArray();
    }

    /**
     * Reduced mode shows only referrers that lie on a path toward a class object or value record.
     * parent[parent.length - 2] must be the top-level instance that the map is built from, so the
     * path needs at least two elements. Rows whose map entry is not a list have no path and return
     * null.
     */
    private Object[] getPathChildren(ObjectRecord item, Object[] parent,
            boolean isCountOnly) {
        List list = item.references;
        if (list == null) {
            return null;
        }
        Object owner = parent[parent.length - 2];
        ObjectRecord object = null;
        if (owner instanceof ObjectRecord) {
            object = (ObjectRecord) owner;
        } else if (owner instanceof ObjectWrapper) {
            object = ObjectWrapper.getObject((ObjectWrapper) owner);
        }

        // The map is rebuilt only when the top-level instance changes, so expanding rows under the
        // same instance reuses it.
        if (object != null && focusObject != object) {
            focusObject = object;
            parentMap = buildParentMap(object);
        }
        Object path = parentMap.get(item);
        if (path instanceof ArrayList) {
            ArrayList availablePath = (ArrayList) path;
            int[] indexes = item.referenceIndices;
            ArrayList result = new ArrayList();
            for (int i = 0; i < availablePath.size(); ++i) {
                Object node = availablePath.get(i);
                if (node == null) {
                    continue;
                }
                // Looks up the referrer's position in this object's references to find its slot
                // index; when it is absent, the position within the path list is used instead.
                int index = list.indexOf(node);
                if (index == -1) {
                    index = i;
                }
                if (!filterEnabled || treeViewer.matchesAll(node, item)) {
                    if (node instanceof ObjectRecord) {
                        result
                                .add(new ObjectWrapper(this,
                                        (ObjectRecord) node, indexes[index]));
                    } else if (node instanceof ClassObject) {
                        result.add(new ClassObjectEntry((ClassObject) node,
                                indexes[index]));
                    } else if (node instanceof ValueRecord) {
                        result.add(node);
                    }
                }
                if (isCountOnly && !result.isEmpty()) {
                    break;
                }
            }
            return result.toArray();
        }
        return null;
    }

    /**
     * Breadth-first walk over incoming references starting at the given object. Each newly seen
     * record first maps to itself, and each class object or value record reached makes
     * recordParents turn its ancestors' entries into lists of next steps. For example, if F is
     * referenced by A and A by root R: the map ends as F to [A], A to [R], R to R. A record
     * reached only through chains with no such end keeps its self entry and has no path.
     */
    private static IdentityHashMap buildParentMap(ObjectRecord object) {
        IdentityHashMap result = new IdentityHashMap();
        // Removing from the head makes the list a FIFO queue, so each record is first reached
        // along a shortest chain, and the containsKey check keeps only that chain.
        LinkedList stack = new LinkedList();
        stack.add(new ObjectNode(object, null));
        while (!stack.isEmpty()) {
            ObjectNode element = (ObjectNode) stack.remove(0);
            List refs = ObjectNode.getRecord(element).references;
            if (refs == null) {
                continue;
            }
            for (int i = 0; i < refs.size(); i++) {
                HeapRecord node = (HeapRecord) refs.get(i);
                if (!result.containsKey(node)) {
                    result.put(node, node);
                    if (node instanceof ClassObject || node instanceof ValueRecord) {
                        recordParents(node, element, result);
                    } else {
                        stack.add(new ObjectNode((ObjectRecord) node, element));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks from the parent chain's tail back to the start object and appends, to each ancestor's
     * list, the child it leads to, so the ends of all kept chains share their common prefixes. A
     * self-mapped entry is a marker, not a list, and is replaced by a new list the first time it
     * is reached.
     */
    private static void recordParents(HeapRecord node, ObjectNode element,
            IdentityHashMap result) {
        Object child = node;
        ObjectNode current = element;
        while (current != null) {
            Object value = result.get(ObjectNode.getRecord(current));
            if (value == ObjectNode.getRecord(current)) {
                value = null;
            }
            ArrayList nodeParents = (ArrayList) value;
            if (nodeParents == null) {
                nodeParents = new ArrayList();
                result.put(ObjectNode.getRecord(current), nodeParents);
            }
            // Prevents the same next step from being listed twice when several ends share an
            // ancestor.
            if (!nodeParents.contains(child)) {
                nodeParents.add(child);
            }
            child = ObjectNode.getRecord(current);
            current = ObjectNode.getParent(current);
        }
    }

    /**
     * Columns 3 and 4 format a dump-wide counter together with a total gathered in
     * getClassChildren; the text columns are blank, and any column beyond 5 throws.
     */
    private static String getSummaryColumnText(TotalsItem item, int col,
            HeapDump dump) {
        switch (col) {
        case 0:
            return item.toString();
        case 1:
            return "";
        case 2:
            return "";
        case 3:
            return TotalsItem.formatTotal(dump.traceCount, TotalsItem
                    .getSizeTotal(item));
        case 4:
            return TotalsItem.formatTotal(dump.subRecordCount, TotalsItem
                    .getCountTotal(item));
        case 5:
            return "";
        }
        throw new IllegalArgumentException(new StringBuffer("Unknown heap dump view column index: ").append(col).toString());
    }

    /**
     * Column 0 shows the descriptor when qualified names are on and the description otherwise;
     * column 5 is always blank for class groups.
     */
    private static String getClassColumnText(ClassRootGroup data, int col, boolean useQualifiedNames) {
        switch (col) {
        case 0:
            return useQualifiedNames ? data.getDescriptor() : data.getDescription();
        case 1:
            return ClassInfo.packageNameOf(data.classInfo);
        case 2:
            return ClassInfo.classLoaderNameOf(data.classInfo);
        case 3:
            return ProfilerUtils.numberFormat.format(data.frames.size());
        case 4:
            return ProfilerUtils.numberFormat.format(data.totalSize);
        case 5:
            return "";
        }
        throw new IllegalArgumentException(new StringBuffer("Unknown heap dump view column index: ").append(col).toString());
    }

    /**
     * Class objects reached as references have text only in the name, package and loader columns.
     */
    private static String getClassCellText(int mode, Object refIn,
            ClassObject classRef, int index, int col, boolean useQualifiedNames) {
        switch (col) {
        case 0:
            return getNodeText(mode, refIn, classRef, index, useQualifiedNames);
        case 1:
            return ClassInfo.packageNameOf(classRef.classInfo);
        case 2:
            return ClassInfo.classLoaderNameOf(classRef.classInfo);
        case 3: return "";
        case 4: return "";
        case 5: return "";
        }
        throw new IllegalArgumentException(
                "Unknown heap dump view column index: " + col
        );
    }

    /**
     * Column 5 stays blank when the record's index is -1, and the value used for sorting is the
     * same index.
     */
    private static String getInstanceCellText(int mode, Object refIn,
            ObjectRecord object, int index, int col, boolean useQualifiedNames) {
        switch (col) {
            case 0:
                return getNodeText(mode, refIn, object, index, useQualifiedNames);
            case 1:
                return ClassInfo.packageNameOf(object.classInfo);
            case 2:
                return ClassInfo.classLoaderNameOf(object.classInfo);
            case 3:
                return "";
            case 4:
                return ProfilerUtils.numberFormat.format(object.getByteSize());
            case 5:
                return object.index == -1 ? "" :
                    ProfilerUtils.numberFormat.format(object.index);
        }
        throw new IllegalArgumentException(new StringBuffer("Unknown heap dump view column index: ")
                .append(col).toString());
    }

    /**
     * Only columns 3 to 5 are numeric; asking for a text column's value throws.
     */
    private static long getClassCellValue(ClassRootGroup data, int col) {
        switch (col) {
            case 3: return data.frames.size();
            case 4: return data.totalSize;
            case 5: return -1;
        }
        throw new IllegalArgumentException(
                "Unknown heap dump view column index: " + col
        );
    }

    /**
     * Column 3 is always 0 for instances, in line with isColumnSelected marking it unselectable.
     */
    private static long getInstanceCellValue(ObjectRecord object, int col) {
        switch (col) {
            case 3: return 0;
            case 4: return object.getByteSize();
            case 5: return object.index;
        }
        throw new IllegalArgumentException(
                "Unknown heap dump view column index: " + col
        );
    }

    /**
     * The shown name is the full string form or the short label. When the row sits under a
     * referencing row, it is prefixed with the field label and a mode-specific separator. Under a
     * statics row, the label is the class node's field at the slot index, or the unknown-field
     * text when none exists.
     */
    private static String getNodeText(int mode, Object refIn,
            HeapNode data, int index,
            boolean useQualifiedNames) {
        String name = useQualifiedNames ? data.toString() : data.getLabel2();

        if (refIn instanceof HeapNode) {
            return formatReference(data, mode, index, name, (HeapNode) refIn);
        } else if (refIn instanceof ObjectWrapper) {
            return formatReference(data, mode, index, name,
                    ObjectWrapper.getObject((ObjectWrapper) refIn));
        } else if (refIn instanceof ClassObjectEntry) {
            return formatReference(data, mode, index, name,
                    ClassObjectEntry.getClassObject((ClassObjectEntry) refIn));
        } else if (refIn instanceof StaticsItem) {
            String text = StaticsItem.getClassNode((StaticsItem) refIn).getLabelAt(index);
            if (text == null) {
                text = NLSMessages.unknownField;
            }
            return new StringBuffer(String.valueOf(text)).append(NLSMessages.heapDumpViewTextFieldOutgoing).append(name).toString(); 
        }

        return name;
    }

    /**
     * The field label comes from whichever side owns the field: the referencing row in outgoing
     * mode, the shown record otherwise. An index of -1 means no slot is known, so the label is
     * looked up by reference. For example, outgoing field next gives next, then the outgoing
     * separator, then the name.
     */
    private static String formatReference(HeapNode data, int mode,
            int index, String name, HeapNode refItem) {
        String fieldText = mode == 1 ? NLSMessages.heapDumpViewTextFieldOutgoing
                : NLSMessages.heapDumpViewTextFieldIncoming;

        String text;
        if (index == -1) {
            text = mode == 1 ? refItem.getReferenceLabel(data) : data.getReferenceLabel(refItem);
        } else {
            text = mode == 1 ? refItem.getLabelAt(index) : data.getLabelAt(index);
        }
        if (text == null) {
            text = NLSMessages.unknownField;
        }
        return new StringBuffer(String.valueOf(text)).append(fieldText).append(name).toString();
    }

    /**
     * Iterative depth-first walk over outgoing references that sums getByteSize of the start
     * record and of every ObjectRecord reachable from it, counting each one once by identity.
     * Class objects and other node types are neither counted nor followed.
     */
    private static int computeRetainedSize(ObjectRecord node,
            IProgressMonitor monitor) {
        IdentityHashMap added = new IdentityHashMap();
        // Marks the start as visited up front, so a cycle leading back to it does not count it
        // twice.
        added.put(node, null);
        Stack stack = new Stack();
        stack.push(node);
        int totalSize = 0;
        while (!stack.isEmpty()) {
            // Checked once per popped record, so cancellation stops the walk within one step.
            checkCanceled(monitor);
            node = (ObjectRecord) stack.pop();
            totalSize += node.getByteSize();
            HeapNode[] refs = node.outRefs;
            if (refs != null) {
                for (int i = 0; i < refs.length; ++i) {
                    HeapNode ref = refs[i];
                    if (ref instanceof ObjectRecord && !added.containsKey(ref)) {
                        added.put(ref, null);
                        stack.push(ref);
                    }
                }
            }
        }
        return totalSize;
    }

    private static void checkCanceled(IProgressMonitor monitor) {
        if (monitor != null && monitor.isCanceled()) {
            // thrown without declaration so that callers need not handle it
            throw HeapDumpView.<RuntimeException>rethrowUnchecked(
                    new InterruptedException("Operation canceled"));
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler sees no checked
     * exception, but the erased cast lets the original InterruptedException pass through
     * unchanged. The method never returns normally; its return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lists this record's non-null outgoing slots as wrapped rows, keeping the slot index i for
     * field labels. Unlike incoming mode, value records are not included.
     */
    private Object[] getOutgoingChildren(ObjectRecord object,
            boolean isCountOnly) {
        HeapNode[] refs = object.outRefs;
        if (refs == null) {
            return null;
        }
        ArrayList result = new ArrayList(refs.length);
        for (int i = 0; i < refs.length; ++i) {
            HeapNode node = refs[i];
            if (node == null) {
                continue;
            }
            if (!filterEnabled || treeViewer.matchesAll(node, object)) {
                if (node instanceof ObjectRecord) {
                    result.add(new ObjectWrapper(this, (ObjectRecord) node, i));
                } else if (node instanceof ClassObject) {
                    result.add(new ClassObjectEntry((ClassObject) node, i));
                }
            }
            if (isCountOnly && !result.isEmpty()) {
                break;
            }
        }
        return result.toArray();
    }

    // Data members
    // ///////////////////////////////////////////////////

    private static final ColumnDef[] columns;
    /**
     * Shared by every instance of the view through tableConfig.
     */
    private static final ColumnInfo[] sortSpecs;
    private static final TreeTableConfig tableConfig;
    static {
        // Six columns in the order object, package, loader, instances, size and reference size, so
        // their positions 0 to 5 are the column indexes used in every switch above.
        columns = new ColumnDef[] {
                new ColumnDef(NLSMessages.heapDumpViewColObject, 600,
                        0, true),
                new ColumnDef(NLSMessages.heapDumpViewColPackage, 150,
                        0, false),
                new ColumnDef(NLSMessages.heapDumpViewColLoader, 150,
                        0, false),
                new ColumnDef(NLSMessages.heapDumpViewColInsts, 100,
                        1, true),
                new ColumnDef(NLSMessages.heapDumpViewColSize, 100,
                        1, true),
                new ColumnDef(NLSMessages.heapDumpViewColRefSize, 100,
                        1, true) };
        sortSpecs = new ColumnInfo[] { new ColumnInfo(3),
                new ColumnInfo(3) };
        tableConfig = new TreeTableConfig(columns, sortSpecs, true, false, false);
    }
}
