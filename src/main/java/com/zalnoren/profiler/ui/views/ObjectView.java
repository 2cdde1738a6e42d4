/*
 * Shows heap objects grouped by class in a tree table. The root level is a totals row followed by
 * one node per class that has matching live or temporary objects, and expanding a class node lists
 * its matching instances. getElements builds both levels from dataSource while holding
 * methodFilter's lock, and the same filters decide which objects are counted and which are listed.
 * The column text, value, image and tooltip methods branch on the element's runtime type. "Go to"
 * actions reach the user either through the context menu or through a popup opened by refreshItem,
 * whose items are linked to actions in menuActions and run from widgetSelected. treeViewer exists
 * only after createPartControl, so every method that uses it depends on that call having run
 * first.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.b;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.AddToMethodFiltersAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInClassesAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInHeapAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemHotSpotsAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.actions.treetable.ToStringAction;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.FrameSelection;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;

/**
 * Objects view.
 */
  public final class ObjectView extends AbstractFilterView
                                           implements TreeContentHandler,
                                                      SelectionListener,
                                                      IShowInSource, IShowInTargetList {
  /**
   * Fully qualified class name, also used as the TreeTable id in createPartControl.
   */
  public static final String viewName = ObjectView.class.getName();

  /**
   * Nine columns, and every switch below uses these indices: 0 class, 1 package, 2 loader, 3 size,
   * 4 allocation number, 5 timestamp, 6 thread, 7 method, 8 toString text. The third argument is 1
   * only for the three numeric columns that getInstanceValue supports.
   */
  private static final ColumnDef[] columns = {
    new ColumnDef(NLSMessages.objectViewColClass, 400, 0, true),
    new ColumnDef(NLSMessages.objectViewColPackage, 75 * 2, 0, false),
    new ColumnDef(NLSMessages.objectViewColLoader, 75 * 2, 0, false),
    new ColumnDef(NLSMessages.objectViewColSize, 35 * 2, 1, true),
    new ColumnDef(NLSMessages.objectViewColAllocNumber, 50 * 2, 1, true),
    new ColumnDef(NLSMessages.objectViewColTimestamp, 55 * 2, 1, true),
    new ColumnDef(NLSMessages.objectViewColThread, 50 * 2, 0, true),
    new ColumnDef(NLSMessages.objectViewColMethod, 4*50, 0, true),
    new ColumnDef(NLSMessages.objectViewColToString, 3*50, 0, true)
  };

  private static final ColumnInfo columnSorters[] = new ColumnInfo[] {
    new ColumnInfo(3),
    new ColumnInfo(3)};

  /**
   * One static configuration, shared by every instance of this view.
   */
  private static final TreeTableConfig tableModel = new TreeTableConfig(
    columns,
    columnSorters,
    true,
    false);

  /**
   * Links each MenuItem that addAction creates for the popup to its Action, so widgetSelected can
   * run it. addGoToActions clears it whenever it builds a new popup.
   */
  private final Map menuActions = new Hashtable(1);
  /**
   * Caches the image created from each ImageDescriptor, so each descriptor's createImage runs once
   * and the result is reused across popups.
   */
  private final Map menuImages = new Hashtable(1);
  /**
   * Stays null until createPartControl runs, which is why getControl checks for null.
   */
  private TreeTable treeViewer;
  private ToStringAction instanceAction;

  /**
   * Set by onColumnVisibilityChanged for index 1 only. Qualified names are shown only when this
   * and showQualifiedNames are both true.
   */
  private boolean showAllocations;

  /**
   * Whether the tree has an instance filter attached
   */
  private boolean filterActive;


  public ObjectView() {
    showAllocations = true;
    filterActive = false;
  }

  /**
   * The order matters here. Help, the superclass part, menus and disabled actions are set up
   * before treeViewer is assigned. The ToStringAction and the column preferences need the new
   * TreeTable. setTarget is called last, after the table and all listeners exist.
   */
  public void createPartControl(Composite container) {
    PlatformUI.getWorkbench().getHelpSystem()
      .setHelp(container, "com.zalnoren.mbs.mbprofiler.object_view"); //$NON-NLS-1$

    super.createPartControl(container);

    updateMenus();
    setActionsEnabled(false);

    treeViewer = new TreeTable(viewName, container, tableModel, this);
    instanceAction = new ToStringAction(treeViewer);
    TreeTableActions.registerAction(getViewPart().getViewSite().getActionBars(),
                                         instanceAction);

    // Registers with ViewUpdateScheduler; dispose removes the registration again.
    ViewUpdateScheduler.addListener(this);
    addPreferenceListener();
    applyColumnPreferences(treeViewer, -1, 1, 2);
    setTarget(ProfilerTarget.getInstance());
  }

  /**
   * Undoes the registrations made in createPartControl before the superclass disposes the part.
   */
  public void dispose() {
    ViewUpdateScheduler.removeListener(this);
    treeViewer.dispose();
    removePreferenceListener();
    super.dispose();
  }

  /**
   * Uses the same column indices (-1, 1, 2) that createPartControl passes to
   * applyColumnPreferences.
   */
  public void preferenceChanged(PropertyChangeEvent event) {
    handlePreferenceChange(event, treeViewer, -1, 1, 2, -1);
    handleMemoryFilterChange(event);
  }

  /**
   * Every call reloads dataSource and session from methodFilter, and both become null when there
   * is no methodFilter. Any type other than 2 is accepted. Type 2 is accepted when there is no
   * current source, or when that source is not suspended and dataSource is non-null and heap-only.
   */
  public boolean canHandle(int type) {
    dataSource = methodFilter == null ? null : methodFilter.getIndex();
    session = dataSource;
    super.canHandle(type);
    return type != 2 || currentSource == null || !(currentSource.isSuspended() || dataSource == null || !dataSource.isHeapOnly());
  }

  public TreeTable getTreeTable() {
    return treeViewer;
  }

  /**
   * Class rows are unwrapped to their ClassStats, so callers never receive an ObjectNodeWrapper.
   */
  public Object getSelectedValue() {
    Object obj = getSelectedData(treeViewer);
    if (obj instanceof ObjectNodeWrapper) {
      obj = ObjectNodeWrapper.getNode((ObjectNodeWrapper)obj);
    }
    return obj;
  }

  /**
   * An instance is searched with a two-element path of itself twice, and a ClassRef with a
   * one-element path. Any other element returns 1 without searching.
   */
  public int indexOf(Object element) {
    if (element instanceof HeapObject) {
      return locateItems(treeViewer, new Object[]{element, element});
    } else if (element instanceof ClassRef) {
      return locateItems(treeViewer, new Object[]{element});
    } else {
      return 1;
    }
  }

  /**
   * A class node matches an instance or a ClassRef when its class info is the same object and the
   * array flag is equal. For example, a String class record does not match a String[] instance.
   * All other pairs are compared by identity.
   */
  boolean isSameItem(Object elem1, Object elem2) {
    if (elem1 instanceof ObjectNodeWrapper) {
      ClassStats rec1 = ObjectNodeWrapper.getNode((ObjectNodeWrapper)elem1);
      if (elem2 instanceof HeapObject) {
        HeapObject inst2 = (HeapObject)elem2;
        return (rec1.method == inst2.classInfo && rec1.isArray == inst2.isArray);
      } else if (elem2 instanceof ClassRef) {
        ClassRef clazz2 = (ClassRef)elem2;
        return (rec1.method == clazz2.classInfo && rec1.isArray == clazz2.isArray);
      }
    }
    return (elem1 == elem2);
  }

  /**
   * Only index 1 is handled: showing that column (value true) turns showAllocations off.
   */
  void onColumnVisibilityChanged(int hideHistory, boolean value) {
    if (hideHistory == 1) {
      showAllocations = !value;
    }
  }

  Control getControl() {
    return (treeViewer == null ? null : treeViewer.getTree());
  }

  public String getViewName() {
    return "Memory";
  }

  /**
   * A null path asks for the root content: the totals row plus the class nodes. A path whose first
   * element is a class node asks for that class's instances. Any other path has no children.
   */
  public Object[] getElements(Object[] path) {
    dirty = false;

    if (path == null) { // getting the root content
      // filterActive is set here, once per root build, and isFilteredOut reads it for both the
      // root and the child lists.
      LimitedList classFilter = createFilter(0);
      filterActive = treeViewer.hasActiveFilter() || (classFilter != null);

      // When getItems returns an array, that array is the root content and no objects are
      // collected.
      Object[] objects = getItems(dataSource, notStartedItems);
      if (objects != null) return objects;

      // Holding the lock keeps the session steady while collectObjects walks its enumerations.
      // This branch needs a non-null methodFilter.
      synchronized (methodFilter.getLock()) {
        int[] totalObjects = new int[1];
        int[] totalSize = new int[1];
        CounterAccumulator totalAccumulator = new CounterAccumulator(0);
        // totalObjects and totalSize are one-element arrays that collectObjects fills in as out
        // parameters.
        Object[] result = collectObjects(totalObjects, classFilter, totalSize);

        if (result == null) return null;
        int resLength = result.length;
        // One extra slot holds the totals row. For example, 3 class nodes give an array of length
        // 4, with the nodes copied to indices 1 to 3.
        Object[] res = new Object[resLength + 1];

        // The first element of the result array is counter accumulator
        // which corresponds to the totals row.
        CounterAccumulator.accumulate(totalAccumulator, totalSize[0]);
        // The count is the number of classes with any nonzero counter, which can exceed the number
        // of rows when filters hide all of a class's instances.
        totalAccumulator.setTotal(totalObjects[0]);
        // Live bytes include the system-thread share only when system threads are shown, matching
        // the class rows.
        CounterAccumulator.setTotal(totalAccumulator, (long) (dataSource.liveBytes + (showSystemThreads ? dataSource.sysLiveBytes : 0)));
        res[0] = totalAccumulator;
        System.arraycopy(result, 0, res, 1, resLength);
        return res;
      }
    } else if (path[0] instanceof ObjectNodeWrapper) {
      return getChildrenOf(ObjectNodeWrapper.getNode((ObjectNodeWrapper)path[0]));
    } else {
      return null;
    }
  }

  /**
   * Only class nodes can be expanded; instances and the totals row are leaves.
   */
  public boolean hasElements(Object path[]) {
    return path[0] instanceof ObjectNodeWrapper;
  }

  public Image getColumnImage(Object element, TreeItem item) {
    if (element instanceof ObjectNodeWrapper) {
      return getClassImage(item, ObjectNodeWrapper.getNode((ObjectNodeWrapper)element));
    } else if (element instanceof HeapObject)
      return getInstanceImage(item, (HeapObject)element, dataSource);
    return ProfilerViewBase.getImage(element);
  }

  /**
   * Qualified names are passed on only when showQualifiedNames and showAllocations are both true.
   * Each helper below throws for a column index outside 0–8.
   */
  public String getColumnText(Object element, Object path, int col) {

    if (element instanceof HeapObject) {
      return getInstanceText((HeapObject)element, col,
        dataSource,
        showQualifiedNames && showAllocations);
    } else if (element instanceof ObjectNodeWrapper) {
      return getObjectText((ObjectNodeWrapper)element, col,
                           showQualifiedNames && showAllocations,
                           showSystemThreads);
    } else if (element instanceof ClassStats) {
      return getClassText((ClassStats)element, col,
                          showQualifiedNames && showAllocations,
                          showSystemThreads);
    } else if (element instanceof CounterAccumulator) {
      return getTotalsText((CounterAccumulator)element, col, dataSource, showSystemThreads);
    } else {
      return col == 0 ? element.toString() : ""; //$NON-NLS-1$
    }
  }

  public boolean isColumnSelected(Object obj, Object data, int col) {
    // Class rows report only the size column (3) as selected. Instances and all other elements
    // report every column.
    return obj instanceof ObjectNodeWrapper || obj instanceof ClassStats ? col == 3 : true;
  }

  /**
   * Instances delegate to getInstanceValue, which throws for any column other than 3–5. For class
   * nodes, column 3 is the sum of filtered instance sizes that accumulateObject stored in the
   * wrapper's index. For a bare ClassStats it is the live bytes, plus system bytes when those are
   * shown. Every other case yields 0.
   */
  public long getColumnValue(Object element, Object data, int col) {
    if (element instanceof HeapObject) {
      return getInstanceValue((HeapObject)element, col);
    }

    long value = 0L;
    if (element instanceof ObjectNodeWrapper) {
      switch (col) {
        case 3:
          value = ObjectNodeWrapper.getIndex((ObjectNodeWrapper)element);
          break;
      }
    } else if (element instanceof ClassStats) {
      switch (col) {
        case 3:
          ClassStats clsrec = (ClassStats)element;
          value = clsrec.liveBytes + (showSystemThreads ? clsrec.sysLiveBytes : 0);
          break;
      }
    }
    return value;
  }

  /**
   * Nothing is added without a methodFilter. Adding to the method filters is offered only for a
   * single selected instance whose first trace frame has an owner and a name, and only when
   * isMethodAllowed accepts that method.
   */
  public void fillContextMenu(IMenuManager menuManager) {
    if (methodFilter == null) return;
    TreeItem[] items = treeViewer.getTree().getSelection();
    if (items.length == 1) {
      Object obj = items[0].getData();
      if (obj instanceof HeapObject) {
        StackTrace call = ((HeapObject) obj).trace;
        if (call != null && call.frames.length > 0) {
          MethodRef frm = call.frames[0].method;
          if (frm != null && frm.owner != null && frm.name != null) {
            if (isMethodAllowed(frm, treeViewer, 0)) {
              menuManager.add(new AddToMethodFiltersAction(frm, 0));
            }
          }
        }
      }
    }
    addGoToActions(menuManager, items, null);
    addInstanceAction(menuManager, items);
  }

  /**
   * With a null menu, the actions go into a "Go To" submenu of manager. With a menu, they become
   * SWT items in that menu through addAction.
   */
  private void addGoToActions(IMenuManager manager, TreeItem[] items, Menu menu) {
    ArrayList clsList = new ArrayList(items.length);
    Object obj = null;
    // clsList is kept only when every selected item is a class node. The first item of any other
    // kind empties it and stops the scan.
    for (int i = 0; i < items.length; i++) {
      obj = items[i].getData();
      if (obj instanceof ObjectNodeWrapper) {
        ObjectNodeWrapper node = (ObjectNodeWrapper)obj;
        clsList.add(new ClassRef(ObjectNodeWrapper.getNode(node).method, ObjectNodeWrapper.getNode(node).isArray));
      } else {
        clsList.clear();
        break;
      }
    }

    HeapObject inst = null;
    ClassStats clsRec = null;
    // A single selection may be an instance or a class node. A multiple selection needs all items
    // to be class nodes. Anything else ends without a menu.
    if (items.length == 1) {
      obj = items[0].getData();
      if (obj instanceof HeapObject) {
        inst = (HeapObject)obj;
      } else if (obj instanceof ObjectNodeWrapper) {
        clsRec = ObjectNodeWrapper.getNode((ObjectNodeWrapper)obj);
      } else if (clsList.isEmpty()) {
        return;
      }
    } else if (clsList.isEmpty()) {
      return;
    }

    MenuManager subMan = new MenuManager(NLSMessages.treeTableGoToAction);
    if (menu == null) {
      manager.add(subMan);
    } else {
      // In popup mode, mappings from earlier popups are dropped so that widgetSelected only finds
      // the items built now.
      menuActions.clear();
    }

    if (inst != null) {
      ClassRef clsInfo = new ClassRef(inst.classInfo, inst.isArray);
      addAction(new FindInClassesAction(treeViewer, clsInfo), menu, subMan);

      // Find in Memory Call Tree
      if (dataSource != null && !dataSource.isHeapOnly()) {
        addAction(new FindInMemCallTreeAction(treeViewer, inst), menu, subMan);

        addAction(new FindInMemHotSpotsAction(treeViewer, inst), menu, subMan);

        if (inst.trace != null) {
          // The loader is taken from the trace frames and falls back to the system loader when
          // none is found.
          LoaderInfo loader = LoaderInfo.fromFrames(inst.trace.frames);
          if (loader == null) {
            loader = LoaderInfo.getSystemLoader();
          }
          // The bundle actions also need a current source whose statistics have CPU entries.
          if (currentSource != null && hasCpuEntries(currentSource.getStatistics())) {
            addAction(new FindInBundlesAction(treeViewer, loader), menu, subMan);
            addAction(new FindInBundlesMemCallTreeAction(treeViewer, inst), menu, subMan);
          }
        }
      }
      // Find in threads
      if (inst.trace != null) {
        ThreadInfo thread = inst.trace.thread;
        if (currentSource != null && currentSource.getStatistics().getCounters() != null && thread != null)
          addAction(new FindInThreadsAction(treeViewer, thread), menu, subMan);
      }

      // Find in dump
      if (methodFilter != null && methodFilter.getSettings() != null && inst.intKey != 0) {
        // The two heap-dump searches differ in source: null, when methodFilter has settings, or
        // the current source. Both require a nonzero intKey.
        addAction(new FindInHeapAction(treeViewer, null, inst), menu, subMan);
      }

      if (currentSource != null && inst.intKey != 0) {
        addAction(new FindInHeapAction(treeViewer, currentSource, inst), menu, subMan);
      }

    }
    // For a class row, the search with a null source also requires at least one live instance. The
    // search with the current source has no such check.
    if (clsRec != null) {
      ClassRef clsInfo = new ClassRef(clsRec.method, clsRec.isArray);
      addAction(new FindInClassesAction(treeViewer, clsInfo), menu, subMan);

      // Find in dump
      if (methodFilter != null && methodFilter.getSettings() != null && clsRec.liveCount > 0) {
        addAction(new FindInHeapAction(treeViewer, null, clsInfo), menu, subMan);
      }

      if (currentSource != null) {
        addAction(new FindInHeapAction(treeViewer, currentSource, clsInfo), menu, subMan);
      }
    }
    if (!clsList.isEmpty()) {
      ClassRef[] classes = (ClassRef[])clsList.toArray(new ClassRef[clsList.size()]);

      // Memory Call Tree
      if (methodFilter != null && dataSource != null && !dataSource.isHeapOnly()) {
        // A single memory call tree action filtered to every selected class is added directly to
        // the submenu manager.
        subMan.add(new ShowMemCallTreeAction(new ItemFilter(classes)));
      }
    }
  }

  /**
   * Style 8 is SWT.PUSH, a plain menu item.
   */
  private void addAction(Action action, Menu subMenu, MenuManager subMan) {
    if (subMenu == null) {
      subMan.add(action);
    } else {
      MenuItem menuItem = new MenuItem(subMenu, 8);
      menuItem.setText(action.getText());
      ImageDescriptor descr = action.getImageDescriptor();
      Image img = (Image)menuImages.get(descr);
      if (img == null) {
        img = descr.createImage();
        menuImages.put(descr, img);
      }
      menuItem.setImage(img);
      // This view is the selection listener. widgetSelected finds the Action through menuActions
      // and runs it.
      menuItem.addSelectionListener(this);
      menuActions.put(menuItem, action);
    }
  }

  /**
   * Under the lock, nothing is offered without a dataSource, or when a current source exists but
   * is not recording. Nothing is offered either when the root does not track allocations and the
   * session is not heap-only. Otherwise the ToStringAction is added once, as soon as any selected
   * instance has a nonzero intKey.
   */
  private void addInstanceAction(IMenuManager manager,
                                 TreeItem[] items) {
    synchronized (methodFilter.getLock()) {
      if (dataSource == null || (currentSource != null && !currentSource.isRecording())) {
        return;
      } else if (!methodFilter.getRoot().allocTracked && !dataSource.isHeapOnly()) {
        return;
      }
    }

    for (int i = 0; i < items.length; i++) {
      if (items[i].getData() instanceof HeapObject) {
        HeapObject inst = (HeapObject)items[i].getData();
        if (inst.intKey != 0) {
          manager.add(instanceAction);
          return;
        }
      }
    }
  }

  /**
   * Column 7 of an instance opens the source with kind 3, and any other column of an instance
   * opens the "Go To" popup. A class node opens the source with kind 0 only if it is an inactive
   * NamedItem whose class has a name.
   */
  public void refreshItem(Object path, int col) {
    if (path instanceof HeapObject) {
      if (col == 7) {
        ShowSourceUtils.showSource(3, path, null);
      } else {
        showContextMenu();
      }
    } else if (path instanceof ObjectNodeWrapper
           && path instanceof NamedItem && !((NamedItem)path).isActive()
           && ObjectNodeWrapper.getNode((ObjectNodeWrapper)path).method.className != null) {
      ShowSourceUtils.showSource(0, path, null);
    }
  }

  private Menu showContextMenu() {
    Tree tree = treeViewer.getTree();
    TreeItem[] items = tree.getSelection();
    Display display = tree.getDisplay();
    // Style 8 is SWT.POP_UP. The popup is filled by addGoToActions in menu mode and shown at once.
    Menu subMenu = new Menu(display.getActiveShell(), 8);

    addGoToActions(null, items, subMenu);

    subMenu.setVisible(true);
    return subMenu;
  }

  /**
   * Tooltips appear only while names are unqualified. They then give the qualified text for class
   * column 0 and instance columns 0 and 7; all other cells have none.
   */
  public String getToolTip(Object element, Object path, int col) {
    if (showQualifiedNames) return null;
    if (element instanceof ObjectNodeWrapper) {
      ObjectNodeWrapper node = (ObjectNodeWrapper)element;
      switch (col) {
        case 0:
          return getObjectText(node, col, true, showSystemThreads);
      }
    } else if (element instanceof HeapObject) {
      HeapObject inst = (HeapObject)element;
      switch (col) {
        case 0:
        case 7:
          return getInstanceText(inst, col, dataSource, true);
      }
    }
    return null;
  }

  /**
   * The visibility update runs for every index, but only indices 0, 1 and 2 reach
   * handleColumnCommand. Any other index returns false.
   */
  public boolean setSorted(int filter, boolean value) {
    onColumnVisibilityChanged(filter, value);
    return ((filter == 1) || (filter == 0) || (filter == 2)) ?
      handleColumnCommand(treeViewer, filter - 0) : false;
  }

  /**
   * Decides whether an instance passes a selection from another view. Non-instances are always
   * visible, and an instance without a trace is never visible.
   */
  public boolean isChildVisible(Object frameType, Object element, Object frame, int ndx) {

    if (!(element instanceof HeapObject)) return true;

    StackTrace call = ((HeapObject)element).trace;
    if (call == null) return false;

    if (frameType instanceof ThreadInfo) {
      return (call.thread == (ThreadInfo)frameType);
    } else if (frameType instanceof FrameSelection) {
      // The selected frames are matched against the end of the trace's frame array, walking both
      // backwards. For example, the selection [A, B] against the frames [X, A, B] compares B with
      // frames[2], then A with frames[1], and passes. A null entry in the selection matches only a
      // null frame.
      FrameInfo[] speloids = ((FrameSelection) frameType).frames;
      if (call.frames != null) {
        FrameInfo[] frames = call.frames;
        // An empty trace passes only a selection made of a single null entry. A selection longer
        // than the trace falls through to false.
        if (frames.length == 0) {
          return (speloids.length == 1 && speloids[0] == null);
        }
        if (speloids.length <= frames.length) {
          int fndx = frames.length - 1;
          FrameInfo speloid;

          for (int i = speloids.length - 1; i >= 0; --i) {
            speloid = speloids[i];
            FrameInfo frame1 = frames[fndx];
            if (speloid == null) {
              if (frame1 != null) return false;
            } else if (!speloid.isSameLocation(frame1))
              return false;
            --fndx;
          }
          return true;
        }
      }
    } else if (frameType instanceof MethodSelection) {
      if (call.frames != null) {
        MethodSelection selection = (MethodSelection) frameType;
        MethodRef[] speloids = selection.methods;
        boolean bottomUp = selection.bottomUp;
        FrameInfo[] frames = call.frames;
        if (frames.length == 0) {
          return (speloids.length == 1 && speloids[0] == null);
        }
        if (speloids.length <= frames.length) {
          // Bottom-up selections start at frames[0] and move up. Top-down selections start at the
          // last frame and move down. The selection is still read from its last entry. For
          // example, bottom-up [A, B] against [B, A, X] compares B with frames[0], then A with
          // frames[1].
          int fndx = bottomUp ? 0 : frames.length - 1;
          MethodRef speloid;

          for (int i = speloids.length - 1; i >= 0; --i) {
            speloid = speloids[i];
            FrameInfo frame1 = frames[fndx];
            if (speloid == null) {
              if (frame1 != null) return false;
            } else if (!speloid.isSameMethod(frame1.method)) return false;

            if (bottomUp) {
              fndx++;
            } else {
              fndx--;
            }
          }
          return true;
        }
      }
    } else if (frameType instanceof EntryList) {
      EntryList filter = (EntryList)frameType;
      if (call.frames != null) {
        // A loader selection passes when the loader found from the trace frames is in the list.
        LoaderInfo loader = LoaderInfo.fromFrames(call.frames);
        return filter.contains(loader);
      }
    }
    // Unrecognised selection types and traces with null frames are hidden.
    return false;
  }

  /**
   * A class row is passed on as a ClassRef built from its class info and array flag. An instance
   * is passed on as itself, and any other selection gives no context.
   */
  public ShowInContext getShowInContext() {
    Object value = getSelectedValue();
    ClassStats clsRec = null;
    if (value instanceof ObjectNodeWrapper) {
      clsRec = ObjectNodeWrapper.getNode((ObjectNodeWrapper)value);
    } else if (value instanceof ClassStats) {
      clsRec = (ClassStats)value;
    }
    if (clsRec != null) {
      ClassRef clsInfo = new ClassRef(clsRec.method, clsRec.isArray);
      return new ShowInContext(clsInfo, null);
    } else if (value instanceof HeapObject) {
      return new ShowInContext(value, null);
    }
    return null;
  }

  /**
   * Follows the conditions of addGoToActions. For instances, the call tree and hot spot views need
   * a session that is not heap-only; the bundle views also need a trace and CPU entries; the
   * threads view needs counters and a thread; the heap dump view needs settings and a nonzero
   * intKey. Class rows offer the class view, plus the heap dump view when settings exist.
   */
  public String[] getShowInTargetIds() {
    Object value = getSelectedValue();
    List ids = new ArrayList();

    if (value instanceof HeapObject) {
      ids.add(ClassView.className);

      HeapObject inst = (HeapObject)value;

      if (dataSource != null && !dataSource.isHeapOnly()) {
        ids.add(MemCallTreeView.viewId);
        ids.add(MemHotSpotsView.className);

        if (inst.trace != null && currentSource != null && hasCpuEntries(currentSource.getStatistics())) {
          ids.add(BundlesView.className);
          ids.add(BundlesMemCallTreeView.className);
        }
      }

      if (currentSource != null && currentSource.getStatistics().getCounters() != null && inst.trace != null && inst.trace.thread != null) {
        ids.add(ThreadsView.className);
      }

      if (methodFilter != null && methodFilter.getSettings() != null && inst.intKey != 0) {
        ids.add(HeapDumpView.className);
      }
    }

    if (value instanceof ObjectNodeWrapper || value instanceof ClassStats) {
      ids.add(ClassView.className);
      if (methodFilter != null && methodFilter.getSettings() != null) {
        ids.add(HeapDumpView.className);
      }
    }

    return (String[])ids.toArray(new String[ids.size()]);
  }

  public void widgetDefaultSelected(SelectionEvent evt) {}

  /**
   * Only menu items created by addAction are mapped, so other sources are ignored.
   */
  public void widgetSelected(SelectionEvent evt) {
    Object widget = evt.getSource();
    if (widget instanceof MenuItem) {
      Object action = menuActions.get(widget);
      if (action instanceof Action) {
        ((Action)action).run();
      }
    }
  }

  /**
   * The refresh is posted through ProfilerUIPlugin.runAsync with a TreeItemRefresher for this view
   * and the instance; instVal is not used.
   */
  public void scheduleUpdate(HeapObject inst, String instVal) {
    ProfilerUIPlugin.runAsync(new TreeItemRefresher(this, inst));
  }

  /**
   * Reads the Tree's private "items" field through reflection and looks only at the top-level
   * items, skipping null slots and matching data by identity. If the field does not exist, it
   * searches parent's direct children instead. Any other failure returns null.
   */
  private static TreeItem findTreeItem(Tree tree, TreeItem parent, Object data) {
    try {
      Class clazz = Class.forName("org.eclipse.swt.widgets.Tree"); //$NON-NLS-1$
      Field field = clazz.getDeclaredField("items"); //$NON-NLS-1$
      field.setAccessible(true);
      TreeItem[] items = (TreeItem[])field.get(tree);
      TreeItem item;

      int nitems = items.length;
      for (int i = 0; i < nitems; ++i) {
        item = items[i];
        if (item != null && item.getData() == data) return item;
      }
    } catch (NoSuchFieldException exc) {
      // no such field in this SWT implementation; search the parent's children instead
      return findChildItem(parent, data);
    } catch (Throwable t) {}

    return null;
  }

  /**
   * Searches only direct children, comparing data by identity, and returns null when nothing
   * matches.
   */
  static TreeItem findChildItem(TreeItem parent, Object data) {
    TreeItem[] items = parent.getItems();
    int length = items.length;
    for (int i = 0; i < length; ++i)
      if (items[i].getData() == data) return items[i];
    return null;
  }

  /**
   * The filterEnabled slots are 0 for unmarked live objects, 2 for marked live ones, 1 for
   * unmarked temporary objects and 3 for marked temporary ones. A whole enumeration is skipped
   * when both of its slots are off. Objects that pass are summed into a wrapper per ClassStats.
   * The identity map relies on getOrCreateClassEntry returning the same record for the same class
   * and array flag.
   */
  private Object[] collectObjects(
    int[] totalObjects, LimitedList classFilter, int[] totalSize) {

    totalObjects[0] = 0;
    totalSize[0] = 0;
    IdentityHashMap clsMap = new IdentityHashMap();

    if (filterEnabled[0] || filterEnabled[2]) {
      Enumeration instances = dataSource.getLiveObjects();

      while (instances.hasMoreElements()) {
        HeapObject inst = (HeapObject)instances.nextElement();
        // skip instances whose type is disabled
        if (!filterEnabled[inst.isMarked ? 2 : 0]) continue;
        accumulateObject(inst, clsMap, classFilter, totalSize);
      }
    }

    if (filterEnabled[1] || filterEnabled[3]) {
      Enumeration instances = dataSource.getTempObjects();
      while (instances.hasMoreElements()) {
        HeapObject inst = (HeapObject)instances.nextElement();
        // skip allocations whose type is disabled
        if (!filterEnabled[inst.isMarked ? 3 : 1]) continue;
        accumulateObject(inst, clsMap, classFilter, totalSize);
      }
    }

    // take object counts from all classes and collect the nodes created for them
    ArrayList arr = new ArrayList(dataSource.getLiveClassCount());
    ObjectNodeWrapper next;
    ClassStats nexcr;

    // Rows follow the order of getClasses, not the order in which wrappers were created. Each
    // class with any nonzero live, temporary or difference count adds to totalObjects, including
    // system counts when those are shown.
    for (Enumeration classes = dataSource.getClasses(); classes.hasMoreElements();) {
      nexcr = (ClassStats)classes.nextElement();
      if (showSystemThreads) {
        if ((nexcr.liveCount + nexcr.sysLiveCount) > 0 ||
          (nexcr.diffLiveCount + nexcr.sysDiffLiveCount) > 0 ||
          (nexcr.tempCount + nexcr.sysTempCount) > 0 ||
          (nexcr.diffTempCount + nexcr.sysDiffTempCount) > 0) {
          totalObjects[0]++;
        }
      } else {
        if (nexcr.liveCount > 0 || nexcr.diffLiveCount > 0 ||
          nexcr.tempCount > 0 || nexcr.diffTempCount > 0) {
          totalObjects[0]++;
        }
      }
      if ((next = (ObjectNodeWrapper)clsMap.get(nexcr)) != null) {
       arr.add(next);
      }
    }
    return arr.toArray();
  }

  /**
   * Skips objects without class info and objects that isFilteredOut rejects. It also skips an
   * object when a class filter exists and the object has no frames, or when matchesAnyFilter
   * reports a match. For example, two kept String objects of sizes 24 and 40 leave the String
   * wrapper's index at 64 and add 64 to totalSize.
   */
  private void accumulateObject(
    HeapObject inst,
    IdentityHashMap clsMap,
    LimitedList classFilter,
    int[] totalSize) {

    if (inst.classInfo == null) return;

    if (isFilteredOut(inst)) return;

    if (classFilter != null && (inst.trace == null ||
      inst.trace.frames.length == 0) ||
      matchesAnyFilter(classFilter, inst.trace == null ? null : inst.trace.frames)) {
      return;
    }

    ClassStats clsRec = dataSource.getOrCreateClassEntry(inst.classInfo, inst.isArray);
    ObjectNodeWrapper node = (ObjectNodeWrapper)clsMap.get(clsRec);
    if (node == null) {
      node = new ObjectNodeWrapper(clsRec);
      clsMap.put(clsRec, node);
    }
    ObjectNodeWrapper.setIndex(node, ObjectNodeWrapper.getIndex(node) + inst.size);
    totalSize[0] += inst.size;
  }

  /**
   * With system threads hidden, objects with no trace or a system thread are dropped. When a
   * filter is active, an object must also match all of the tree table's filters.
   */
  private boolean isFilteredOut(HeapObject inst) {
    if (!showSystemThreads && (inst.trace == null || inst.trace.thread.isSystem())) return true;
    return filterActive && !treeViewer.matchesAll(inst, null);
  }

  private Object[] getChildrenOf(ClassStats clsRec) {
    List childList = getChildList(clsRec);
    return childList == null ? null : childList.toArray();
  }

  /**
   * Rebuilds the class filter under the lock and lists live objects before temporary ones. Returns
   * null when there is no dataSource.
   */
  private List getChildList(ClassStats clsRec) {
    synchronized (methodFilter.getLock()) {
      if (dataSource == null) return null;
      LimitedList classFilter = createFilter(0);
      ArrayList list = new ArrayList();
      collectInstanceRefs(clsRec, classFilter, list);
      collectAllocRefs(clsRec, classFilter, list);
      return list;
    }
  }

  /**
   * Selects objects with the same class and array flag. It applies the same marked/unmarked slots
   * and the same filters as accumulateObject, written as an acceptance test, so the listed
   * children are the objects the parent's size counted.
   */
  private void collectInstanceRefs(ClassStats clsRec,
                                   LimitedList classFilter, List list) {
    if (filterEnabled[0] || filterEnabled[2]) {
      Enumeration instances = dataSource.getLiveObjects();
      HeapObject inst;
      boolean proxyClass = clsRec.isArray;

      while (instances.hasMoreElements()) {
        inst = (HeapObject)instances.nextElement();
        if (clsRec.method == inst.classInfo && proxyClass == inst.isArray) {
          if (filterEnabled[inst.isMarked ? 2 : 0]) {
            if (!isFilteredOut(inst) && ((classFilter == null ||
              inst.trace != null && inst.trace.frames.length != 0) &&
              !matchesAnyFilter(classFilter,
                 inst.trace == null ? null : inst.trace.frames))) {
              list.add(inst);
            }
          }
        }
      }
    }
  }

  /**
   * Does the same as collectInstanceRefs for temporary objects, using slots 1 and 3.
   */
  private void collectAllocRefs(ClassStats clsRec,
                                LimitedList classFilter, List list) {
    if (filterEnabled[1] || filterEnabled[3]) {
      Enumeration alloc = dataSource.getTempObjects();
      HeapObject alo;
      boolean proxyClass = clsRec.isArray;

      while (alloc.hasMoreElements()) {
        alo = (HeapObject)alloc.nextElement();
        if (clsRec.method == alo.classInfo && proxyClass == alo.isArray) {
          if (filterEnabled[alo.isMarked ? 3 : 1]) {
            if (!isFilteredOut(alo) && ((classFilter == null ||
              alo.trace != null && alo.trace.frames.length != 0) &&
              !matchesAnyFilter(classFilter,
                 alo.trace == null ? null : alo.trace.frames))) {
              list.add(alo);
            }
          }
        }
      }
    }
  }

  /**
   * Sets the package and loader icons on columns 1 and 2 of the item. The class icon it returns is
   * what getColumnImage reports.
   */
  private static Image getClassImage(TreeItem item, ClassStats clsRec) {

    item.setImage(1,
                  UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); //$NON-NLS-1$

    item.setImage(2,
                  UIImage.getImage("icons/obj16/bundle_obj.gif")); //$NON-NLS-1$

    return UIImage.getImage("icons/obj16/class_obj.gif"); //$NON-NLS-1$
  }

  private static Image getInstanceImage(TreeItem item,
                                        HeapObject inst,
                                        MemorySession session) {

    // Three combinations of the marked flag and a zero or nonzero intKey get distinct backgrounds.
    // An unmarked object with a nonzero intKey keeps the default.
    if (inst.isMarked) {
      if (inst.intKey == 0) {
        item.setBackground(b.colorLavender);
      } else {
        item.setBackground(b.colorPeach);
      }
    } else {
      if (inst.intKey == 0) {
        item.setBackground(b.colorLightYellow);
      }
    }

    item.setImage(1,
                  UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); //$NON-NLS-1$

    item.setImage(2,
                  UIImage.getImage("icons/obj16/bundle_obj.gif")); //$NON-NLS-1$

    // The thread, method and string icons appear only when the matching column text would not be
    // empty.
    if (inst.getTraceSummary().length()>0) {
      item.setImage(6,
                    UIImage.getImage("icons/obj16/thread_obj.gif")); //$NON-NLS-1$
    }

    if (inst.getTraceText(true).length()>0) {
      item.setImage(7,
                    UIImage.getImage("icons/obj16/method_obj.gif")); //$NON-NLS-1$
    }

    if (session.getString(inst.hashKey) != null) {
      item.setImage(8,
                    UIImage.getImage("icons/obj16/string_obj.gif")); //$NON-NLS-1$
    }

    return UIImage.getImage("icons/obj16/instance.gif"); //$NON-NLS-1$
  }

  /**
   * The totals row fills only column 0 (its own text) and column 3 (total and count). Other known
   * columns are blank, and an unknown index throws.
   */
  private static String getTotalsText(CounterAccumulator ca, int col,
                                      MemorySession session, boolean showSimpleCollection) {
    switch (col) {
      case 0:
        return ca.toString();
      case 1:
      case 2:
        return ""; //$NON-NLS-1$
      case 3:
        return CounterAccumulator.toTotalString(CounterAccumulator.getTotal(ca),
                                    CounterAccumulator.getCount(ca));
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return ""; //$NON-NLS-1$

      default:
        throw new IllegalArgumentException("Unknown object view column index: " + col); //$NON-NLS-1$
    }
  }

  /**
   * Column 3 combines the class's live bytes, plus system bytes when shown, with the wrapper's
   * summed size of the filtered objects.
   */
  private static String getObjectText(ObjectNodeWrapper node, int col, boolean showQualifiedNames, boolean showSimpleCollection) {

    switch (col) {
      case 0:
        return ObjectNodeWrapper.getNode(node).getLabel(showQualifiedNames);
      case 1:
        return ClassInfo.packageNameOf(ObjectNodeWrapper.getNode(node).method);
      case 2:
        return ClassInfo.classLoaderNameOf(ObjectNodeWrapper.getNode(node).method);
      case 3:
        return ObjectNodeWrapper.formatValue(ObjectNodeWrapper.getNode(node).liveBytes + (showSimpleCollection ? ObjectNodeWrapper.getNode(node).sysLiveBytes : 0), ObjectNodeWrapper.getIndex(node));
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return ""; //$NON-NLS-1$

      default:
        throw new IllegalArgumentException("Unknown object view column index: " + col); //$NON-NLS-1$
    }
  }

  private static String getClassText(ClassStats clsRec, int col, boolean showQualifiedNames, boolean showSimpleCollection) {

    switch (col) {
      case 0:
        return clsRec.getLabel(showQualifiedNames);
      case 1:
        return ClassInfo.packageNameOf(clsRec.method);
      case 2:
        return ClassInfo.classLoaderNameOf(clsRec.method);
      case 3:
        return ProfilerUtils.numberFormat.format(clsRec.liveBytes + (showSimpleCollection ? clsRec.sysLiveBytes : 0));
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return ""; //$NON-NLS-1$

      default:
        throw new IllegalArgumentException("Unknown object view column index: " + col); //$NON-NLS-1$
    }
  }

  /**
   * Column 4, the allocation number, shows hashKey. Column 8 shows the session's string for
   * hashKey, or an empty string when the session has none.
   */
  private static String getInstanceText(HeapObject inst, int col, MemorySession session,
                                        boolean showQualifiedNames) {
    long ts;
    switch (col) {
      case 0:
        return inst.format(showQualifiedNames);
      case 1:
        return ClassInfo.packageNameOf(inst.classInfo);
      case 2:
        return ClassInfo.classLoaderNameOf(inst.classInfo);
      case 3:
        return ProfilerUtils.numberFormat.format(inst.size);
      case 4:
        ts = inst.hashKey;
        return ProfilerUtils.numberFormat.format(ts);
      case 5:
        ts = inst.timestamp;
        return ProfilerUtils.numberFormat.format(ts);
      case 6:
        return inst.getTraceSummary();
      case 7:
        return inst.getTraceText(showQualifiedNames);
      case 8:
        String str = session.getString(inst.hashKey);
        return str == null ? "" : str; //$NON-NLS-1$

      default:
        throw new IllegalArgumentException("Unknown object view column index: " + col); //$NON-NLS-1$
    }
  }

  /**
   * Gives the numeric value for the size, allocation number and timestamp columns, using the same
   * fields as their text. Any other column throws.
   */
  private static long getInstanceValue(HeapObject inst, int col) {
    switch (col) {
      case 3:
        // size
        return inst.size;
      case 4:
        // allocation number
        return inst.hashKey;
      case 5:
        // timestamp
        return inst.timestamp;
      default:
        throw new IllegalArgumentException(
          "Unknown object view column index: " + col);  //$NON-NLS-1$
    }
  }

  /**
   * Gives same-package code access to the view's table. It returns null before createPartControl
   * has run.
   */
  static TreeTable getTreeViewer(ObjectView view) {
    return view.treeViewer;
  }

  static TreeItem findItem(TreeItem item, Object data) {
    return findChildItem(item, data);
  }

  /**
   * Gives same-package code access to findTreeItem, including its fallback to the children of
   * item.
   */
  static TreeItem findItem(Tree tree, TreeItem item, Object data) {
    return findTreeItem(tree, item, data);
  }
}
