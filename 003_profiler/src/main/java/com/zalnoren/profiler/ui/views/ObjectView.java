package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.b;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.data.Collectible;
import com.zalnoren.profiler.heap.ClassRecord;
import com.zalnoren.profiler.heap.MemCallTarget;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.ObjectInstance;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.ClassInfo2;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.classinfo.StackFrame2;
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
import com.zalnoren.profiler.ui.table.CellValues;
import com.zalnoren.profiler.ui.table.ClassFilter;
import com.zalnoren.profiler.ui.table.ClassGroup;
import com.zalnoren.profiler.ui.table.ColumnSorter;
import com.zalnoren.profiler.ui.table.CustomFilter;
import com.zalnoren.profiler.ui.table.FrameSelection;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.table.TableColumn2;
import com.zalnoren.profiler.ui.table.TableSettings;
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
  public final class ObjectView extends AbstractProfilerView
                                           implements CellValues,
                                                      SelectionListener,
                                                      IShowInSource, IShowInTargetList {
  public static final String viewName = ObjectView.class.getName();

  private static final TableColumn2[] columns = {
    new TableColumn2(NLSMessages.objectViewColClass, 400, 0, true),
    new TableColumn2(NLSMessages.objectViewColPackage, 75 * 2, 0, false),
    new TableColumn2(NLSMessages.objectViewColLoader, 75 * 2, 0, false),
    new TableColumn2(NLSMessages.objectViewColSize, 35 * 2, 1, true),
    new TableColumn2(NLSMessages.objectViewColAllocNumber, 50 * 2, 1, true),
    new TableColumn2(NLSMessages.objectViewColTimestamp, 55 * 2, 1, true),
    new TableColumn2(NLSMessages.objectViewColThread, 50 * 2, 0, true),
    new TableColumn2(NLSMessages.objectViewColMethod, 4*50, 0, true),
    new TableColumn2(NLSMessages.objectViewColToString, 3*50, 0, true)
  };

  private static final ColumnSorter columnSorters[] = new ColumnSorter[] {
    new ColumnSorter(3),
    new ColumnSorter(3)};

  private static final TableSettings tableModel = new TableSettings(
    columns,
    columnSorters,
    true,
    false);

  private final Map menuActions = new Hashtable(1);
  private final Map menuImages = new Hashtable(1);
  private TreeTable treeViewer;
  private ToStringAction instanceAction;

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
   * Sets up the part in dependency order: the tree must exist before the action that wraps it, and
   * the data source is attached last so the first refresh already finds the tree and preference
   * listener in place.
   */
  public void createPartControl(Composite container) {
    PlatformUI.getWorkbench().getHelpSystem()
      .setHelp(container, "com.zalnoren.mbs.mbprofiler.object_view"); //$NON-NLS-1$

    super.createPartControl(container);

    updateMenus();
    // Menu actions stay disabled until a data source delivers something to act on.
    setActionsEnabled(false);

    treeViewer = new TreeTable(viewName, container, tableModel, this);
    instanceAction = new ToStringAction(treeViewer);
    TreeTableActions.install(getViewPart().getViewSite().getActionBars(),
                                         instanceAction);

    ObjectUpdateRegistry.register(this);
    addPreferenceListener();
    // The -1, 1, 2 column indexes must match the ones passed to handlePreferenceChange in
    // onPropertyChange.
    applyColumnPreferences(treeViewer, -1, 1, 2);
    setSource(ProfilerTarget.getInstance());
  }

  /**
   * Unregisters from ObjectUpdateRegistry before disposing the tree, so an update queued by
   * scheduleUpdate does not reach a disposed widget.
   */
  public void dispose() {
    ObjectUpdateRegistry.unregister(this);
    treeViewer.dispose();
    removePreferenceListener();
    super.dispose();
  }

  public void onPropertyChange(PropertyChangeEvent event) {
    handlePreferenceChange(event, treeViewer, -1, 1, 2, -1);
    handleMemoryFilterChange(event);
  }

  /**
   * Caches the session on every refresh so later calls use one consistent snapshot. Refresh type 2
   * is skipped only when the source is running and the session exists and is heap-only; every
   * other combination refreshes.
   */
  public boolean prepareRefresh(int type) {
    session = dataSource == null ? null : dataSource.getSession();
    lastSession = session;
    super.prepareRefresh(type);
    return type != 2 || currentSource == null || !(currentSource.isSuspended() || session == null || !session.isHeapOnly());
  }

  public TreeTable getTreeViewer() {
    return treeViewer;
  }

  public Object getSelectedValue() {
    Object obj = getSelectedData(treeViewer);
    if (obj instanceof ObjectNode) {
      obj = ObjectNode.getRecord((ObjectNode)obj);
    }
    return obj;
  }

  /**
   * An instance row is counted through a two-element path holding the instance twice. A class row
   * uses a one-element path. Every other element reports one child.
   */
  public int getChildCount(Object element) {
    if (element instanceof ObjectInstance) {
      return countChildren(treeViewer, new Object[]{element, element});
    } else if (element instanceof ClassInfo2) {
      return countChildren(treeViewer, new Object[]{element});
    } else {
      return 1;
    }
  }

  /**
   * A class node matches an instance or ClassInfo2 when both clazz and proxy are identical
   * references, so the proxy and non-proxy variants of one class stay separate rows. Any other
   * pair matches only by identity.
   */
  boolean isSameObject(Object elem1, Object elem2) {
    if (elem1 instanceof ObjectNode) {
      ClassRecord rec1 = ObjectNode.getRecord((ObjectNode)elem1);
      if (elem2 instanceof ObjectInstance) {
        ObjectInstance inst2 = (ObjectInstance)elem2;
        return (rec1.clazz == inst2.clazz && rec1.proxy == inst2.proxy);
      } else if (elem2 instanceof ClassInfo2) {
        ClassInfo2 clazz2 = (ClassInfo2)elem2;
        return (rec1.clazz == clazz2.clazz && rec1.proxy == clazz2.proxy);
      }
    }
    return (elem1 == elem2);
  }

  /**
   * Only history kind 1 affects this view. It hides allocations, which in turn also switches off
   * qualified names in getText.
   */
  void setHideHistory(int hideHistory, boolean value) {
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
   * Clears the dirty flag first, so a change that arrives while the children are being built marks
   * the view dirty again.
   */
  public Object[] getChildren(Object[] path) {
    dirty = false;

    if (path == null) { // getting the root content
      ClassFilter classFilter = getClassFilter(0);
      // The instance filter state is fixed here for the whole root build; isFilteredOut reads this
      // cached flag instead of asking the tree each time.
      filterActive = treeViewer.hasFilter() || (classFilter != null);

      // A status placeholder, for example when no session exists, replaces the real rows and skips
      // the data lock.
      Object[] objects = getStatusRoots(session, statusKind);
      if (objects != null) return objects;

      // Everything below reads the session under the data source lock, so collection does not
      // interleave with incoming data.
      synchronized (dataSource.getLock()) {
        int[] totalObjects = new int[1];
        int[] totalSize = new int[1];
        CounterAccumulator totalAccumulator = new CounterAccumulator(0);
        Object[] result = collectObjects(totalObjects, classFilter, totalSize);

        if (result == null) return null;
        int resLength = result.length;
        Object[] res = new Object[resLength + 1];

        // The first element of the result array is counter accumulator
        // which corresponds to the totals row.
        CounterAccumulator.setSize(totalAccumulator, totalSize[0]);
        totalAccumulator.setClassCount(totalObjects[0]);
        // The total is the session size, plus the system size when system threads are shown.
        // Totals text shows this next to the filtered size summed in totalSize.
        CounterAccumulator.setTotal(totalAccumulator, (long) (session.size + (showSystemThreads ? session.systemSize : 0)));
        res[0] = totalAccumulator;
        System.arraycopy(result, 0, res, 1, resLength);
        return res;
      }
    } else if (path[0] instanceof ObjectNode) {
      return getChildrenOf(ObjectNode.getRecord((ObjectNode)path[0]));
    } else {
      return null;
    }
  }

  public boolean isObjectNode(Object path[]) {
    return path[0] instanceof ObjectNode;
  }

  public Image getImage(Object element, TreeItem item) {
    if (element instanceof ObjectNode) {
      return getClassImage(item, ObjectNode.getRecord((ObjectNode)element));
    } else if (element instanceof ObjectInstance)
      return getInstanceImage(item, (ObjectInstance)element, session);
    return ProfilerViewBase.getImage(element);
  }

  public String getText(Object element, Object path, int col) {

    if (element instanceof ObjectInstance) {
      return getInstanceText((ObjectInstance)element, col,
        session,
        showQualifiedNames && showAllocations);
    } else if (element instanceof ObjectNode) {
      return getObjectText((ObjectNode)element, col,
                           showQualifiedNames && showAllocations,
                           showSystemThreads);
    } else if (element instanceof ClassRecord) {
      return getClassText((ClassRecord)element, col,
                          showQualifiedNames && showAllocations,
                          showSystemThreads);
    } else if (element instanceof CounterAccumulator) {
      return getTotalsText((CounterAccumulator)element, col, session, showSystemThreads);
    } else {
      return col == 0 ? element.toString() : ""; //$NON-NLS-1$
    }
  }

  /**
   * Class rows can be sorted only by the size column (3). Instance rows accept every column, and
   * getInstanceValue throws for columns other than 3, 4 and 5.
   */
  public boolean canSort(Object obj, Object data, int col) {
    return obj instanceof ObjectNode || obj instanceof ClassRecord ? col == 3 : true;
  }

  public long getSortValue(Object element, Object data, int col) {
    if (element instanceof ObjectInstance) {
      return getInstanceValue((ObjectInstance)element, col);
    }

    long value = 0L;
    if (element instanceof ObjectNode) {
      switch (col) {
        case 3:
          value = ObjectNode.getSize((ObjectNode)element);
          break;
      }
    } else if (element instanceof ClassRecord) {
      switch (col) {
        case 3:
          ClassRecord clsrec = (ClassRecord)element;
          value = clsrec.size + (showSystemThreads ? clsrec.systemSize : 0);
          break;
      }
    }
    return value;
  }

  /**
   * An "add to method filters" entry is offered only for a single selected instance whose top
   * allocation frame has both a class and a method name, and only if that method is not already
   * filtered.
   */
  public void fillContextMenu(IMenuManager menuManager) {
    if (dataSource == null) return;
    TreeItem[] items = treeViewer.getTree().getSelection();
    if (items.length == 1) {
      Object obj = items[0].getData();
      if (obj instanceof ObjectInstance) {
        MemCallTarget call = ((ObjectInstance) obj).call;
        if (call != null && call.frames.length > 0) {
          StackFrame2 frm = call.frames[0].method;
          if (frm != null && frm.className != null && frm.methodName != null) {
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
   * Builds the Go To actions for either the view's context menu (menu is null, entries go into a
   * submenu of manager) or a popup menu created by showContextMenu (entries become plain
   * MenuItems).
   */
  private void addGoToActions(IMenuManager manager, TreeItem[] items, Menu menu) {
    ArrayList clsList = new ArrayList(items.length);
    Object obj = null;
    // The class list is kept only when every selected row is a class node. A single row of any
    // other kind empties it, which turns off the memory call tree action for mixed selections.
    for (int i = 0; i < items.length; i++) {
      obj = items[i].getData();
      if (obj instanceof ObjectNode) {
        ObjectNode node = (ObjectNode)obj;
        clsList.add(new ClassInfo2(ObjectNode.getRecord(node).clazz, ObjectNode.getRecord(node).proxy));
      } else {
        clsList.clear();
        break;
      }
    }

    ObjectInstance inst = null;
    ClassRecord clsRec = null;
    if (items.length == 1) {
      obj = items[0].getData();
      if (obj instanceof ObjectInstance) {
        inst = (ObjectInstance)obj;
      } else if (obj instanceof ObjectNode) {
        clsRec = ObjectNode.getRecord((ObjectNode)obj);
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
      // A popup menu is rebuilt from scratch, so the item-to-action map from the previous popup is
      // dropped.
      menuActions.clear();
    }

    if (inst != null) {
      ClassInfo2 clsInfo = new ClassInfo2(inst.clazz, inst.proxy);
      addAction(new FindInClassesAction(treeViewer, clsInfo), menu, subMan);

      // Find in Memory Call Tree
      if (session != null && !session.isHeapOnly()) {
        addAction(new FindInMemCallTreeAction(treeViewer, inst), menu, subMan);

        addAction(new FindInMemHotSpotsAction(treeViewer, inst), menu, subMan);

        if (inst.call != null) {
          // Falls back to the system loader when the allocation frames do not name a loader. The
          // bundle actions are added only on OSGi platforms.
          LoaderInfo loader = LoaderInfo.fromFrames(inst.call.frames);
          if (loader == null) {
            loader = LoaderInfo.getSystemLoader();
          }
          if (currentSource != null && currentSource.getPlatform().isOsgi()) {
            addAction(new FindInBundlesAction(treeViewer, loader), menu, subMan);
            addAction(new FindInBundlesMemCallTreeAction(treeViewer, inst), menu, subMan);
          }
        }
      }
      // Find in threads
      if (inst.call != null) {
        ThreadInfo thread = inst.call.thread;
        if (currentSource != null && currentSource.getPlatform().getThreadManager() != null && thread != null)
          addAction(new FindInThreadsAction(treeViewer, thread), menu, subMan);
      }

      // Find in dump
      if (dataSource != null && dataSource.getHeapDump() != null && inst.handle != 0) {
        addAction(new FindInHeapAction(treeViewer, null, inst), menu, subMan);
      }

      if (getActivePage() != null && inst.handle != 0) {
        addAction(new FindInHeapAction(treeViewer, currentSource, inst), menu, subMan);
      }

    }
    if (clsRec != null) {
      ClassInfo2 clsInfo = new ClassInfo2(clsRec.clazz, clsRec.proxy);
      addAction(new FindInClassesAction(treeViewer, clsInfo), menu, subMan);

      // Find in dump
      if (dataSource != null && dataSource.getHeapDump() != null && clsRec.instanceCount > 0) {
        addAction(new FindInHeapAction(treeViewer, null, clsInfo), menu, subMan);
      }

      if (getActivePage() != null) {
        addAction(new FindInHeapAction(treeViewer, currentSource, clsInfo), menu, subMan);
      }
    }
    if (!clsList.isEmpty()) {
      ClassInfo2[] classes = (ClassInfo2[])clsList.toArray(new ClassInfo2[clsList.size()]);

      // Memory Call Tree
      if (dataSource != null && session != null && !session.isHeapOnly()) {
        subMan.add(new ShowMemCallTreeAction(new ClassGroup(classes)));
      }
    }
  }

  /**
   * Popup entries are SWT push items (style 8). Each one maps back to its action in menuActions,
   * and widgetSelected runs that action. One image is created per descriptor and reused across
   * popups.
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
      menuItem.addSelectionListener(this);
      menuActions.put(menuItem, action);
    }
  }

  /**
   * Checks the session state under the data lock. The toString action needs a connected source, or
   * an offline one, and either heap profiling enabled or a heap-only session.
   */
  private void addInstanceAction(IMenuManager manager,
                                 TreeItem[] items) {
    synchronized (dataSource.getLock()) {
      if (session == null || (currentSource != null && !currentSource.isConnected())) {
        return;
      } else if (!dataSource.getSettings().heapEnabled && !session.isHeapOnly()) {
        return;
      }
    }

    // The action is added once, as soon as any selected instance has a nonzero handle.
    for (int i = 0; i < items.length; i++) {
      if (items[i].getData() instanceof ObjectInstance) {
        ObjectInstance inst = (ObjectInstance)items[i].getData();
        if (inst.handle != 0) {
          manager.add(instanceAction);
          return;
        }
      }
    }
  }

  /**
   * Opening the method column (7) of an instance jumps to the allocation source. Any other column
   * pops up the Go To menu. A class node opens its source only if it is collectible, not yet
   * collected, and its class has a name.
   */
  public void openSelection(Object path, int col) {
    if (path instanceof ObjectInstance) {
      if (col == 7) {
        ShowSourceUtils.showSource(3, path, null);
      } else {
        showContextMenu();
      }
    } else if (path instanceof ObjectNode
           && path instanceof Collectible && !((Collectible)path).isCollected()
           && ObjectNode.getRecord((ObjectNode)path).clazz.name != null) {
      ShowSourceUtils.showSource(0, path, null);
    }
  }

  private Menu showContextMenu() {
    Tree tree = treeViewer.getTree();
    TreeItem[] items = tree.getSelection();
    Display display = tree.getDisplay();
    Menu subMenu = new Menu(display.getActiveShell(), 8);

    addGoToActions(null, items, subMenu);

    subMenu.setVisible(true);
    return subMenu;
  }

  /**
   * Tooltips appear only while names are shown unqualified. In that case they give the qualified
   * form of the class column, and of the method column for instances.
   */
  public String getTooltip(Object element, Object path, int col) {
    if (showQualifiedNames) return null;
    if (element instanceof ObjectNode) {
      ObjectNode node = (ObjectNode)element;
      switch (col) {
        case 0:
          return getObjectText(node, col, true, showSystemThreads);
      }
    } else if (element instanceof ObjectInstance) {
      ObjectInstance inst = (ObjectInstance)element;
      switch (col) {
        case 0:
        case 7:
          return getInstanceText(inst, col, session, true);
      }
    }
    return null;
  }

  /**
   * All three filter kinds (0, 1 and 2) become column commands of the same index. Only kind 1 also
   * changes showAllocations, through setHideHistory.
   */
  public boolean setFilter(int filter, boolean value) {
    setHideHistory(filter, value);
    return ((filter == 1) || (filter == 0) || (filter == 2)) ?
      handleColumnCommand(treeViewer, filter - 0) : false;
  }

  /**
   * Decides whether an instance falls under a selection. Rows that are not instances always match,
   * and instances without a call never do.
   */
  public boolean isSelectedPath(Object frameType, Object element, Object frame, int ndx) {

    if (!(element instanceof ObjectInstance)) return true;

    MemCallTarget call = ((ObjectInstance)element).call;
    if (call == null) return false;

    if (frameType instanceof ThreadInfo) {
      return (call.thread == (ThreadInfo)frameType);
    } else if (frameType instanceof FrameSelection) {
      // Frame selection: the selected frames must equal the innermost end of the call stack,
      // compared from the last entry of each backwards. For example, a selection of 2 frames
      // against a stack of 5 compares selection[1] with frames[4], then selection[0] with
      // frames[3]. A null selected frame matches only a null frame.
      StackFrame[] speloids = ((FrameSelection) frameType).frames;
      if (call.frames != null) {
        StackFrame[] frames = call.frames;
        // An empty stack matches only the one-element selection holding null.
        if (frames.length == 0) {
          return (speloids.length == 1 && speloids[0] == null);
        }
        if (speloids.length <= frames.length) {
          int fndx = frames.length - 1;
          StackFrame speloid;

          for (int i = speloids.length - 1; i >= 0; --i) {
            speloid = speloids[i];
            StackFrame frame1 = frames[fndx];
            if (speloid == null) {
              if (frame1 != null) return false;
            } else if (!speloid.sameLocation(frame1))
              return false;
            --fndx;
          }
          return true;
        }
      }
    } else if (frameType instanceof MethodSelection) {
      if (call.frames != null) {
        MethodSelection selection = (MethodSelection) frameType;
        StackFrame2[] speloids = selection.methods;
        boolean bottomUp = selection.bottomUp;
        StackFrame[] frames = call.frames;
        if (frames.length == 0) {
          return (speloids.length == 1 && speloids[0] == null);
        }
        if (speloids.length <= frames.length) {
          // Method selection: selection entries are still walked from the last one, but bottom-up
          // starts at frames[0] and moves forward, while top-down starts at the last frame and
          // moves back. For example, with 3 entries bottom-up, selection[2] is compared with
          // frames[0] and selection[0] with frames[2].
          int fndx = bottomUp ? 0 : frames.length - 1;
          StackFrame2 speloid;

          for (int i = speloids.length - 1; i >= 0; --i) {
            speloid = speloids[i];
            StackFrame frame1 = frames[fndx];
            if (speloid == null) {
              if (frame1 != null) return false;
            } else if (!speloid.matches(frame1.method)) return false;

            if (bottomUp) {
              fndx++;
            } else {
              fndx--;
            }
          }
          return true;
        }
      }
    } else if (frameType instanceof CustomFilter) {
      CustomFilter filter = (CustomFilter)frameType;
      if (call.frames != null) {
        // A custom filter judges only the loader derived from the allocation frames.
        LoaderInfo loader = LoaderInfo.fromFrames(call.frames);
        return filter.accepts(loader);
      }
    }
    return false;
  }

  public ShowInContext getShowInContext() {
    Object value = getSelectedValue();
    ClassRecord clsRec = null;
    if (value instanceof ObjectNode) {
      clsRec = ObjectNode.getRecord((ObjectNode)value);
    } else if (value instanceof ClassRecord) {
      clsRec = (ClassRecord)value;
    }
    if (clsRec != null) {
      ClassInfo2 clsInfo = new ClassInfo2(clsRec.clazz, clsRec.proxy);
      return new ShowInContext(clsInfo, null);
    } else if (value instanceof ObjectInstance) {
      return new ShowInContext(value, null);
    }
    return null;
  }

  /**
   * These target IDs follow the same conditions as the Go To menu entries, so the Show In list and
   * the context menu offer the same views.
   */
  public String[] getShowInTargetIds() {
    Object value = getSelectedValue();
    List ids = new ArrayList();

    if (value instanceof ObjectInstance) {
      ids.add(ClassView.className);

      ObjectInstance inst = (ObjectInstance)value;

      if (session != null && !session.isHeapOnly()) {
        ids.add(MemCallTreeView.viewId);
        ids.add(MemHotSpotsView.className);

        if (inst.call != null && currentSource != null && currentSource.getPlatform().isOsgi()) {
          ids.add(BundlesView.className);
          ids.add(BundlesMemCallTreeView.className);
        }
      }

      if (currentSource != null && currentSource.getPlatform().getThreadManager() != null && inst.call != null && inst.call.thread != null) {
        ids.add(ThreadsView.className);
      }

      if (dataSource != null && dataSource.getHeapDump() != null && inst.handle != 0) {
        ids.add(HeapDumpView.className);
      }
    }

    if (value instanceof ObjectNode || value instanceof ClassRecord) {
      ids.add(ClassView.className);
      if (dataSource != null && dataSource.getHeapDump() != null) {
        ids.add(HeapDumpView.className);
      }
    }

    return (String[])ids.toArray(new String[ids.size()]);
  }

  public void widgetDefaultSelected(SelectionEvent evt) {}

  /**
   * Only popup items built by addAction are in menuActions. Any other widget, or an item without a
   * mapped action, is ignored.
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
   * Updates come from outside the UI thread, so the refresh is posted asynchronously to the
   * display thread.
   */
  public void scheduleUpdate(ObjectInstance inst, String instVal) {
    ProfilerUIPlugin.runAsync(new ObjectUpdateTask(this, inst));
  }

  /**
   * Reads the tree's internal items array by reflection so that every item can be searched, not
   * just the direct children. If the field does not exist, only the parent's children are
   * searched. Any other failure returns null.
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

  private static TreeItem findChildItem(TreeItem parent, Object data) {
    TreeItem[] items = parent.getItems();
    int length = items.length;
    for (int i = 0; i < length; ++i)
      if (items[i].getData() == data) return items[i];
    return null;
  }

  /**
   * Sums sizes per class into ObjectNodes, keyed by record identity. enabledTypes indexes: 0 is
   * live instances, 2 is surviving instances, 1 is allocations, 3 is surviving allocations.
   */
  private Object[] collectObjects(
    int[] totalObjects, ClassFilter classFilter, int[] totalSize) {

    totalObjects[0] = 0;
    totalSize[0] = 0;
    IdentityHashMap clsMap = new IdentityHashMap();

    if (enabledTypes[0] || enabledTypes[2]) {
      Enumeration instances = session.instances();

      while (instances.hasMoreElements()) {
        ObjectInstance inst = (ObjectInstance)instances.nextElement();
        // skip instances whose type is disabled
        if (!enabledTypes[inst.surviving ? 2 : 0]) continue;
        accumulateObject(inst, clsMap, classFilter, totalSize);
      }
    }

    if (enabledTypes[1] || enabledTypes[3]) {
      Enumeration instances = session.allocations();
      while (instances.hasMoreElements()) {
        ObjectInstance inst = (ObjectInstance)instances.nextElement();
        // skip allocations whose type is disabled
        if (!enabledTypes[inst.surviving ? 3 : 1]) continue;
        accumulateObject(inst, clsMap, classFilter, totalSize);
      }
    }

    // take object counts from all classes and collect the nodes created for them
    ArrayList arr = new ArrayList(session.classCount());
    ObjectNode next;
    ClassRecord nexcr;

    for (Enumeration classes = session.classes(); classes.hasMoreElements();) {
      nexcr = (ClassRecord)classes.nextElement();
      if (showSystemThreads) {
        if ((nexcr.instanceCount + nexcr.systemInstanceCount) > 0 ||
          (nexcr.survivingCount + nexcr.systemSurvivingCount) > 0 ||
          (nexcr.allocCount + nexcr.systemAllocCount) > 0 ||
          (nexcr.survivingAllocCount + nexcr.systemSurvivingAllocCount) > 0) {
          totalObjects[0]++;
        }
      } else {
        if (nexcr.instanceCount > 0 || nexcr.survivingCount > 0 ||
          nexcr.allocCount > 0 || nexcr.survivingAllocCount > 0) {
          totalObjects[0]++;
        }
      }
      if ((next = (ObjectNode)clsMap.get(nexcr)) != null) {
       arr.add(next);
      }
    }
    return arr.toArray();
  }

  /**
   * Skips instances that have no class or are filtered out. When a class filter is set, an
   * instance with no call or no frames is dropped, as is any instance whose frames (null when
   * there is no call) the filter excludes.
   */
  private void accumulateObject(
    ObjectInstance inst,
    IdentityHashMap clsMap,
    ClassFilter classFilter,
    int[] totalSize) {

    if (inst.clazz == null) return;

    if (isFilteredOut(inst)) return;

    if (classFilter != null && (inst.call == null ||
      inst.call.frames.length == 0) ||
      isExcludedByFilter(classFilter, inst.call == null ? null : inst.call.frames)) {
      return;
    }

    ClassRecord clsRec = session.getClassRecord(inst.clazz, inst.proxy);
    ObjectNode node = (ObjectNode)clsMap.get(clsRec);
    if (node == null) {
      node = new ObjectNode(clsRec);
      clsMap.put(clsRec, node);
    }
    // Node size and the grand total grow together, so the totals row equals the sum of the class
    // rows.
    ObjectNode.setSize(node, ObjectNode.getSize(node) + inst.size);
    totalSize[0] += inst.size;
  }

  /**
   * With system threads hidden, an instance with no recorded call is also hidden. The instance
   * filter applies only when getChildren found it active.
   */
  private boolean isFilteredOut(ObjectInstance inst) {
    if (!showSystemThreads && (inst.call == null || inst.call.thread.isSystem())) return true;
    return filterActive && !treeViewer.matchesFilter(inst, null);
  }

  private Object[] getChildrenOf(ClassRecord clsRec) {
    List childList = getChildList(clsRec);
    return childList == null ? null : childList.toArray();
  }

  /**
   * Builds a class node's children under the data lock. Returns null when no session exists, so
   * the tree shows no children instead of an empty list.
   */
  private List getChildList(ClassRecord clsRec) {
    synchronized (dataSource.getLock()) {
      if (session == null) return null;
      ClassFilter classFilter = getClassFilter(0);
      ArrayList list = new ArrayList();
      collectInstanceRefs(clsRec, classFilter, list);
      collectAllocRefs(clsRec, classFilter, list);
      return list;
    }
  }

  /**
   * Uses the same type, filter and class-filter rules as accumulateObject, so a class node's
   * children add up to its accumulated size.
   */
  private void collectInstanceRefs(ClassRecord clsRec,
                                   ClassFilter classFilter, List list) {
    if (enabledTypes[0] || enabledTypes[2]) {
      Enumeration instances = session.instances();
      ObjectInstance inst;
      boolean proxyClass = clsRec.proxy;

      while (instances.hasMoreElements()) {
        inst = (ObjectInstance)instances.nextElement();
        if (clsRec.clazz == inst.clazz && proxyClass == inst.proxy) {
          if (enabledTypes[inst.surviving ? 2 : 0]) {
            if (!isFilteredOut(inst) && ((classFilter == null ||
              inst.call != null && inst.call.frames.length != 0) &&
              !isExcludedByFilter(classFilter,
                 inst.call == null ? null : inst.call.frames))) {
              list.add(inst);
            }
          }
        }
      }
    }
  }

  private void collectAllocRefs(ClassRecord clsRec,
                                ClassFilter classFilter, List list) {
    if (enabledTypes[1] || enabledTypes[3]) {
      Enumeration alloc = session.allocations();
      ObjectInstance alo;
      boolean proxyClass = clsRec.proxy;

      while (alloc.hasMoreElements()) {
        alo = (ObjectInstance)alloc.nextElement();
        if (clsRec.clazz == alo.clazz && proxyClass == alo.proxy) {
          if (enabledTypes[alo.surviving ? 3 : 1]) {
            if (!isFilteredOut(alo) && ((classFilter == null ||
              alo.call != null && alo.call.frames.length != 0) &&
              !isExcludedByFilter(classFilter,
                 alo.call == null ? null : alo.call.frames))) {
              list.add(alo);
            }
          }
        }
      }
    }
  }

  /**
   * Sets the package and loader column icons as a side effect and returns the class icon for
   * column 0.
   */
  private static Image getClassImage(TreeItem item, ClassRecord clsRec) {

    item.setImage(1,
                  UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); //$NON-NLS-1$

    item.setImage(2,
                  UIImage.getImage("icons/obj16/bundle_obj.gif")); //$NON-NLS-1$

    return UIImage.getImage("icons/obj16/class_obj.gif"); //$NON-NLS-1$
  }

  private static Image getInstanceImage(TreeItem item,
                                        ObjectInstance inst,
                                        MemorySession session) {

    // Surviving rows get their own background, and rows without a heap handle are tinted too. That
    // is why handle-based actions are missing for those rows.
    if (inst.surviving) {
      if (inst.handle == 0) {
        item.setBackground(b.colorLavender);
      } else {
        item.setBackground(b.colorPeach);
      }
    } else {
      if (inst.handle == 0) {
        item.setBackground(b.colorLightYellow);
      }
    }

    item.setImage(1,
                  UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif")); //$NON-NLS-1$

    item.setImage(2,
                  UIImage.getImage("icons/obj16/bundle_obj.gif")); //$NON-NLS-1$

    if (inst.threadName().length()>0) {
      item.setImage(6,
                    UIImage.getImage("icons/obj16/thread_obj.gif")); //$NON-NLS-1$
    }

    if (inst.methodName(true).length()>0) {
      item.setImage(7,
                    UIImage.getImage("icons/obj16/method_obj.gif")); //$NON-NLS-1$
    }

    if (session.getToString(inst.allocNumber) != null) {
      item.setImage(8,
                    UIImage.getImage("icons/obj16/string_obj.gif")); //$NON-NLS-1$
    }

    return UIImage.getImage("icons/obj16/instance.gif"); //$NON-NLS-1$
  }

  /**
   * The totals row shows only the class count label and the size pair. Other known columns are
   * blank, and unknown columns throw.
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
        return CounterAccumulator.formatSize(CounterAccumulator.getTotal(ca),
                                    CounterAccumulator.getSize(ca));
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

  private static String getObjectText(ObjectNode node, int col, boolean showQualifiedNames, boolean showSimpleCollection) {

    switch (col) {
      case 0:
        return ObjectNode.getRecord(node).displayName(showQualifiedNames);
      case 1:
        return ClassInfo.packageDisplayName(ObjectNode.getRecord(node).clazz);
      case 2:
        return ClassInfo.loaderName(ObjectNode.getRecord(node).clazz);
      case 3:
        // Shows the recorded class size, plus the system size when system threads are shown, next
        // to the size accumulated after filtering.
        return ObjectNode.formatSize(ObjectNode.getRecord(node).size + (showSimpleCollection ? ObjectNode.getRecord(node).systemSize : 0), ObjectNode.getSize(node));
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

  private static String getClassText(ClassRecord clsRec, int col, boolean showQualifiedNames, boolean showSimpleCollection) {

    switch (col) {
      case 0:
        return clsRec.displayName(showQualifiedNames);
      case 1:
        return ClassInfo.packageDisplayName(clsRec.clazz);
      case 2:
        return ClassInfo.loaderName(clsRec.clazz);
      case 3:
        return ProfilerUtils.numberFormat.format(clsRec.size + (showSimpleCollection ? clsRec.systemSize : 0));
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

  private static String getInstanceText(ObjectInstance inst, int col, MemorySession session,
                                        boolean showQualifiedNames) {
    long ts;
    switch (col) {
      case 0:
        return inst.displayName(showQualifiedNames);
      case 1:
        return ClassInfo.packageDisplayName(inst.clazz);
      case 2:
        return ClassInfo.loaderName(inst.clazz);
      case 3:
        return ProfilerUtils.numberFormat.format(inst.size);
      case 4:
        ts = inst.allocNumber;
        return ProfilerUtils.numberFormat.format(ts);
      case 5:
        ts = inst.timestamp;
        return ProfilerUtils.numberFormat.format(ts);
      case 6:
        return inst.threadName();
      case 7:
        return inst.methodName(showQualifiedNames);
      case 8:
        String str = session.getToString(inst.allocNumber);
        return str == null ? "" : str; //$NON-NLS-1$

      default:
        throw new IllegalArgumentException("Unknown object view column index: " + col); //$NON-NLS-1$
    }
  }

  private static long getInstanceValue(ObjectInstance inst, int col) {
    switch (col) {
      case 3:
        // size
        return inst.size;
      case 4:
        // allocation number
        return inst.allocNumber;
      case 5:
        // timestamp
        return inst.timestamp;
      default:
        throw new IllegalArgumentException(
          "Unknown object view column index: " + col);  //$NON-NLS-1$
    }
  }

  static TreeTable getViewer(ObjectView view) {
    return view.treeViewer;
  }

  /**
   * Package-level access for update tasks, which need to find the row of a changed instance.
   */
  static TreeItem findItem(TreeItem item, Object data) {
    return findChildItem(item, data);
  }

  static TreeItem findItemIn(Tree tree, TreeItem item, Object data) {
    return findTreeItem(tree, item, data);
  }
}
