package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.heap.ThreadRecord;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.control.TempClearAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowMemCallTreeAction;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.LimitedList;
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
 * A memory call tree whose nodes are grouped by class loader.
 * <p>
 * The root nodes are threads; below them the memory call tree is shown as a chain of loader nodes
 * carrying the accumulated values of the allocations made through them.
 */
public final class BundlesMemCallTreeView extends AbstractFilterView implements TreeContentHandler, IShowInSource, IShowInTargetList {

  /** Fully qualified class name */
  public static final String className = BundlesMemCallTreeView.class.getName();

  /**
   * The array of tree table columns.
   */
  private static final ColumnDef[] columns = new ColumnDef[] {
    new ColumnDef(NLSMessages.bundlesViewColName, 600, 0, true),
    new ColumnDef(NLSMessages.bundlesViewColSize, 70, 1, true),
    new ColumnDef(NLSMessages.bundlesViewColInsts, 70, 1, true)
  };

  /**
   * The sorters for the tree table columns.
   */
  private static final ColumnInfo[] columnSorters = new ColumnInfo[] {
    new ColumnInfo(1), new ColumnInfo(1)
  };

  /** The settings of the tree table. */
  private static final TreeTableConfig tableSettings = new TreeTableConfig(columns, columnSorters, true, false);

  /** The tree table of this bundles memory call tree view. */
  private TreeTable treeTable;

  /** Specifies whether the content is filtered by filter criteria. */
  private boolean filtering = false;

  /** The memory session of the current display; the same object as dataSource. */
  private MemorySession memorySession;

  /** The filter enablement states, indexed as described at enabledAll. */
  private final boolean[] columnEnabled = filterEnabled;

  public BundlesMemCallTreeView() {
    TempClearAction.create("Memory", this);
  }

  public void createPartControl(Composite parent) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.bundles_mem_call_tree_view");
    super.createPartControl(parent);

    updateMenus();

    this.treeTable = new TreeTable(className, parent, tableSettings, this);

    ViewUpdateScheduler.addListener(this); addPreferenceListener();

    // Let register the view as listener for profiler.
    setTarget(ProfilerTarget.getInstance());

