/*
 * Shows memory allocation hot spots from a memory session as a lazily expanded tree table. Root
 * rows list allocating methods under a summary row, and each expansion follows recorded allocation
 * stacks one frame deeper until it reaches per-thread rows. Root rows come from per-method
 * MethodStats counters, or, with a selection filter or some object sets disabled, from MethodNode
 * sums indexed from the live and temporary objects. Children are rebuilt on every request, under
 * the method filter's lock, by matching each object's stack against the expanded path. Flags set
 * from column visibility and table filters are shared between the collection code and the cell,
 * menu and Show In callbacks.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.classinfo.ThreadTrace;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.MethodStats;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.ThreadRecord;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.AddToMethodFiltersAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuHotSpotsAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowObjectsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.FrameSelection;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.ViewTotal;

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
 * Acts as the content handler of the TreeTable it creates, so the table calls back into it for
 * rows, cell text, values, images and tooltips; it also supplies the context and target ids for
 * Show In navigation.
 */
public final class MemHotSpotsView extends AbstractFilterView
    implements TreeContentHandler, IShowInSource, IShowInTargetList {

  /**
   * The position of each entry is the column number used by every switch below: 0 to 3 are the
   * name, class, package and loader text columns, and 4 to 11 are live, freed, diff and diff-freed
   * size and instance counts.
   */
  private static final ColumnDef[] columns;
  private static final ColumnInfo[] columnSettings = new ColumnInfo[] {
      new ColumnInfo(4), new ColumnInfo(4)
  };
  /**
   * Built once in the static initializer and shared by all instances of the view; columns must
   * already be assigned when it is constructed.
   */
  private static final TreeTableConfig tableSettings;
  
  /**
   * Identifier handed to the TreeTable constructor; it is the fully qualified class name.
   */
  public static final String className = MemHotSpotsView.class.getName();

  static {
    
    columns = new ColumnDef[] {
      new ColumnDef(NLSMessages.classViewColName,     600, 0, true),
      new ColumnDef(NLSMessages.classViewColClass,    150, 0, false),
      new ColumnDef(NLSMessages.classViewColPackage,  150, 0, false),
      new ColumnDef(NLSMessages.classViewColLoader,   150, 0, false),
      new ColumnDef(NLSMessages.classViewColSize,      70, 1, true),
      new ColumnDef(NLSMessages.classViewColInsts,     70, 1, true),
      new ColumnDef(NLSMessages.classViewColFreedSize, 80, 1, false),
      new ColumnDef(NLSMessages.classViewColFreedInsts, 90, 1, false),
      new ColumnDef(NLSMessages.classViewColDiffSize,  80, 1, false),
      new ColumnDef(NLSMessages.classViewColDiffInsts, 80, 1, false),
      new ColumnDef(NLSMessages.classViewColDiffFreedSize,  100, 1, false),
      new ColumnDef(NLSMessages.classViewColDiffFreedInsts, 110, 1, false)
    };
    
    tableSettings = new TreeTableConfig(columns, columnSettings, true, false);
  }

  /**
   * Created in createPartControl and null before that, which getControl checks for.
   */
  private TreeTable treeTable;
  /**
   * Cleared while the package column is visible. It is ANDed with showQualifiedNames to form the
   * first naming flag for cell text, so the class column shows the simple class name whenever
   * packages have their own column.
   */
  private boolean showInstances = true;
  /**
   * Cleared while the class column is visible; passed as the showSize flag to MethodRef.format for
   * the name column.
   */
  private boolean showSize = true;
  /**
   * Set when the table has an active filter or a selection filter exists; when set, collectNodes
   * trims expanded children through treeTable.filterItems.
   */
  private boolean hasLimit = false; // whether filtered
  /**
   * Copied from treeTable.hasMatchingFilter on each root refresh; when false, a quick child check
   * stops scanning objects once one child is found.
   */
  private boolean showAll = false;

  /**
   * Order matters here: the help context and the superclass controls come first, the tree table
   * must exist before column preferences and the column group are applied to it, and setTarget
   * runs only after the table is in place.
   */
  public void createPartControl(Composite parent) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
        "com.zalnoren.mbs.mbprofiler.mem_hot_spots_view");

    super.createPartControl(parent);

    updateMenus();

    treeTable = new TreeTable(className, parent, tableSettings, this);
    
    addPreferenceListener();
    // Passes the three optional text columns: class, package and loader.
    applyColumnPreferences(treeTable, 1, 2,  3);
    // Column 4 is the first numeric column, the live size.
    setColumnGroup(treeTable, 4, false);

    setTarget(ProfilerTarget.getInstance());
  }

  /**
   * Disposes the table before unregistering the preference listener, then lets the superclass
   * release the rest.
   */
  public void dispose() {
    treeTable.dispose();
    removePreferenceListener();
    super.dispose();
  }

  void preferenceChanged(PropertyChangeEvent event) {
    // Events are ignored while the table is resetting, so a reset does not re-enter column and
    // memory filter handling.
    if(!treeTable.isResetting()) {
      handlePreferenceChange(event, treeTable, 1, 2,  3, 4);
      handleMemoryFilterChange(event);
    }
  } 

  public boolean canHandle(int type) {
    // Refreshes dataSource and session from the method filter on every call, so both become null
    // when there is no method filter, and the superclass decision sees the current source.
    dataSource = methodFilter == null ? null : methodFilter.getIndex();
    session = dataSource;
    return super.canHandle(type);
  }

  public TreeTable getTreeTable() {
    return treeTable;
  }

  /**
   * Data of the selected row; both Show In methods read the selection through this.
   */
  public Object getSelection3() {
    return getSelectedData(treeTable);
  }

  /**
   * Returns what locateItems finds for an element coming from another view. Heap objects are
   * looked up by the method of their first stack frame, selections by their first entry or, when
   * bottomUp is set, their last. An object without a trace or with an empty stack, and any other
   * element, yields 1.
   */
  public int indexOf(Object element) {
    if (element instanceof HeapObject) {
      HeapObject o = (HeapObject) element;
      if (o.trace == null) {
        return 1;
      } else {
        FrameInfo[] frames = o.trace.frames;
        return frames.length == 0 ? 1 : locateItems(treeTable, new Object[] { frames[0].method });
      }
    }

    if (element instanceof MethodSelection) {
      MethodSelection o = (MethodSelection) element;
      // For a bottom-up selection the last entry is used; pathFrames builds its arrays deepest
      // first, so that entry is the root method.
      MethodRef frame = o.methods[o.bottomUp ? o.methods.length - 1 : 0];
      return locateItems(treeTable, new Object[] { frame });
    }

    if (element instanceof FrameSelection) {
      FrameSelection o = (FrameSelection) element;
      FrameInfo frame = o.frames[o.bottomUp ? o.frames.length - 1 : 0];
      return locateItems(treeTable, new Object[] { frame == null ? null : frame.method });
    }
    
    return 1;
  }

  /**
   * Compares MethodRefs by identity with the canonical value, so two distinct MethodRef objects
   * for one method do not match; a MethodNode without stats never matches.
   */
  boolean isSameItem(Object value, Object canonical) {
    if (value instanceof MethodStats) {
      return ((MethodStats)value).method == canonical;
    } else if (value instanceof MethodNode) {
      MethodNode node = (MethodNode)value;
      return MethodNode.getMethodStats(node) != null
          && MethodNode.getMethodStats(node).method == canonical;
    } else {
      return value == canonical;
    }
  }

  /**
   * Only the package and class columns change naming flags; any other index leaves both flags as
   * they are.
   */
  void onColumnVisibilityChanged(int index, boolean visible) {
    if (index == 2) { // package column
      showInstances = !visible;
    } else if (index == 1) { // class column
      showSize = !visible;
    }
  }

  Control getControl() {
    if (treeTable == null) {
      return null;
    }
    return treeTable.getTree();
  }

  public String getViewName() {
    return "Memory"; 
  }

  /**
   * Collects in quick mode, which may stop after the first child, and only checks that the result
   * is non-empty.
   */
  public boolean hasElements(Object[] filterItems) {
    Object[] result = collectElements(filterItems, true);
    return result != null && result.length != 0;
  }

  public Object[] getElements(Object[] elements) {
    return collectElements(elements, false);
  }

  /**
   * A null array asks for root rows. Otherwise elements holds the expanded element first and the
   * root last, and the type of the first entry tells whether a root MethodStats row or a deeper
   * MethodNode is being expanded; any other type has no children and yields null.
   */
  private Object[] collectElements(Object[] elements, boolean quick) {
    dirty = false;

    if (elements == null) {
      // These flags are refreshed only for root requests, so expansions use the values taken at
      // the last root rebuild.
      hasLimit = treeTable.hasActiveFilter();
      showAll = treeTable.hasMatchingFilter();

      // When getLabeledItems returns labels for the current data source state, they are shown in
      // place of real rows.
      Object[] roots = getLabeledItems(dataSource, notStartedItems, NLSMessages.memViewNotStopped);
      if (roots != null) {
        return roots;
      }
      // Root rows are read under the method filter's lock, the same lock collectNodes and
      // addGoToMenu take.
      synchronized (methodFilter.getLock()) {
        return buildRoots();
      }
    } else if (elements[0] instanceof MethodStats) {
      // Expanding a root MethodStats row: there is no parent node, so the children created get a
      // null parent and the top-level icon.
      return collectNodes(null, (MethodStats)elements[0], elements, getCurrentSelection(), quick);
    } else if (elements[0] instanceof MethodNode) {
      return collectNodes((MethodNode)elements[0], null, elements, getCurrentSelection(), quick);
    } else {
      return null;
    }
  }

  /**
   * For method rows the class, package and loader icons are set on the item as a side effect; the
   * returned image is the row's main icon.
   */
  public Image getColumnImage(Object element, TreeItem item) {
    if (element instanceof MethodStats) {
      return setClassImages(item, (MethodStats)element);
    } else if (element instanceof MethodNode) {
      return setNodeImages(item, (MethodNode)element);
    } else if (element instanceof ClassGroupNode) {
      return UIImage.getImage("icons/obj16/thread_obj.gif");
    } else {
      return ProfilerViewBase.getImage(element);
    }
  }

  /**
   * The first flag combines showQualifiedNames with showInstances; for example with qualified
   * names on and the package column visible, the class column shows the simple class name.
   * Elements of other types, such as label rows, show toString in column 0 and nothing elsewhere.
   */
  public String getColumnText(Object element, Object data2, int column) {
    if (element instanceof MethodStats) {
      return getObjectColumnText((MethodStats)element, column, showQualifiedNames && showInstances,
          showQualifiedNames, showSize, showSystemThreads);
    } else if (element instanceof MethodNode) {
      return getNodeColumnText((MethodNode)element, column, showQualifiedNames && showInstances,
          showQualifiedNames, showSize, showSystemThreads);
    } else if (element instanceof ClassGroupNode) {
      return getClassColumnText((ClassGroupNode)element, column);
    } else if (element instanceof MethodStatsAccumulator) {
      return getRowColumnText((MethodStatsAccumulator)element, column, dataSource, showSystemThreads);
    } else if (element instanceof ViewTotal) {
      return getSummaryColumnText((ViewTotal)element, column, dataSource, showSystemThreads);
    } else {
      return column == 0 ? element.toString() : ""; 
    }
  }

  public boolean isColumnSelected(Object element, Object data2, int column) {
    return true;
  }

  /**
   * Only numeric columns carry values here; summary rows and other elements report 0.
   */
  public long getColumnValue(Object element, Object data2, int column) {
    if (element instanceof MethodStats) {
      return getObjectColumnValue((MethodStats)element, column, showSystemThreads);
    } else if (element instanceof MethodNode) {
      return getNodeColumnValue((MethodNode)element, column);
    } else if (element instanceof ClassGroupNode) {
      return getClassColumnValue((ClassGroupNode)element, column);
    } else {
      return 0; 
    }
  }

  /**
   * Menus are built only for a single selected row. Method rows get Go To entries; a MethodStats
   * row gets the context actions only when its live bytes, plus system thread bytes when shown,
   * are non-zero. Nested nodes pass their full path from pathFrames, and thread group rows pass
   * the path of their parent row, because the group itself holds no method.
   */
  public void fillContextMenu(IMenuManager manager) {
    TreeItem[] items = treeTable.getTree().getSelection();
    if (items.length != 1) {
      return;
    }
    TreeItem item = items[0];

    Object value = item.getData();
    if (value instanceof MethodStats) {
      MethodStats methodStats = (MethodStats)value;
      MethodRef method = methodStats.method;
      int liveBytes = methodStats.liveBytes + (showSystemThreads ? methodStats.sysLiveBytes : 0);
      
      // A row whose method, owner or name is unknown gets no menu entries at all.
      if (method == null || method.owner == null || method.name == null) {
        return;
      }

      addGoToMenu(manager, method);
      if (liveBytes != 0) {
        addContextActions(manager, null, method, new MethodSelection(true, null, new MethodRef[] {method}));
      }
    } else if (value instanceof MethodNode) {
      MethodStats methodStats = MethodNode.getMethodStats((MethodNode) value);
      MethodRef method = methodStats == null ? null : methodStats.method;
      if (method == null || method.owner == null || method.name == null) {
        return;
      }

      addGoToMenu(manager, method);
      MethodRef[] path = pathFrames(item);
      addContextActions(manager, null, method, new MethodSelection(true, null, path));
    } else if (value instanceof ClassGroupNode) {
      ThreadInfo info = ClassGroupNode.getThreadStats((ClassGroupNode) value).thread;
      MethodRef[] path = pathFrames(item.getParentItem());
      addContextActions(manager, info, null, new MethodSelection(true, info, path));
    }
  }

  /**
   * Walks from the item up to the root, so the array lists the deepest method first and the root
   * method last; for example node C under B under root A gives [C, B, A]. A row with null data
   * ends the walk, and MethodNodes without stats are skipped.
   */
  private static MethodRef[] pathFrames(TreeItem item) {
    ArrayList frames = new ArrayList();
    for (; item != null; item = item.getParentItem()) {
      Object data = item.getData();
      if (data == null) {
        break;
      }
      if(data instanceof MethodNode) {
        MethodNode node = (MethodNode)data;
        if(MethodNode.getMethodStats(node) != null)
          frames.add(MethodNode.getMethodStats(node).method);
      }
      else if (data instanceof MethodStats) {
        frames.add(((MethodStats)data).method);
      }
    }
    return (MethodRef[]) frames.toArray(new MethodRef[frames.size()]);
  }

  /**
   * The CPU hot spots jump is added only while the real-time session exists and is running,
   * checked under the method filter's lock. The Go To submenu is looked up by its id, so
   * addContextActions appends to the same submenu.
   */
  private void addGoToMenu(IMenuManager manager, MethodRef method) {
    synchronized (methodFilter.getLock()) {
      RealTimeSession s = methodFilter.getTable();
      if (s == null || !s.isRunning()) {
        return;
      }
    }

    IMenuManager goTo = (IMenuManager) manager.find("goto");
    if (goTo == null) {
      goTo = new MenuManager(NLSMessages.treeTableGoToAction, "goto");
      manager.add(goTo);
    }
    
    // This selection is not bottom-up and holds only this method.
    goTo.add(new FindInCpuHotSpotsAction(treeTable, new MethodSelection(false, null, new MethodRef[] {method})));
  }

  /**
   * Thread-specific jumps need a thread; the bundles and threads entries use the same conditions
   * as getShowInTargetIds, so the context menu and Show In offer the same targets.
   */
  private void addContextActions(IMenuManager manager, ThreadInfo thread,
      MethodRef method, Object elements) {
    if (method != null && isMethodAllowed(method, treeTable, 0)) {
      manager.add(new AddToMethodFiltersAction(method, 0));
    }
    IMenuManager goTo = (IMenuManager) manager.find("goto");
    if (goTo == null) {
      goTo = new MenuManager(NLSMessages.treeTableGoToAction, "goto");
      manager.add(goTo);
    }
    // Offered for every row that reaches this point, with either a thread or a method selection.
    goTo.add(new ShowObjectsAction(thread, elements));
    if (thread != null) {
      goTo.add(new FindInMemCallTreeAction(treeTable, thread));
      if (currentSource != null && hasCpuEntries(currentSource.getStatistics())) {
        goTo.add(new FindInBundlesMemCallTreeAction(treeTable, thread));
      }
      if (currentSource != null && currentSource.getStatistics().getCounters() != null) {
        goTo.add(new FindInThreadsAction(treeTable, thread));
      }
    }
  }

  /**
   * The column is ignored; source is opened only for rows with a known method whose class name is
   * not the unknown placeholder.
   */
  public void refreshItem(Object value, int column) {
    MethodRef method = null;
    if (value instanceof MethodStats) {
      method = ((MethodStats)value).method;
    } else if (value instanceof MethodNode) {
      method = MethodNode.getMethodStats((MethodNode) value) == null ? null
          : MethodNode.getMethodStats((MethodNode) value).method;
    }
    if (method != null  && !TreeTableActions.isUnknownPlaceholder(method.getClassFullName())) {
      ShowSourceUtils.showSource(1, value, null);
    }
  }

  /**
   * Tooltips exist only while names are shown unqualified, and then only for the name and class
   * columns, where they give the fully qualified form of the cell text.
   */
  public String getToolTip(Object element, Object data2, int column) {
    if(showQualifiedNames) {
      return null;
    } else if (column == 0 || column == 1) {
      if (element instanceof MethodStats) {
        return getObjectColumnText((MethodStats)element, column, true, true,
            showSize, showSystemThreads);
      } else if (element instanceof MethodNode) {
        return getNodeColumnText((MethodNode)element, column, true, true,
            showSize, showSystemThreads);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  public boolean setSorted(int index, boolean checked) {
    // The naming flags are updated first. Text columns 1 to 3 then map to command indexes 0 to 2,
    // and numeric columns map to modes counted from column 4, so column 4 becomes mode 0 and
    // column 11 mode 7.
    onColumnVisibilityChanged(index, checked);

    if (index == 2 || index == 1 || index == 3) {
      return handleColumnCommand(treeTable, index - 1);
    } else {
      return handleColumnMode(treeTable, index - 4);
    }
  }

  public boolean isChildVisible(Object element, Object data2, Object data, int column) {
    return true;
  }

  /**
   * Only a thread group row with a known thread gives a context; it carries the ThreadInfo as
   * input and no selection.
   */
  public ShowInContext getShowInContext() {
    Object selection = getSelection3();
    if (selection instanceof ClassGroupNode) {
      ThreadInfo thread = ClassGroupNode.getThreadStats(
          (ClassGroupNode) selection).thread;
      if (thread == null) {
        return null;
      }
      return new ShowInContext(thread, null);
    }
    return null;
  }

  /**
   * Returns an empty array unless a thread group row is selected. The memory call tree is then
   * always listed, the bundles view only when the statistics have CPU entries, and the threads
   * view only when counters exist.
   */
  public String[] getShowInTargetIds() {
    Object selection = getSelection3();
    ArrayList ids = new ArrayList();
    if (selection instanceof ClassGroupNode) {
      ids.add(MemCallTreeView.viewId);
      if (currentSource != null && hasCpuEntries(currentSource.getStatistics())) {
        ids.add(BundlesMemCallTreeView.className);
      }
      if (currentSource != null && currentSource.getStatistics().getCounters() != null) {
        ids.add(ThreadsView.className);
      }
    }
    return (String[]) ids.toArray(new String[ids.size()]);
  }

  /**
   * Returns null until the data source exists and is complete. total is filled by collectRows as
   * an out parameter with the number of methods that have any instances, and the summary
   * accumulator is inserted at index 0 afterwards, so it always heads the root list.
   */
  private Object[] buildRoots() {
    if (dataSource == null || !dataSource.isComplete()) {
      return null;
    }
    MethodStatsAccumulator summary = new MethodStatsAccumulator(0);
    final int[] total = new int[1];
    List list = collectRows(summary, total);
    summary.setTotal(total[0]);
    list.add(0, summary);
    return list.toArray();
  }

  /**
   * collectRows and matchesFilter treat a null result as no selection filter.
   */
  private Object[] getCurrentSelection() {
    return buildFilterItems(treeTable, 0, 3, 0);
  }

  /**
   * Collects the list of method nodes in the root of the tree from the provided selection and updates
   * the summary accumulator.
   */
  private List collectRows(MethodStatsAccumulator summary, int[] total) {
    IdentityHashMap methodsMap = null; // deferred initialization
    Object[] filterElements = getCurrentSelection();
    // Recomputed here because a selection filter also limits the children that collectNodes builds
    // later.
    hasLimit = filterElements != null || treeTable.hasActiveFilter();
    // all four object sets enabled
    boolean unitraceFilter = filterEnabled[0] && filterEnabled[2] && filterEnabled[1] && filterEnabled[3];

    // Presized to the method count, which bounds the number of rows.
    ArrayList rows = new ArrayList(dataSource.getMethodCount());
    for (Enumeration enumeration = dataSource.getMethods(); enumeration.hasMoreElements();) {
      MethodStats stats = (MethodStats)enumeration.nextElement();
      // A method qualifies when any live, freed, diff-live or diff-freed instance count is
      // positive, with system thread counts added only while system threads are shown; for example
      // liveInsts 0 with sysLiveInsts 5 qualifies only when they are shown.
      boolean statsInstances = showSystemThreads ? stats.liveInsts + stats.sysLiveInsts > 0
          || stats.freedInsts + stats.sysFreedInsts > 0 || stats.diffLiveInsts + stats.sysDiffLiveInsts > 0
          || stats.diffFreedInsts + stats.sysDiffFreedInsts > 0 :
          stats.liveInsts > 0 || stats.freedInsts > 0 || stats.diffLiveInsts > 0 || stats.diffFreedInsts > 0;
      if (statsInstances) { // don't collect entries without any living/freed/stopped (diff) instances
        // Counts every qualifying method, whether or not the filters below keep it.
        total[0]++; 
        // The object index is built only once a method qualifies, so a session with no qualifying
        // methods never scans its objects.
        methodsMap = ensureMap(filterElements, methodsMap);
        if (matchesFilter(stats, filterElements, methodsMap)) {
          // With no selection filter and all four object sets enabled, MethodStats rows with the
          // session counters are shown directly. Otherwise rows are MethodNode sums over only the
          // enabled object sets, and a method with no indexed objects is dropped.
          if (filterElements == null && unitraceFilter) {
            if (treeTable.matchesAll(stats, null)) {
              MethodStatsAccumulator.accumulate(summary, stats, showSystemThreads);
              rows.add(stats);
            }
          } else {
            MethodNode node = (MethodNode)methodsMap.get(stats.method);
            if (node != null && treeTable.matchesAll(node, null)) {
              MethodStatsAccumulator.accumulateEntry(summary, node);
              rows.add(node);
            }
          }
        }
      }
    }
    return rows;
  }

  /** Creates the map from the entry methods to the sub-trees starting at these entries. */
  private IdentityHashMap ensureMap(Object[] elements, IdentityHashMap methodsMap) {
    if (methodsMap == null) { // deferred initialization
      methodsMap = new IdentityHashMap();
      // Live objects are indexed when either live set (0 or 2) is enabled, temporary objects when
      // set 1 or 3 is; isEnabledFor then picks the flag for each object's marked state.
      if (filterEnabled[0] || filterEnabled[2]) {
        indexEntries(dataSource.getLiveObjects(), true, methodsMap, elements);
      }
      if (filterEnabled[1] || filterEnabled[3]) {
        indexEntries(dataSource.getTempObjects(), false, methodsMap, elements);
      }
    }
    return methodsMap;
  }

  /**
   * Live objects use flag 0 when unmarked and 2 when marked; temporary objects use 1 and 3. For
   * example a marked temporary object counts only while filterEnabled[3] is set.
   */
  private boolean isEnabledFor(boolean objectsEntry, boolean stopped) {
    return objectsEntry ? filterEnabled[stopped ? 2 : 0] : filterEnabled[stopped ? 3 : 1];
  }

  /**
   * Indexes the given entries in the provided map and updates the summary information for each entry.
   */
  private void indexEntries(Enumeration objectsEnum, boolean objectsEntry,
      IdentityHashMap methodsMap, Object[] elements) {
    // Looks up the LimitedList used to exclude stacks and the EntryList used to match loaders
    // among the selection items.
    LimitedList filter = findFilterNode(elements);
    EntryList ignore = findMethodNode(elements);
    while (objectsEnum.hasMoreElements()) {
      HeapObject object = (HeapObject)objectsEnum.nextElement();
      // With system threads hidden, objects without a trace are skipped along with objects from
      // system threads.
      if (!showSystemThreads && (object.trace == null || object.trace.thread.isSystem())) {
        continue;
      }

      if (!isEnabledFor(objectsEntry, object.isMarked)) {
        continue;
      }

      FrameInfo[] stack = object.trace == null ? null : object.trace.frames;
      // An object with an empty stack is indexed under a null key with no stats, giving one
      // unknown-method node; an object with no trace, which reaches this point only when system
      // threads are shown, is not indexed.
      if (stack == null || stack.length == 0) {
        if (stack != null && !matchesAnyFilter(filter, stack) && matchesMethod(ignore, (LoaderInfo)null)) {
          accumulate(methodsMap, object, null, null);
        }
        continue;
      }

      // Objects are keyed by the method of their first frame, with stats fetched or created in the
      // session so the node can display that method.
      MethodRef method = stack[0].method;
      LoaderInfo loader = LoaderInfo.fromFrames(stack);
      if (!matchesAnyFilter(filter, stack)
          && matchesMethod(ignore, loader)) {
        accumulate(methodsMap, object, method, dataSource.getOrCreateMethodEntry(method));
      }
    }
  }

  /**
   * Keys are MethodRefs compared by identity, and candidate is used only when the node is created.
   * Bytes go into the depth count and instances into the line count, which getNodeColumnText shows
   * as the size and instances columns; two objects of 16 and 24 bytes give 40 and 2.
   */
  private static void accumulate(IdentityHashMap methodsMap, HeapObject object, MethodRef method,
      MethodStats candidate) {
    Object data = methodsMap.get(method);
    MethodNode node;
    if (data == null) {
      node = new MethodNode(candidate, null);
      methodsMap.put(method, node);
    } else {
      node = (MethodNode)data;
    }
    MethodNode.setDepthCount(node, MethodNode.getDepthCount(node) + object.size);
    MethodNode.setLineCount(node, MethodNode.getLineCount(node) + 1);
  }

  /**
   * Returns true when there is no filter. A LimitedList rejects a null method and any method it
   * matches; an EntryList rejects a method with no node in the index, and a null method unless the
   * list contains null. Since && binds before ||, a missing node rejects on its own.
   */
  private static boolean matchesFilter(MethodStats stats, Object[] elements, IdentityHashMap map) {
    if (elements == null) {
      return true;
    }
    for (int i = 0; i < elements.length; i++) {
      Object element = elements[i];
      if (element instanceof LimitedList) {
        MethodRef method = stats.method;
        if (method == null || matchesFilter((LimitedList)element, method)) {
          return false;
        }
      } else if (element instanceof EntryList) {
        EntryList pkgFilter = (EntryList)element;
        MethodRef method = stats.method;
        if (method == null && !pkgFilter.contains(null) || map.get(method) == null) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Collects child elements from the memory session representation.
   * 
   * @param node the method node for which to collect children or null for a root entry
   * @param entry the method entry in case of no node
   * @param elements the path from the expanded element up to the root
   * @param filterElements the filter elements or null if none
   * @param firstLevel whether to return on first level element. Used in hasResults() 
   * 
   * @return the array (possibly empty) with the children elements or null
   */
  private Object[] collectNodes(MethodNode node, MethodStats entry, Object[] elements,
      Object[] filterElements, boolean firstLevel) {
    // Runs entirely under the method filter's lock with a fresh identity map per call, so children
    // are recomputed from the objects on every expansion, keyed by MethodStats for method nodes
    // and by ThreadRecord for thread groups.
    synchronized (methodFilter.getLock()) {
      IdentityHashMap map = new IdentityHashMap();
      MethodRef parentThread = entry == null ? null : entry.method;
      if (filterEnabled[0] || filterEnabled[2]) {
        collectFromEnumeration(node, elements, filterElements, firstLevel, map, parentThread, true,
            dataSource.getLiveObjects());
      }
      if (filterEnabled[1] || filterEnabled[3]) {
        collectFromEnumeration(node, elements, filterElements, firstLevel, map, parentThread, false,
            dataSource.getTempObjects());
      }
      Object[] objects = map.values().toArray();
      // When limited, filterItems returns how many entries to keep and only that many leading
      // entries of the array are returned; a count of zero yields null rather than an empty array.
      if (hasLimit) {
        int count = treeTable.filterItems(objects, null, 0);
        if (count != 0) {
          Object[] openObjects = new Object[count];
          System.arraycopy(objects, 0, openObjects, 0, count);
          return openObjects;
        } else {
          return null;
        }
      } else {
        return objects;
      }
    }
  }

  private void collectFromEnumeration(MethodNode node, Object[] elements,
      Object[] filterElements, boolean firstLevel, IdentityHashMap map,
      MethodRef parentThread, boolean objectsAll, Enumeration objectsEnum) {
    while (objectsEnum.hasMoreElements()) {
      HeapObject object = (HeapObject)objectsEnum.nextElement();
      if (!showSystemThreads && (object.trace == null || object.trace.thread.isSystem())) {
        continue;
      }

      if (!isEnabledFor(objectsAll, object.isMarked)) {
        continue;
      }

      collectFromMember(dataSource, map, object, node, parentThread, elements,
          firstLevel, filterElements);
      // A quick check needs only one child, so scanning stops at the first one unless a matching
      // filter is active.
      if (firstLevel && !showAll && map.size() > 0) {
        break;
      }
    }
  }

  /**
   * Objects without a trace are ignored, as are stacks that are empty or shorter than the expanded
   * path; a stack exactly as long as the path reaches the thread level.
   */
  private static void collectFromMember(MemorySession memory, IdentityHashMap map, HeapObject member,
      MethodNode parent, MethodRef parentThread, Object[] path, boolean firstLevel,
      Object[] filterElements) {
    ThreadTrace trace = member.trace;
    if (trace == null) {
      return;
    }
    FrameInfo[] stack = trace.frames;
    int stackSize = stack.length;

    if (stackSize > 0 && path.length <= stackSize) {
      collectFromPath(memory, map, member, parent, stack, path, firstLevel, filterElements);
    }
  }

  /**
   * path holds the expanded element first and the root last. The object qualifies only if its
   * first frame is the root's method and each later frame i matches the MethodNode i steps below
   * the root; for example path [B node, A root] needs stack[0] A and stack[1] B, and the object
   * then lands at depth 2.
   */
  private static void collectFromPath(MemorySession memory, IdentityHashMap map, HeapObject member,
      MethodNode parent, FrameInfo[] stack, Object[] path, boolean firstLevel, Object[] filterElements) {

    Object firstElement = path[path.length - 1];
    MethodRef parentMethod = null;
    if (firstElement instanceof MethodStats) {
      parentMethod = ((MethodStats) firstElement).method;
    } else if (firstElement instanceof MethodNode) {
      MethodNode pthread = (MethodNode) firstElement;
      if (MethodNode.getMethodStats(pthread) != null) {
        parentMethod = MethodNode.getMethodStats(pthread).method;
      }
    }

    if (stack[0].method != parentMethod) {
      return;
    }

    // check that the stack follows the expanded path
    for (int i = 1; i < path.length; i++) {
      MethodNode node = (MethodNode) path[path.length - i - 1];
      if (MethodNode.getMethodStats(node) == null || stack[i].method != MethodNode.getMethodStats(node).method) {
        return;
      }
    }
      
    // The stack and the selection filter items go through isVisible before the object is counted.
    if (isVisible(null, stack, filterElements)) {
      addAtDepth(memory, map, member, parent, stack, path.length, firstLevel);
    }
  }

  /**
   * At depth d the child is the method of frame d, merged by its MethodStats so objects sharing
   * that frame sum in one node; once the stack is used up, the object counts toward its thread
   * instead. A three-frame stack under a two-level path adds to frame 2's node, under a
   * three-level path to its thread's node.
   */
  private static void addAtDepth(MemorySession memory, IdentityHashMap map, HeapObject member,
      MethodNode parent, FrameInfo[] stack, int depth, boolean firstLevel) {
    if (depth < stack.length) {
      MethodRef method = stack[depth].method;
      MethodStats ownerStats = memory.getOrCreateMethodEntry(method);
      MethodNode owner = getOrCreateNode(map, ownerStats, parent, firstLevel);
      addToNode(owner, member);
    } else {
      addToClassNode(getOrCreateClassNode(map, memory.getOrCreateThreadEntry(member.trace.thread)
          , firstLevel), member);
    }
  }

  /**
   * Same accounting as accumulate: bytes into the depth count, one instance into the line count.
   */
  private static void addToNode(MethodNode node, HeapObject member) {
    MethodNode.setDepthCount(node, MethodNode.getDepthCount(node) + member.size);
    MethodNode.setLineCount(node, MethodNode.getLineCount(node) + 1);
  }

  /**
   * Adds the object's size to the group's bytes and one to its instance count.
   */
  private static void addToClassNode(ClassGroupNode node, HeapObject member) {
    ClassGroupNode.setBytes(node, ClassGroupNode.totalBytes(node) + member.size);
    ClassGroupNode.setInsts(node, ClassGroupNode.totalInsts(node) + 1);
  }

  /**
   * Keyed by the MethodStats instance; parent is recorded only when the node is first created.
   */
  private static MethodNode getOrCreateNode(IdentityHashMap map, MethodStats entry, MethodNode parent,
      boolean firstLevel) {
    Object key = entry;
    MethodNode node = (MethodNode) map.get(key);
    if (node == null) {
      node = new MethodNode(entry, parent);
      map.put(key, node);
    }
    return node;
  }

  /**
   * Thread groups share the map with method nodes, keyed by ThreadRecord, so each thread appears
   * once among the children.
   */
  private static ClassGroupNode getOrCreateClassNode(IdentityHashMap map, ThreadRecord entry,
      boolean firstLevel) {
    Object key = entry;
    ClassGroupNode node = (ClassGroupNode) map.get(key);
    if (node == null) {
      node = new ClassGroupNode(entry);
      map.put(key, node);
    }
    return node;
  }

  /**
   * Sets the class, package and loader column icons on the item and returns the allocation icon
   * for the row.
   */
  private static Image setClassImages(TreeItem item, MethodStats entry) {
    item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif"));
    item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
    item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif"));
    Image result = UIImage.getImage("icons/obj16/alloc.gif");
    return result;
  }

  /**
   * Top-level nodes, which have no parent, get the allocation icon like MethodStats rows; nested
   * nodes get the arrow icon.
   */
  private static Image setNodeImages(TreeItem item, MethodNode value) {
    item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif"));
    item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
    item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif"));
    Image result = MethodNode.getParent(value) == null ? UIImage.getImage("icons/obj16/alloc.gif")
        : UIImage.getImage("icons/obj16/arrow_nw.gif");
    return result;
  }

  /**
   * Summary row: columns 4 to 11 pass the session total and the accumulated value of the shown
   * rows to toTotalString, each adding the system thread part when showAll, the view's
   * showSystemThreads, is set.
   */
  private static String getRowColumnText(MethodStatsAccumulator summary, int column,
      MemorySession memory, boolean showAll) {
    switch (column) {
      case 0:
        return summary.toString();
      case 1:
      case 2:
      case 3:
        return "";
      case 4:
        return MethodStatsAccumulator.toTotalString(memory.liveBytes + (showAll ?
                memory.sysLiveBytes : 0), MethodStatsAccumulator.getLiveBytes(summary) +
                (showAll ? MethodStatsAccumulator.getSysLiveBytes(summary) : 0));
      case 5:
        return MethodStatsAccumulator.toTotalString(memory.liveInsts + (showAll ?
                memory.sysLiveInsts : 0), MethodStatsAccumulator.getLiveInsts(summary) +
                (showAll ? MethodStatsAccumulator.getSysLiveInsts(summary) : 0));
      case 6:
        return MethodStatsAccumulator.toTotalString(memory.freedBytes + (showAll ?
                memory.sysFreedBytes : 0L), MethodStatsAccumulator.getFreedBytes(summary) +
                (showAll ? MethodStatsAccumulator.getSysFreedBytes(summary) : 0L));
      case 7:
        return MethodStatsAccumulator.toTotalString(memory.freedInsts + (showAll ?
                memory.sysFreedInsts : 0L), MethodStatsAccumulator.getFreedInsts(summary) +
                (showAll ? MethodStatsAccumulator.getSysFreedInsts(summary) : 0L));
      case 8:
        return MethodStatsAccumulator.toTotalString(memory.diffLiveBytes + (showAll ?
                memory.sysDiffLiveBytes : 0), MethodStatsAccumulator.getDiffLiveBytes(summary) +
                (showAll ? MethodStatsAccumulator.getSysDiffLiveBytes(summary) : 0));
      case 9:
        return MethodStatsAccumulator.toTotalString(memory.diffLiveInsts + (showAll ?
                memory.sysDiffLiveInsts : 0), MethodStatsAccumulator.getDiffLiveInsts(summary) +
                (showAll ? MethodStatsAccumulator.getSysDiffLiveInsts(summary) : 0));
      case 10:
        return MethodStatsAccumulator.toTotalString(memory.diffFreedBytes + (showAll ?
                memory.sysDiffFreedBytes : 0L), MethodStatsAccumulator.getDiffFreedBytes(summary) +
                (showAll ? MethodStatsAccumulator.getSysDiffFreedBytes(summary) : 0L));
      case 11:
        return MethodStatsAccumulator.toTotalString(memory.diffFreedInsts + (showAll ?
                memory.sysDiffFreedInsts : 0L), MethodStatsAccumulator.getDiffFreedInsts(summary) +
                (showAll ? MethodStatsAccumulator.getSysDiffFreedInsts(summary) : 0L));
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * Total row: only live and freed session totals are shown, and the diff columns stay blank.
   */
  private static String getSummaryColumnText(ViewTotal summary, int column,
      MemorySession memory, boolean showAll) {
    switch (column) {
      case 0:
        return summary.toString();
      case 1:
      case 2:
      case 3:
        return "";
      case 4:
        return ProfilerUtils.numberFormat.format(memory.liveBytes + (showAll ? memory.sysLiveBytes : 0));
      case 5:
        return ProfilerUtils.numberFormat.format(memory.liveInsts + (showAll ? memory.sysLiveInsts : 0));
      case 6:
        return ProfilerUtils.numberFormat.format(memory.freedBytes + (showAll ? memory.sysFreedBytes : 0L));
      case 7:
        return ProfilerUtils.numberFormat.format(memory.freedInsts + (showAll ? memory.sysFreedInsts : 0L));
      case 8:
      case 9:
      case 10:
      case 11:
         return "";
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * The name column uses MethodRef.format with the passed flags, and the class column shows the
   * full class name when showParams is set, otherwise the simple one. A null method shows the
   * unknown method text in all four text columns; numeric columns add system thread counts when
   * showAll is set.
   */
  private static String getObjectColumnText(MethodStats entry, int column, boolean showParams,
      boolean showInstances, boolean showSize, boolean showAll) {
    switch (column) {
      case 0:
        return entry.method == null ? NLSMessages.unknownMethod : entry.method.format(
            showParams, showInstances, showSize, true);
      case 1:
        return entry.method == null ? NLSMessages.unknownMethod : showParams ?
                entry.method.getClassFullName() : entry.method.getClassSimpleName();
      case 2:
        return entry.method == null ? NLSMessages.unknownMethod :
            MethodRef.packageOf(entry.method);
      case 3:
        return entry.method == null ? NLSMessages.unknownMethod :
            MethodRef.loaderOf(entry.method);
      case 4:
        return ProfilerUtils.numberFormat.format(entry.liveBytes + (showAll ? entry.sysLiveBytes : 0));
      case 5:
        return ProfilerUtils.numberFormat.format(entry.liveInsts + (showAll ? entry.sysLiveInsts : 0));
      case 6:
        return ProfilerUtils.numberFormat.format(entry.freedBytes + (showAll ? entry.sysFreedBytes : 0L));
      case 7:
        return ProfilerUtils.numberFormat.format(entry.freedInsts + (showAll ? entry.sysFreedInsts : 0L));
      case 8:
        return ProfilerUtils.numberFormat.format(entry.diffLiveBytes + (showAll ? entry.sysDiffLiveBytes : 0));
      case 9:
        return ProfilerUtils.numberFormat.format(entry.diffLiveInsts + (showAll ? entry.sysDiffLiveInsts : 0));
      case 10:
        return ProfilerUtils.numberFormat.format(entry.diffFreedBytes + (showAll ? entry.sysDiffFreedBytes : 0L));
      case 11:
        return ProfilerUtils.numberFormat.format(entry.diffFreedInsts + (showAll ? entry.sysDiffFreedInsts : 0L));
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * A node with null stats, the bucket for objects with empty stacks, shows the unknown method
   * text. Only size, from the depth count, and instances, from the line count, have values; the
   * freed and diff columns stay blank.
   */
  private static String getNodeColumnText(MethodNode node, int column, boolean showParams,
      boolean showInstances, boolean showSize, boolean showAll) {
    switch (column) {
      case 0:
        return MethodNode.getMethodStats(node) == null ? NLSMessages.unknownMethod :
                MethodNode.getMethodStats(node).method.format(showParams, showInstances, showSize, true);
      case 1:
        return MethodNode.getMethodStats(node) == null ? NLSMessages.unknownMethod :
                    showParams ? MethodNode.getMethodStats(node).method.getClassFullName() : MethodNode
                        .getMethodStats(node).method.getClassSimpleName();
      case 2:
        return MethodNode.getMethodStats(node) == null ? NLSMessages.unknownMethod :
            MethodRef.packageOf(MethodNode.getMethodStats(node).method);
      case 3:
        return MethodNode.getMethodStats(node) == null ? NLSMessages.unknownMethod :
            MethodRef.loaderOf(MethodNode.getMethodStats(node).method);
      case 4:
        return ProfilerUtils.numberFormat.format(MethodNode.getDepthCount(node));
      case 5:
        return ProfilerUtils.numberFormat.format(MethodNode.getLineCount(node));
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        return "";
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * Thread group rows label column 0 with their thread record and show only size and instance
   * totals.
   */
  private static String getClassColumnText(ClassGroupNode node, int column) {
    switch (column) {
      case 0:
        return ClassGroupNode.getThreadStats(node).toString();
      case 1:
      case 2:
      case 3:
        return "";
      case 4:
        return ProfilerUtils.numberFormat.format(ClassGroupNode.totalBytes(node));
      case 5:
        return ProfilerUtils.numberFormat.format(ClassGroupNode.totalInsts(node));
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        return "";
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * Numeric values matching getObjectColumnText; the text columns 0 to 3 fall into the default
   * branch and throw.
   */
  private static long getObjectColumnValue(MethodStats entry, int column, boolean showAll) {
    switch (column) {
      case 4:
        return entry.liveBytes + (showAll ? entry.sysLiveBytes : 0);
      case 5:
        return entry.liveInsts + (showAll ? entry.sysLiveInsts : 0);
      case 6:
        return entry.freedBytes + (showAll ? entry.sysFreedBytes : 0L);
      case 7:
        return entry.freedInsts + (showAll ? entry.sysFreedInsts : 0L);
      case 8:
        return entry.diffLiveBytes + (showAll ? entry.sysDiffLiveBytes : 0);
      case 9:
        return entry.diffLiveInsts + (showAll ? entry.sysDiffLiveInsts : 0);
      case 10:
        return entry.diffFreedBytes + (showAll ? entry.sysDiffFreedBytes : 0L);
      case 11:
        return entry.diffFreedInsts + (showAll ? entry.sysDiffFreedInsts : 0L);
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * Only size and instance values; the other numeric columns report 0.
   */
  private static long getNodeColumnValue(MethodNode node, int column) {
    switch (column) {
      case 4:
        return MethodNode.getDepthCount(node);
      case 5:
        return MethodNode.getLineCount(node);
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        return 0;
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }

  /**
   * Thread group values mirror getClassColumnText: bytes and instances, 0 elsewhere.
   */
  private static long getClassColumnValue(ClassGroupNode node, int column) {
    switch (column) {
      case 4:
        return ClassGroupNode.totalBytes(node);
      case 5:
        return ClassGroupNode.totalInsts(node);
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        return 0;
      default:
        throw new IllegalArgumentException("Unknown memory hot spots view column index: " +
                column);
    }
  }
}