    // Let register the view as part listener for use in 'Show In' menu.
    this.getViewSite().getPage().addPartListener(this);
  }

  public void dispose() {
    this.treeTable.dispose();
    ViewUpdateScheduler.removeListener(this); removePreferenceListener();

    super.dispose();
  }

  public void preferenceChanged(PropertyChangeEvent event) {
    handlePreferenceChange(event, treeTable, -1, -1, -1, -1);
    handleMemoryFilterChange(event);
  }

  public boolean canHandle(int qualifier) {
    // Refresh the memory session shown by this view.
    this.memorySession = this.methodFilter == null ? null : this.methodFilter.getBuffer();
    this.session = this.dataSource = this.memorySession;

    return super.canHandle(qualifier);
  }

  public TreeTable getTreeTable() {
    return this.treeTable;
  }

  Control getControl() {
    return this.treeTable == null ? null : this.treeTable.getTree();
  }

  /**
   * @return the element of the selected tree item
   */
  public Object getSelectedElement() {
    return getSelectedData(this.treeTable);
  }

  /**
   * The path to the selected object instance is made of [Thread, Loader, ...].
   * The path to the selected method and frame is made of [Thread, Loader, ...].
   * The path to selected call tree item is made of [Thread, ...].
   * @param parentElement - a valid element
   * @return the number of child elements
   */
  public int indexOf(Object parentElement) {
    if (parentElement instanceof ThreadInfo) {
      return locateItems(this.treeTable, new Object[] {parentElement});
    }

    if (parentElement instanceof HeapObject) {
      // pathOfObject returns null for an instance without a call target, and that null is passed
      // on to childCountOf.
      Object[] path = pathOfObject((HeapObject)parentElement);

      return locateItems(this.treeTable, path);
    }

    if (parentElement instanceof MethodSelection) {
      Object[] path = pathOfMethod((MethodSelection)parentElement);

      return locateItems(this.treeTable, path);
    }

    if (parentElement instanceof FrameSelection) {
      Object[] path = pathOfFrame((FrameSelection)parentElement);

      return locateItems(this.treeTable, path);
    }

    // A CallTrace stores the thread separately from its loaders. The tree path always starts
    // with the thread, followed by the loaders ordered from the thread downward.
    if (parentElement instanceof CallTrace) {
      CallTrace itemSelection = (CallTrace)parentElement;
      // Copy the base element and its ancestor elements into one array.
      Object[] e = new Object[itemSelection.entries.length + 1];
      e[0] = itemSelection.thread;
      // In a leaf-rooted item the loaders are already in thread-to-leaf order and are copied as
      // they are.
      if (itemSelection.bottomUp) { // Leaf-rooted call tree.
        for (int i = 0; i < itemSelection.entries.length; i++) {
          e[i + 1] = itemSelection.entries[i];
        }
      } else { // Thread-rooted call tree.
        // In a thread-rooted item the loaders are reversed. For example, loaders [L0, L1, L2] give
        // the path [thread, L2, L1, L0].
        for (int i = itemSelection.entries.length - 1; i >= 0; i--) {
          e[itemSelection.entries.length - i] = itemSelection.entries[i];
        }
      }

      return locateItems(this.treeTable, e);
    }

    // Unsupported element.
    // Choose a default number of subnodes.
    return 1;
  }

  /**
   * The path to the object instance is made of [Thread, Loader, ...].
   * @return a valid copy of the path to the object instance, or <code>null</code> if it has no call target
   */
  private static Object[] pathOfObject(HeapObject objInstance) {
    StackTrace target = objInstance.trace;
    if (target != null) {
      List/*<LoaderInfo>*/ path = loadersOf(target.frames);
      // Inserting the thread at index 0 gives the [Thread, Loader, ...] order that tree paths use.
      path.add(0, target.thread); // The root thread is in the first place.

      Object[] e = path.toArray(new Object[path.size()]);

      return e;
    }

    return null;
  }

  /**
   * The path to the method is made of [Thread, Loader, ...].
   * @return a valid copy of the path down to the method.
   */
  private static Object[] pathOfMethod(MethodSelection methodSelection) {
    List/*<LoaderInfo>*/ path = loadersOf(methodSelection.methods);
    path.add(0, methodSelection.trace);

    Object[] e = path.toArray(new Object[path.size()]);

    return e;
  }

  /**
   * The path to the frame is made of [Thread, Loader, ...].
   * @return a valid copy of the path down to the frame.
   */
  private static Object[] pathOfFrame(FrameSelection frameSelection) {
    List/*<LoaderInfo>*/ path = loadersOf(frameSelection.frames);
    path.add(0, frameSelection.trace);

    Object[] e = path.toArray(new Object[path.size()]);

    return e;
  }

  /**
   * @param frames - a valid array of stack frames or methods
   * @return a valid list of the loaders of the specified frames, from the last frame to the first one
   */
  private static List loadersOf(Object[] frames) {
    List/*<LoaderInfo>*/ path = new ArrayList();
    LoaderInfo prevLoader = null;
    // Frames are visited from the last to the first, so the path starts at the outermost loader,
    // the same order the tree nests loader nodes below the thread.
    for (int i = frames.length - 1; i >= 0; i--) {
      // Entries may be StackFrame objects, whose method may be null, or StackFrame2 methods
      // directly. Any other entry adds no loader.
      MethodRef objK = null;
      Object objElk = frames[i];

      // Search the method that corresponds to the frame.
      if (objElk instanceof FrameInfo) {
        FrameInfo frame = (FrameInfo)objElk;
        if (frame.method != null) {
          objK = frame.method;
        }
      } else if (objElk instanceof MethodRef) {
        objK = (MethodRef)objElk;
      }

      if (objK != null) {
        LoaderInfo loader = LoaderInfo.loaderOf(objK);
        if (loader == null) {
          // The system loader.
          loader = LoaderInfo.getSystemLoader();
        }

        // Include the loader in the path only if is different from the previous one.
        if (loader != prevLoader) {
          path.add(loader);
          prevLoader = loader;
        }
      }
    }

    return path;
  }

  /**
   * @param elObj1 - a valid element
   * @param elObj2 - a valid element
   * @return whether the specified elements are considered to be equal
   */
  boolean isSameItem(Object elObj1, Object elObj2) {
    // Thread nodes, whether plain ThreadStats or BundleNode wrappers, are equal to the ThreadInfo
    // they report on, so paths expressed with ThreadInfo can be located in the tree.
    if (elObj1 instanceof ThreadRecord) {
      if (((ThreadRecord)elObj1).thread == elObj2) {
        return true;
      }

      return false;
    }
    if (elObj1 instanceof ChildTotals) {
      if (((ChildTotals)elObj1).target.thread == elObj2) {
        return true;
      }

      return false;
    }
    if (elObj1 instanceof ThreadCountEntry) {
      ThreadCountEntry itemNd = (ThreadCountEntry)elObj1;
      LoaderInfo loader = ThreadCountEntry.getThread(itemNd);
      // Note, the system loader is represented by LoaderInfo with "null" class loader.
      if (loader == null && elObj2 instanceof LoaderInfo && ((LoaderInfo)elObj2).object == null) {
        return true;
      }

      if (ThreadCountEntry.getThread(itemNd) == elObj2) {
        return true;
      }
      return false;
    }

    if (elObj1 == elObj2) {
      return true;
    }

    return false;
  }

  public String getViewName() {
    return "Memory";
  }

  public boolean hasElements(Object[] parentElements) {
    Object[] e = loadElements(parentElements, true);

    // Both null and an empty array mean the element has no content.
    return e == null || e.length == 0 ? false : true;
  }

  /**
   * @param parentElements - the path to the parent element or <code>null</code> if the root elements are desired
   * @return the child elements of the specified parent element
   */
  public Object[] getElements(Object[] parentElements) {
    return loadElements(parentElements, false);
  }

  private Object[] loadElements(Object[] parentElements, boolean forChildren) {
    // Any reload of elements counts as a refresh of the view content.
    this.dirty = false;

    if (parentElements == null) { //Root elements.
      if (this.methodFilter != null) {
        synchronized (this.methodFilter.getLock()) {
          if (!this.methodFilter.isEmpty()) {
            return placeholderItems;
          }
        }
      }

      // The filtering flag is set here before the root is built and read again when cell texts are
      // produced.
      filtering = this.treeTable.hasActiveFilter();

      Object[] nsrc = getLabeledItems(memorySession, notStartedItems, NLSMessages.memViewNotStopped);
      if (nsrc != null) {
        // An appropriate message is available.
        return nsrc;
      }

      // Keep the session values stable while the root nodes are built.
      synchronized (methodFilter.getLock()) {
        return buildRoot();
      }

    } else {
      // parentElements[0] decides which builder runs. A thread or bundle node yields the first
      // loader level, and an ItemNode yields the loader level below that node.
      if (parentElements[0] instanceof ThreadRecord) {
        return pathsOfStats((ThreadRecord)parentElements[0], getFilter(), forChildren);

      } else if (parentElements[0] instanceof ChildTotals) {
        return pathsOfStats(((ChildTotals)parentElements[0]).target, getFilter(), forChildren);

      } else if (parentElements[0] instanceof ThreadCountEntry) {
        return pathsOfItems(parentElements, getFilter(), forChildren);
      }

      // Unsupported parent elements.
      return null;
    }
  }

  public Image getColumnImage(Object obj, TreeItem item) {
    if (obj instanceof ThreadRecord || obj instanceof ChildTotals) {
      return UIImage.getImage("icons/obj16/thread_obj.gif");

    } else if (obj instanceof ThreadCountEntry) {
      return UIImage.getImage(ThreadCountEntry.isOwned((ThreadCountEntry)obj) ? "icons/obj16/alloc.gif" : "icons/obj16/arrow_se.gif");
    }

    return this.getImage(obj);
  }

  /**
   * @return the table column text for the specified view model object and column index
   */
  public String getColumnText(Object obj1, Object obj2, int columnIndex) {
    if (obj1 instanceof ThreadRecord) {
      return getColumnText((ThreadRecord)obj1, columnIndex);

    } else if (obj1 instanceof ChildTotals) {
      return getColumnText((ChildTotals)obj1, columnIndex);

    } else if (obj1 instanceof MonitorAccumulator) {
      return getColumnText((MonitorAccumulator)obj1, columnIndex, memorySession, this.showSystemThreads, filtering);

    } else if (obj1 instanceof ThreadCountEntry) {
      return getColumnText((ThreadCountEntry)obj1, columnIndex);
    }

    // Unknown element.
    return columnIndex == 0 ? obj1.toString() : "";
  }

  public boolean isColumnSelected(Object elObj, Object object, int columnIndex) {
    // ItemNodes are editable only in the size and count columns. Every other element is editable
    // in any column.
    if (elObj instanceof ThreadCountEntry && columnIndex != 1 && columnIndex != 2) {
      return false;
    }
    return true;
  }

  /**
   * @return the value of table column for the specified view model object and column index
   */
  public long getColumnValue(Object obj1, Object obj2, int columnIndex) {
    if (obj1 instanceof ThreadRecord) {
      return getColumnValue((ThreadRecord)obj1, columnIndex);
    } else if (obj1 instanceof ChildTotals) {
      return getColumnValue((ChildTotals)obj1, columnIndex);
    }

    if (obj1 instanceof ThreadCountEntry) {
      return getColumnValue((ThreadCountEntry)obj1, columnIndex);
    }

    // Unknown element.
    return 0;
  }

  public void fillContextMenu(IMenuManager menu) {
    TreeItem[] selectedItems = treeTable.getTree().getSelection();
    // Actions are built for a single tree item only, so a multiple or empty selection produces no
    // menu entries.
    if (selectedItems.length != 1) {
      // Context menu doesn't support multi-selection.
      return;
    }

    // One item is selected in the tree.
    Object selectedObj = selectedItems[0].getData();
    if (selectedObj instanceof ThreadCountEntry) {
      MenuManager menuMgr = new MenuManager(NLSMessages.treeTableGoToAction);
      menu.add(menuMgr);

      LoaderInfo loader = ThreadCountEntry.getThread((ThreadCountEntry)selectedObj);
      // A null node loader is shown and searched as the system loader, so the actions always
      // receive a non-null loader.
      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }

      if (this.currentSource != null && this.currentSource.getStatistics().isEmpty()) {
        menuMgr.add(new FindInBundlesAction(this.treeTable, loader));
        CallTrace pathItem = pathItemOf(selectedItems[0]);
        menuMgr.add(new ShowMemCallTreeAction(pathItem));
        // The session is read under the module lock, so it cannot close between the null or closed
        // check and adding the action.
        synchronized (this.methodFilter.getLock()) {
          RealTimeSession session = this.methodFilter.getTable();
          if (session != null && !session.isRunning()) {
            menuMgr.add(new FindInBundlesCpuCallTreeAction(this.treeTable, pathItem));
          }
        }
      }

    } else if (selectedObj instanceof ThreadRecord) {
      addThreadMenu(menu, (ThreadRecord)selectedObj);
    } else if (selectedObj instanceof ChildTotals) {
      addThreadMenu(menu, ((ChildTotals)selectedObj).target);
    }
  }

  private void addThreadMenu(IMenuManager menu, ThreadRecord node) {
    MenuManager menuMgr = new MenuManager(NLSMessages.treeTableGoToAction);
    menu.add(menuMgr);

    ThreadInfo thread = node.thread;
    menuMgr.add(new FindInMemCallTreeAction(this.treeTable, thread));
    if (this.currentSource != null && this.currentSource.getStatistics().getCursor() != null) {
      menuMgr.add(new FindInThreadsAction(this.treeTable, thread));
    }
  }

  /**
   * Returns a <code>CallTrace</code> that represents the path to the specified tree item.
   * @param item - a tree item
   * @return a <code>CallTrace</code> encoding the path to the specified tree item,
   *         or <code>null</code> if no thread node has been found
   */
  private static CallTrace pathItemOf(TreeItem item) {
    // Paths built here are always leaf-rooted, so the loaders are collected from the node nearest
    // the thread down to the selected node.
    boolean isLeafCallTree = true;
    ArrayList/*<LoaderInfo>*/ pathFromLeaf = new ArrayList();
    ThreadInfo thread = null;
    TreeItem itemIt = item;
    // The walk stops at the first thread or bundle node. An item holding any other data does not
    // advance itemIt.
    while (itemIt != null) {
      Object selectedObj = itemIt.getData();
      if (selectedObj instanceof ThreadCountEntry) {
        // Insertion at index 0 while walking up from the selected item leaves the list ordered
        // from the thread downward.
        pathFromLeaf.add(0, ThreadCountEntry.getThread((ThreadCountEntry)selectedObj));

        itemIt = itemIt.getParentItem();

      } else if (selectedObj instanceof ThreadRecord) {
        thread = ((ThreadRecord)selectedObj).thread;
        break;
      } else if (selectedObj instanceof ChildTotals) {
        thread = ((ChildTotals)selectedObj).target.thread;
        break;
      }
    }

    // Without a thread ancestor no path can be formed, so null is returned.
    if (thread != null) {
      LoaderInfo[] loaders = (LoaderInfo[])pathFromLeaf.toArray(new LoaderInfo[pathFromLeaf.size()]);

      return new CallTrace(isLeafCallTree, thread, loaders);
    }
    return null;
  }

  public void refreshItem(Object element, int columnIndex) {}

  public boolean setSorted(int qualifiers, boolean on) {
    return false;
  }

  public ShowInContext getShowInContext() {
    Object selectedObj = getSelectedElement();

    if (selectedObj instanceof ThreadCountEntry) {
      LoaderInfo loader = ThreadCountEntry.getThread((ThreadCountEntry)selectedObj);
      // The system loader is passed instead of null so that the receiving view gets a loader
      // object.
      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }

      return new ShowInContext(loader, null);
    }

    if (selectedObj instanceof ThreadRecord) {
      ThreadInfo thread = ((ThreadRecord)selectedObj).thread;

      return new ShowInContext(thread, null);
    }

    if (selectedObj instanceof ChildTotals) {
      ThreadInfo thread = ((ChildTotals)selectedObj).target.thread;

      return new ShowInContext(thread, null);
    }

    return null;
  }

  public String[] getShowInTargetIds() {
    ArrayList/*<String>*/ ids = new ArrayList();

    Object selectedObj = getSelectedElement();
    if (selectedObj instanceof ThreadCountEntry) {
      // Loader nodes can be shown in the bundles view only when the connection reports bundle
      // support. Thread nodes can always go to the memory call tree, and to the threads view only
      // when threads are supported.
      if (this.currentSource != null && this.currentSource.getStatistics().isEmpty()) {
        ids.add(BundlesView.className);
      }
    } else if (selectedObj instanceof ThreadRecord || selectedObj instanceof ChildTotals) {
      ids.add(MemCallTreeView.viewId);
      if (this.currentSource != null && this.currentSource.getStatistics().getCursor() != null) {
        ids.add(ThreadsView.className);
      }
    }

    return (String[])ids.toArray(new String[ids.size()]);
  }

  private LimitedList getFilter() {
    return createFilter(0);
  }

  /**
   * The root nodes are a MonitorAccumulator object holding the totals, followed by the thread nodes.
   */
  private Object[] buildRoot() {
    // A null or empty session gives null roots rather than NO_RESULTS.
    if (this.memorySession != null && !this.memorySession.isRunning()) {
      MonitorAccumulator totals = new MonitorAccumulator(0);

      // An array of int used to pass the totalThreads variable by reference.
      int[] totalThreads = new int[1];
      List/*<Object>*/ userItems = collectItems(totals, totalThreads);
      // A null list means the module has no results, which is reported as NO_RESULTS and not as an
      // empty tree.
      if (userItems == null) {
        return placeholderItems;
      } else {
        totals.setTotal(totalThreads[0]);
      }

      // The total item is placed first.
      userItems.add(0, totals);

      return userItems.toArray();
    }
    return null;
  }

  /**
   * @param totals - a valid MonitorAccumulator object
   * @param totalThreads - an int array whose first element receives the number of counted threads
   * @return the child nodes of the root node, or <code>null</code> if there are no results
   */
  private List collectItems(MonitorAccumulator totals, int[] totalThreads) {
    // The counter is cleared first, so a caller never sees a stale count when no results are
    // returned.
    totalThreads[0] = 0;

    if (!hasCpuEntries(this.methodFilter)) {
      return null;
    }

    LimitedList filter = this.getFilter();
    filtering = filter != null || this.treeTable.hasActiveFilter();
    // All the memory columns are enabled.
    boolean needNoItems = this.columnEnabled[0] && this.columnEnabled[2] && this.columnEnabled[1] && this.columnEnabled[3];

    List/*<Object>*/ userItems = new ArrayList/*<Object>*/(memorySession.getThreadCount());
    for (Enumeration stats = this.memorySession.getThreads(); stats.hasMoreElements();) {
      ThreadRecord threadStats = (ThreadRecord)stats.nextElement();
      // Skip system threads unless they are shown, and threads without memory usage.
      if (!this.showSystemThreads && (threadStats.thread == null || threadStats.thread.isSystem()) || threadStats.liveBytes <= 0 && threadStats.liveInsts <= 0) {
        continue;
      }

      totalThreads[0]++;

      // Determine whether the thread content matches the filter criteria.
      Object[] validNodes = filtering ? pathsOfStats(threadStats, filter, false) : null;

      // While filtering, a thread with no matching loader nodes is dropped entirely.
      if (this.filtering && validNodes == null) {
        continue;
      }

      boolean matches = true;
      if (filter == null) {
        if (needNoItems) {
          matches = !this.filtering || this.treeTable.matchesAll(threadStats, null);
          if (matches) {
            MonitorAccumulator.accumulate(totals, threadStats);
            userItems.add(threadStats);
          }
          continue;
        }

        // Without filtering the loader nodes have not been computed yet. A thread with none is
        // left out of the tree.
        if (validNodes == null) {
          validNodes = pathsOfStats(threadStats, filter, false);
        }

        if (validNodes == null) {
          continue;
        }

        // A BundleNode wraps the thread statistics together with its loader children, so its
        // totals reflect only the allocations that were grouped.
        ChildTotals bundle = new ChildTotals(threadStats);
        bundle.accumulate(validNodes);

        matches = !this.filtering || this.treeTable.matchesAll(bundle, null);
        if (matches) {
          MonitorAccumulator.accumulateEntry(totals, bundle);
          userItems.add(bundle);
        }

      } else if (validNodes != null && validNodes.length != 0) {
        ChildTotals bundle = new ChildTotals(threadStats);
        bundle.accumulate(validNodes);

        if (this.treeTable.matchesAll(bundle, null)) {
          MonitorAccumulator.accumulateEntry(totals, bundle);
          userItems.add(bundle);
        }
      }
    }

    return userItems;
  }

  /**
   * @param threadStats - the statistics of the thread whose allocations are grouped
   * @param filter - the class filter or <code>null</code>
   * @return the loader nodes directly below the thread node, or <code>null</code> if there are none
   */
  private Object[] pathsOfStats(ThreadRecord threadStats, LimitedList filter, boolean filtered) {
    // The object queues and statistics are read under the module lock so that the loader nodes are
    // built from one consistent state.
    synchronized (this.methodFilter.getLock()) {
      // Nodes are keyed by LoaderInfo identity, so each loader object yields one child node that
      // accumulates every allocation grouped into it.
      IdentityHashMap/*<LoaderInfo, ItemNode>*/ traces = new IdentityHashMap/*<LoaderInfo, ItemNode>*/();

      // Live objects are scanned only when a live column (0 or 2) is enabled, and the other
      // objects only when column 1 or 3 is enabled.
      if (this.columnEnabled[0] || this.columnEnabled[2]) {
        addTraceEntries(threadStats, traces, filter, true, this.memorySession.getLiveObjects());
      }
      if (this.columnEnabled[1] || this.columnEnabled[3]) {
        addTraceEntries(threadStats, traces, filter, false, this.memorySession.getTempObjects());
      }

      // The tree table filter can drop nodes. The result is null when none remain, and callers
      // treat null as no children.
      Object[] paths = trimToLength(traces.values().toArray(), null);
      return paths;
    }
  }

  /**
   * @param queue - ObjectInstance elements
   */
  private void addTraceEntries(ThreadRecord threadStats, IdentityHashMap/*<LoaderInfo, ThreadCountEntry>*/ traces, LimitedList filter,
                               boolean lives, Enumeration/*<ObjectInstance>*/ queue) {

    for (; queue.hasMoreElements();) {
      HeapObject objInst = (HeapObject)queue.nextElement();

      // Only instances with a call target, allocated by this thread and counted in an enabled
      // column, are grouped.
      if (objInst.trace == null || threadStats.thread != objInst.trace.thread || !enabledAll(lives, objInst.isMarked)) {
        continue;
      }

      FrameInfo frames[] = objInst.trace.frames;
      // An allocation without frames has no loader chain, so without a class filter it is counted
      // on the system loader node, which is marked as a leaf at once.
      if (filter == null && frames.length == 0) {
        // Allocations without frames are counted on the system loader.
        LoaderInfo loader = LoaderInfo.getSystemLoader();

        ThreadCountEntry nd = (ThreadCountEntry)traces.get(loader);
        if (nd == null) {
          nd = new ThreadCountEntry(loader);
          traces.put(loader, nd);
        }

        ThreadCountEntry.setOwned(nd, true); // Marks the node as a leaf.

        // Add the node values.
        ThreadCountEntry.setWaitCount(nd, ThreadCountEntry.getWaitCount(nd) + objInst.size);
        ThreadCountEntry.setBlockCount(nd, ThreadCountEntry.getBlockCount(nd) + 1);
      }

      // An allocation is grouped only when it has frames and matchesFrames returns false for the
      // filter.
      if (frames.length != 0 && !matchesAnyFilter(filter, frames)) {
        // Group by the loader of the outermost frame.
        LoaderInfo loader = LoaderInfo.loaderOf(frames[frames.length - 1].method);
        if (loader == null) {
          loader = LoaderInfo.getSystemLoader();
        }

        ThreadCountEntry nd = (ThreadCountEntry)traces.get(loader);
        if (nd == null) {
          nd = new ThreadCountEntry(loader);
          traces.put(loader, nd);
        }

        // Every frame is checked, from the outermost to index 0, to decide whether the node is a
        // leaf.
        markNode(frames, loader, nd, frames.length - 1);

        // Add the node values.
        ThreadCountEntry.setWaitCount(nd, ThreadCountEntry.getWaitCount(nd) + objInst.size);
        ThreadCountEntry.setBlockCount(nd, ThreadCountEntry.getBlockCount(nd) + 1);
      }
    }
  }

  /**
   * @param parentPath - the path to the parent node, from the parent loader node up to the thread node
   * @param filter - the class filter or <code>null</code>
   * @return the loader nodes directly below the parent node, or <code>null</code> if there are none
   */
  private Object[] pathsOfItems(Object[] parentPath, LimitedList filter, boolean filtered) {
    synchronized (this.methodFilter.getLock()) {
      IdentityHashMap/*<LoaderInfo, ItemNode>*/ traces = new IdentityHashMap/*<LoaderInfo, ItemNode>*/();

      ThreadRecord threadStats = null;
      // The last path element is the thread or bundle node. The ItemNodes come before it, with the
      // parent node first.
      Object lastParObj = parentPath[parentPath.length - 1];
      if (lastParObj instanceof ThreadRecord) {
        threadStats = (ThreadRecord)lastParObj;
      }
      else if (lastParObj instanceof ChildTotals) {
        threadStats = ((ChildTotals)lastParObj).target;
      }

      if (this.columnEnabled[0] || this.columnEnabled[2]) {
        addItemEntries(parentPath, threadStats, traces, filter, true, this.memorySession.getLiveObjects());
      }
      if (this.columnEnabled[1] || this.columnEnabled[3]) {
        addItemEntries(parentPath, threadStats, traces, filter, false, this.memorySession.getTempObjects());
      }

      Object[] paths = trimToLength(traces.values().toArray(), null);
      return paths;
    }
  }

  private void addItemEntries(Object[] parentPath, ThreadRecord threadStats, IdentityHashMap/*<LoaderInfo, ThreadCountEntry>*/ traces,
                              LimitedList filter, boolean lives, Enumeration queue) {

    for (; queue.hasMoreElements();) {
      HeapObject objInst = (HeapObject)queue.nextElement();

      if (objInst.trace == null || threadStats.thread != objInst.trace.thread || !enabledAll(lives, objInst.isMarked)) {
        continue;
      }

      FrameInfo frames[] = objInst.trace.frames;
      if (frames.length != 0 && !matchesAnyFilter(filter, frames)) {
        // The allocation's frames must run through every loader on the parent path. index is the
        // next frame still to be placed, and -1 rejects the allocation.
        int index = matchIndex(parentPath, frames);
        if (index != -1) {
          LoaderInfo loader = loaderAt(parentPath, frames, index);

          // A null result means every remaining frame belongs to the parent's loader, so the
          // allocation adds no child at this level.
          if (loader != null) {
            ThreadCountEntry nd = (ThreadCountEntry)traces.get(loader);
            if (nd == null) {
              nd = new ThreadCountEntry(loader);
              traces.put(loader, nd);
            }

            markNode(frames, loader, nd, index);

            // Add the node values.
            ThreadCountEntry.setWaitCount(nd, ThreadCountEntry.getWaitCount(nd) + objInst.size);
            ThreadCountEntry.setBlockCount(nd, ThreadCountEntry.getBlockCount(nd) + 1);
          }
        }
      }
    }
  }

  /**
   * @param nds - a valid non-<code>null</code> array of nodes, where the last one is the thread node
   *              and the others are ItemNode objects
   * @return the index of the last frame not consumed by the loaders of the item nodes, or -1 when the frames don't match
   */
  private static int matchIndex(Object[] nds, FrameInfo[] frames) {
    // Frames are walked from the outermost (last index) toward the allocation site, matching the
    // order in which loader nodes nest below the thread. The last path element is the thread node,
    // so only indices nds.length - 2 down to 0 are ItemNodes, taken from the one nearest the
    // thread to the parent node.
    int fIndex = frames.length - 1;

    for (int nIndex = nds.length - 2; nIndex >= 0; nIndex--) {
      // All frames were used up before every node was matched, so the path is deeper than this
      // allocation's stack.
      if (fIndex == -1) {
        return -1;
      }

      LoaderInfo loader = ThreadCountEntry.getThread((ThreadCountEntry)nds[nIndex]);

      boolean loaderMatches = false;

      // Consume the consecutive frames that belong to the loader of the node.
      while (fIndex >= 0 && LoaderInfo.loaderOf(frames[fIndex].method) == loader) {
        loaderMatches = true;
        fIndex--;
      }

      // A node whose loader does not own the next unconsumed frame means this allocation does not
      // run through the parent path, so it is excluded.
      if (!loaderMatches) {
        return -1;
      }
    }

    return fIndex;
  }

  /**
   * @param nds - a valid non-<code>null</code> array of nodes whose first element is an ItemNode
   * @return the first loader of <code>frames</code>, starting from the specified index and walking down,
   *         that differs from the loader of the first node, or <code>null</code> if there is no such loader
   */
  private static LoaderInfo loaderAt(Object[] nds, FrameInfo[] frames, int index) {
    // nds[0] is the parent node itself, the loader node nearest the children being built, so only
    // a loader different from it can start a child node.
    ThreadCountEntry parentNd = (ThreadCountEntry)nds[0];

    for (int i = index; i >= 0; i--) {
      LoaderInfo loader = LoaderInfo.loaderOf(frames[i].method);

      // A null loader stands for the system loader and is returned at once, even when the parent
      // node is itself the system loader node.
      if (loader == null) {
        // The system loader.
        return LoaderInfo.getSystemLoader();
      }

      if (ThreadCountEntry.getThread(parentNd) != loader) {
        return loader;
      }
    }

    return null;
  }

  /**
   * Marks the node as a leaf when all frames up to the specified index belong to the loader.
   * @param frames - traced frames to a single allocation node
   * @param fInd - the index of the last frame to check
   */
  private static void markNode(FrameInfo[] frames, LoaderInfo loader, ThreadCountEntry nd, int fInd) {
    // Once a node is a leaf it stays one, so the frame scan is skipped for every later allocation
    // grouped into it.
    if (!ThreadCountEntry.isOwned(nd)) {
      LoaderInfo _loader = null;

      // The scan runs from fInd down to frame 0, the allocation site. Any frame with another
      // loader means the allocation leaves this loader and the node keeps children. A null loader
      // is compared as the system loader, matching how nodes are keyed.
      int i = fInd;
      for (; i >= 0; i--) {
        _loader = LoaderInfo.loaderOf(frames[i].method);

        if (_loader == null) {
          _loader = LoaderInfo.getSystemLoader();
        }

        if (_loader != loader) {
          return; // not all frames belong to the loader
        }
      }

      // With fInd below 0 the loop does not run and _loader stays null, so the node is not marked.
      if (_loader == loader) {
        ThreadCountEntry.setOwned(nd, true);
      }
    }
  }

  /**
   * @return whether the column for the live or the other objects, with the given flag, is enabled
   */
  private boolean enabledAll(boolean lives, boolean marked) {
    // Column flags 0 and 2 belong to live objects and 1 and 3 to the others, with the marked flag
    // choosing 2 or 3. An instance is counted only when its own column is enabled.
    return lives ? this.columnEnabled[marked ? 2 : 0] : this.columnEnabled[marked ? 3 : 1];
  }

  /**
   * @return the elements left by the tree table filter, or <code>null</code> if none is left
   */
  private Object[] trimToLength(Object[] elements, Object parent) {
    if (elements != null && elements.length != 0) {
      // filterElements reports how many elements remain and, given the copy of the first count
      // entries below, is expected to have moved the kept elements to the front of the array.
      int count = this.treeTable.filterItems(elements, parent, 0);
      if (count == elements.length) {
        return elements;
      }
      // A count of zero falls through to null, the same result as empty input.
      if (count != 0) {
        Object[] trimmed = new Object[count];
        System.arraycopy(elements, 0, trimmed, 0, count);
        return trimmed;
      }
    }
    return null;
  }

  /**
   * Returns a content of particular bundle table cell (for a currently selected session).
   * @param columnIndex - column index
   */
  private static String getColumnText(MonitorAccumulator acc, int columnIndex, MemorySession ms,
                                      boolean showSysThrds, boolean filtered) {
    switch (columnIndex) {
      case 0:
        return acc.toString();
      case 1:
        // Each total is formatted against the session-wide value. System thread bytes and
        // instances are included only when system threads are shown.
        return MonitorAccumulator.toTotalString(ms.liveBytes + (showSysThrds ? ms.sysLiveBytes : 0), MonitorAccumulator.getCount(acc));
      case 2:
        return MonitorAccumulator.toTotalString(ms.liveInsts + (showSysThrds ? ms.sysLiveInsts : 0), MonitorAccumulator.getMonitorCount(acc));
      default:
        // Only the name, size and instances columns (0, 1 and 2) exist, so any other index is
        // rejected.
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * Returns a content of particular bundle table cell (for a currently selected session).
   * @param columnIndex - column index
   */
  private static String getColumnText(ThreadRecord threadStats, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return threadStats.toString();
      case 1:
        return ProfilerUtils.numberFormat.format(threadStats.liveBytes);
      case 2:
        return ProfilerUtils.numberFormat.format(threadStats.liveInsts);
      default:
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * Returns a content of particular bundle table cell (for a currently selected session).
   * @param columnIndex - column index
   */
  private static String getColumnText(ChildTotals bundle, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return bundle.target.toString();
      case 1:
        return ProfilerUtils.numberFormat.format(bundle.totalFirst);
      case 2:
        return ProfilerUtils.numberFormat.format(bundle.totalSecond);
      default:
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * Returns a content of particular bundle table cell (for a currently selected session).
   * @param columnIndex - column index
   */
  private static String getColumnText(ThreadCountEntry itemNd, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return loaderName(ThreadCountEntry.getThread(itemNd));
      case 1:
        return ProfilerUtils.numberFormat.format(ThreadCountEntry.getWaitCount(itemNd));
      case 2:
        return ProfilerUtils.numberFormat.format(ThreadCountEntry.getBlockCount(itemNd));
      default:
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * Returns particular column's value of the specified node.
   * @param columnIndex - column index
   */
  private static long getColumnValue(ThreadRecord threadStats, int columnIndex) {
    switch (columnIndex) {
      case 1:
        return threadStats.liveBytes;
      case 2:
        return threadStats.liveInsts;
      // Column 0 holds only text, so asking a thread node for its value throws.
      default:
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * Returns particular column's value of the specified node.
   * @param columnIndex - column index
   */
  private static long getColumnValue(ChildTotals bundle, int columnIndex) {
    switch (columnIndex) {
      case 1:
        return bundle.totalFirst;
      case 2:
        return bundle.totalSecond;
      default:
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * Returns particular column's value of the specified node.
   * @param columnIndex - column index
   */
  private static long getColumnValue(ThreadCountEntry itemNd, int columnIndex) {
    switch (columnIndex) {
      case 1:
        return ThreadCountEntry.getWaitCount(itemNd);
      case 2:
        return ThreadCountEntry.getBlockCount(itemNd);
      default:
        throw new IllegalArgumentException("Unknown bundles memory call tree view column index: " + columnIndex);
    }
  }

  /**
   * @param l - a LoaderInfo object or <code>null</code> for the system loader
   * @return the name of the specified loader for visualization
   */
  private static String loaderName(LoaderInfo l) {
    // A null loader is shown with the system bundle name.
    if (l == null) {
      return NLSMessages.bundleSystem;
    }
    return l.name;
  }

  /**
   * Loader and thread names are always shown in full, so the cells carry no tool tips.
   */
  public String getToolTip(Object element, Object parent, int column) {
    return null;
  }

  /**
   * No filter kind of this view hides an element, so every element stays visible.
   */
  public boolean isChildVisible(Object kind, Object element, Object parent, int column) {
    return true;
  }
}
