package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.classinfo.StackFrame2;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.cpu.ProfilerSession;
import com.zalnoren.profiler.session.cpu.CpuSession;
import com.zalnoren.profiler.session.cpu.ThreadStats;
import com.zalnoren.profiler.session.cpu.TraceEntry;
import com.zalnoren.profiler.calltree.CallNode;
import com.zalnoren.profiler.model.session.cpu.timing.CpuThreadNode;
import com.zalnoren.profiler.calltree.CpuTimingSession;
import com.zalnoren.profiler.model.session.cpu.timing.MethodRef;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.FilterCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.CallTreeItem;
import com.zalnoren.profiler.ui.table.CellValues;
import com.zalnoren.profiler.ui.table.ClassFilter;
import com.zalnoren.profiler.ui.table.ColumnSorter;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.table.NotStartedNode;
import com.zalnoren.profiler.ui.table.TableColumn2;
import com.zalnoren.profiler.ui.table.TableSettings;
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

public final class BundlesCpuCallTreeView extends AbstractSessionView implements
    CellValues, IShowInSource, IShowInTargetList {
  /**
   * This class' name.
   */
  public static final String className = BundlesCpuCallTreeView.class.getName();

  /**
   * The placeholder for elements while profiling has not been started.  
   */
  private static final Object[] notStartedMessages = { 
    new NotStartedNode(NLSMessages.cpuViewNotStarted) };

  /**
   * The column descriptions.
   */
  private static final TableColumn2[] columnDescriptors = { 
    new TableColumn2(NLSMessages.bundlesViewColName, 600, 0, true), 
    new TableColumn2(NLSMessages.bundlesViewColTimePrc, 80, 2, true), 
    new TableColumn2(NLSMessages.bundlesViewColTimeMs, 80, 1, true), 
  };

  /**
   * Initial sort states for columns. 
   */
  private static final ColumnSorter[] columnSortStates = {
    new ColumnSorter(2), 
    new ColumnSorter(2), 
  };

  /**
   * Column descriptions and initial sort states for columns. 
   */
  private static final TableSettings tableSettings = new TableSettings( 
      columnDescriptors, columnSortStates, true, false);

  /**
   * The table's control.
   */
  private TreeTable treeTable;

  /**
   * The profile data to display.
   */
  private ProfilerSession cpuProfile;

  /**
   * The sample data to display.
   */
  private CpuSession cpuSamplesRoot;

  /**
   * <code>true</code> to indicate filter in effect.
   */
  private boolean filterActive = false;

  public void createPartControl(Composite parent) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, 
        "com.zalnoren.mbs.mbprofiler.bundles_cpu_call_tree_view");

    super.createPartControl(parent);
    updateAllMenus();

    treeTable = new TreeTable(className, parent, tableSettings, this);
    addPreferenceListener();
    setSource(ProfilerTarget.getInstance());
    getViewSite().getPage().addPartListener(this);
  }

  public void dispose() {
    treeTable.dispose();
    removePreferenceListener();
    super.dispose();
  }

  public void onPropertyChange(PropertyChangeEvent e) {
    handlePreferenceChange(e, treeTable, -1, -1, -1, -1);
    handleCpuPreferenceChange(e);
  }

  public boolean updateProfile(int cpuType) {
    cpuProfile = methodFilter == null ? null 
        : methodFilter.getCpuProfile();
    lastSession = cpuProfile;
    return super.updateProfile(cpuType);
  }

  /**
   * @return the table's control.
   */
  public TreeTable getTreeTable() {
    return treeTable;
  }

  /**
   * @return element selected in table's control.
   */
  public Object getSelectedObject() {
    return getSelectedData(treeTable);
  }

  /**
   * Locates the tree item for the data supplied.
   */
  public int getChildCount(Object data) {
    if (data instanceof ThreadInfo) {
      return locateItems(treeTable, new Object[] { data });
    } else if (data instanceof MethodSelection) {
      Object[] path = methodPath((MethodSelection)data);
      return locateItems(treeTable, path);
    } else if (data instanceof CallTreeItem) {
      CallTreeItem item = (CallTreeItem)data;
      // path[0] is the root; bottom-up paths are copied in order, others reversed so the root end
      // comes first.
      Object[] path = new Object[item.path.length+1];
      path[0] = item.root;
      if (item.bottomUp) {
        for (int i = 0; i < item.path.length; ++i) {
          path[i+1] = item.path[i];
        }
      } else {
        // e.g. path length 3: path[2] goes to slot 1, path[0] to slot 3.
        for (int i = item.path.length-1; i >= 0; --i) {
          path[item.path.length-i] = item.path[i];
        }
      }
      return locateItems(treeTable, path);
    } else {
      return 1;
    }
  }

  /**
   * @return the path to the given frame in the given selection.
   */
  private static Object[] methodPath(MethodSelection sel) {
    List list = loaderPath(sel.methods);
    list.add(0, sel.trace);
    return list.toArray(new Object[list.size()]);
  }

  /**
   * @return the loaders along the stack supplied, walked from its last 
   * entry, with repeated neighbours merged.
   */
  private static List loaderPath(StackFrame2[] stack) {
    List list = new ArrayList();
    LoaderInfo prev = null;
    
    // Walks from the last frame so the list runs from the stack bottom upward; a frame with no
    // loader maps to the system loader.
    for (int i = stack.length-1; i >= 0; --i) {
      LoaderInfo loader = LoaderInfo.loaderOf(stack[i]);
  
      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }
      // Compared by identity, so consecutive frames of one loader add only one entry.
      if (loader != prev) {
        list.add(loader);
        prev = loader;
      }
    }
    return list;
  }

  /**
   * @return whether the two objects supplied reference the same item.  
   */
  boolean isSameItem(Object data1, Object data2) {
    if (data1 instanceof CpuThreadNode) {
      return ((CpuThreadNode)data1).thread == data2 ? true : false;
    }
    if (data1 instanceof CpuThreadItem) {
      return CpuThreadItem.getNode((CpuThreadItem)data1).thread 
          == data2 ? true : false;
    }
    if (data1 instanceof ThreadStats) {
      return ((ThreadStats)data1).thread == data2 ? true : false;
    }
    if (data1 instanceof ThreadStatsItem) {
      return ThreadStatsItem.getStats((ThreadStatsItem)data1).thread 
          == data2 ? true : false;
    }
    if (data1 instanceof ClassItem) {
      ClassItem item = (ClassItem)data1;
      // A class item with no loader stands for the system loader, which matches a LoaderInfo
      // without an owner.
      if (ClassItem.getLoader(item) == null && data2 instanceof LoaderInfo
          && ((LoaderInfo)data2).owner == null) {
        return true;
      } else if (ClassItem.getLoader(item) == data2) {
        return true;
      }
      return false;
    }
    return data1 == data2 ? true : false;
  } 

  /**
   * @return this view's tree control.
   */
  Control getControl() {
    return treeTable == null ? null : treeTable.getTree();
  }

  /**
   * @return the View's title label text.
   */
  public String getTitleLabel() {
    return "CPU";
  }

  /**
   * @return whether this source has elements.
   */
  public boolean hasElements(Object[] selection) {
    Object[] array = loadElements(selection, true);
    return array != null && array.length != 0;
  }

  /**
   * @return the elements for the given selection in the source view, 
   * or <code>null</code> if the elements cannot be found/determined.
   */
  public Object[] getElements(Object[] selection) {
    return loadElements(selection, false);
  }

  private Object[] loadElements(Object[] selection, boolean quick) {
    Object[] items;
    
    // Loading clears the dirty mark before any early return.
    dirty = false;
    if (selection == null) {
      if (methodFilter != null) {
        synchronized (methodFilter.getLock()) {
          // A disconnected source shows the placeholder and skips the profile.
          if (!methodFilter.isConnected()) {
            return placeholderItems;
          }
        } 
      }
      filterActive = treeTable.hasActiveFilter();

      int tag = 0;
      String message = null;

      // Picks the unsupported-mode message: tag 3 for timing and 2 for sampling, replaced by tag 6
      // when real CPU time is preferred and the source supports the chosen mode.
      if (cpuProfile == null) {
        if (ProfilerPreferencePage.getCpuMode()) {
          tag = 3;
          message = NLSMessages.cpuViewNotSupportedTiming;
        } else {
          tag = 2;
          message = NLSMessages.cpuViewNotSupportedSampling;
        }
        if (ProfilerPreferencePage.getCpuUseRealTime() && currentSource != null
            && currentSource.supportsMode(tag)) {
          tag = 6;
          message = NLSMessages.cpuViewNotSupportedRealCpu;
        }
      }
      items = formatTimeColumnItems(tag,  message, cpuProfile, 
          notStartedMessages, NLSMessages.cpuViewNotStopped);
      // A non-null result is a message row such as not started or not stopped, shown instead of
      // data.
      if (items != null) {
        return items;
      }
      // Profile data is read under the filter lock so it does not change while rows are built.
      synchronized (methodFilter.getLock()) {
        items = loadItems(cpuProfile);
      }
    } else {
      if (selection[0] instanceof CpuThreadNode) {
        // The quick flag is passed as the bottomUp argument, which these helpers do not read.
        items = threadChildren((CpuThreadNode)selection[0], getCpuColumnSet(), 
            quick);
      } else if (selection[0] instanceof CpuThreadItem) {
        items = threadChildren(
            CpuThreadItem.getNode((CpuThreadItem)selection[0]), 
            getCpuColumnSet(), quick);
      } else if (selection[0] instanceof ThreadStats) {
        items = sampleChildren((ThreadStats)selection[0], 
            getCpuColumnSet(), quick);
      } else if (selection[0] instanceof ThreadStatsItem) {
        items = sampleChildren(
            ThreadStatsItem.getStats((ThreadStatsItem)selection[0]), 
            getCpuColumnSet(), quick);
      } else if (selection[0] instanceof ClassItem) { 
        // The whole selection is passed as the path so children follow the clicked loader chain.
        items = expandItems(selection, getCpuColumnSet(), quick);
      } else {
        items = null;
      }
    }
    return items;
  }

  /**
   * @return the image for the given tree node.
   */
  public Image getImage(Object data, TreeItem item) {
    if (data instanceof CpuThreadNode) {
      return CpuCallTreeView.getNodeImage(cpuProfile, 
          ((CpuThreadNode)data).kind);
    }
    if (data instanceof CpuThreadItem) {
      return CpuCallTreeView.getNodeImage(cpuProfile, 
          CpuThreadItem.getNode((CpuThreadItem)data).kind);
    }
    if (data instanceof ThreadStats) {
      return CpuCallTreeView.getNodeImage(cpuProfile,
          ((ThreadStats)data).kind);
    }
    if (data instanceof ThreadStatsItem) {
      return CpuCallTreeView.getNodeImage(cpuProfile,
          ThreadStatsItem.getStats((ThreadStatsItem)data).kind);
    }
    if (data instanceof ClassItem) {
      return ClassItem.isComplete((ClassItem)data) 
          ? UIImage.getImage("icons/obj16/consume.gif")
          : UIImage.getImage("icons/obj16/arrow_se.gif");
    }
    return getImage(data);
  }

  /**
   * @return the text for the cell with the column number supplied.  
   */
  public String getText2(Object data, Object columnSetId, int num) {
    if (data instanceof CpuThreadNode) {
      return formatCpuThreadNode((CpuThreadNode)data, num, cpuProfile,
          showSystemThreads);
    }
    if (data instanceof CpuThreadItem) {
      return formatCpuThreadItem((CpuThreadItem)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadStats) {
      return formatThreadStats((ThreadStats)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadStatsItem) {
      return formatThreadStatsItem((ThreadStatsItem)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ClassItem) {
      return formatClassItem((ClassItem)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof TimeAccumulator) {
      return formatTimeColumn((TimeAccumulator)data, num, cpuProfile, 
          showSystemThreads);
    }
    return num == 0 
        ? data.toString()
        : "";
  }

  /**
   * @return whether cell is enabled.
   */
  public boolean isEnabledAt(Object data, Object colSetId, int col) {
    // Class rows only show the two time columns as enabled.
    if (data instanceof ClassItem && col != 1 && col != 2) {
      return false;
    }
    return true;
  }

  /**
   * @return a numerical value for the given cell, used for sorting.
   */
  public long getNumericValue(Object data, Object colSetId, int col) {
    if (data instanceof CpuThreadNode) {
      return numericCpuThreadNode((CpuThreadNode)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof CpuThreadItem) {
      return numericCpuThreadItem((CpuThreadItem)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadStats) {
      return numericThreadStats((ThreadStats)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadStatsItem) {
      return numericThreadStatsItem((ThreadStatsItem)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ClassItem) {
      return numericClassItem((ClassItem)data, col, cpuProfile, 
          showSystemThreads);
    }
    return 0;
  }

  /**
   * Populates the given context menu manager.
   * 
   * @param manager the menu manager to be populated.
   */
  public void fillContextMenu(IMenuManager manager) {
    TreeItem[] curSelection = treeTable.getTree().getSelection();
    // Go-to actions only apply to a single selected row.
    if (curSelection.length != 1) {
      return;
    }
    Object sel = curSelection[0].getData();
    ThreadInfo thread = null;
    
    if (sel instanceof ClassItem) {
      MenuManager goToSubmenu = new MenuManager(
          NLSMessages.treeTableGoToAction); 
      manager.add(goToSubmenu);
      LoaderInfo loader = ClassItem.getLoader((ClassItem)sel);

      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }
      if (currentSource != null && currentSource.getCapabilities().hasBundles()) {
        FindInBundlesAction action = new FindInBundlesAction(treeTable, loader);

        goToSubmenu.add(action);

        CallTreeItem item = selectionOf(curSelection[0]);
        FilterCpuCallTreeAction filterAction = new FilterCpuCallTreeAction(item);

        goToSubmenu.add(filterAction);
        synchronized (methodFilter.getLock()) {
          MemorySession profile = methodFilter.getMemoryProfile();
        
          // Memory call tree navigation is offered only once a memory session exists and has
          // stopped.
          if (profile != null && !profile.isActive()) {
            FindInBundlesMemCallTreeAction mcSubItem 
                = new FindInBundlesMemCallTreeAction(treeTable, item);
            goToSubmenu.add(mcSubItem);
          }
        }
      }
    } else if (sel instanceof CpuThreadNode) {
      thread = ((CpuThreadNode)sel).thread;
    } else if (sel instanceof CpuThreadItem) {
      thread = CpuThreadItem.getNode((CpuThreadItem)sel).thread;
    } else if (sel instanceof ThreadStats) {
      thread = ((ThreadStats)sel).thread;
    } else if (sel instanceof ThreadStatsItem) {
      thread = ThreadStatsItem.getStats((ThreadStatsItem)sel).thread;
    }
    if (thread != null) {
      MenuManager goToSubmenu = new MenuManager(
          NLSMessages.treeTableGoToAction); 
      manager.add(goToSubmenu);

      FindInCpuCallTreeAction action = new FindInCpuCallTreeAction(treeTable, thread);

      goToSubmenu.add(action);
      if (currentSource != null 
          && currentSource.getCapabilities().getThreadData() != null) {
        FindInThreadsAction threadsAction = new FindInThreadsAction(treeTable, thread);

        goToSubmenu.add(threadsAction);
      }
    }
  }

  /**
   * @return the call tree stack represented by the CPU call tree item 
   * supplied or <code>null</code> if it isn't found.
   */
  private static CallTreeItem selectionOf(TreeItem item) {
    List list = new ArrayList();
    ThreadInfo thread = null;

    // Climbs from the selected row, prepending each loader so the path ends at the selection, and
    // stops at the first thread row.
    while (item != null) {
      Object data = item.getData();
      
      if (data instanceof ClassItem) {
        list.add(0, ClassItem.getLoader((ClassItem)data));
        item = item.getParentItem();
      } else if (data instanceof CpuThreadNode) {
        thread = ((CpuThreadNode)data).thread;
        break;
      } else if (data instanceof CpuThreadItem) {
        thread = CpuThreadItem.getNode((CpuThreadItem)data).thread;
        break;
      } else if (data instanceof ThreadStats) {
        thread = ((ThreadStats)data).thread;
        break;
      } else if (data instanceof ThreadStatsItem) {
        thread = ThreadStatsItem.getStats((ThreadStatsItem)data).thread;
        break;
      }
    }
    // A row with no thread ancestor yields null.
    if (thread != null) {
      LoaderInfo[] path = (LoaderInfo[])list.toArray(
          new LoaderInfo[list.size()]);

      return new CallTreeItem(true, thread, path);
    }
    return null;
  }

  /**
   * Performs the default action for the cell supplied.
   * 
   * @param data context object for default action.
   * @param col column index for default action.
   */
  public void runDefaultAction(Object data, int col) {
  }

  /**
   * Applies toggle states to the cell with the column number supplied.  
   */
  public boolean applyToggle(int col, boolean checked) {
    return false;
  }

  /**
   * @return the context of the current selection in this view, or 
   * <code>null</code> if it cannot be determined.
   */
  public ShowInContext getShowInContext() {
    Object sel = getSelectedObject();
    ThreadInfo thread = null;
    
    if (sel instanceof ClassItem) {
      LoaderInfo loader = ClassItem.getLoader((ClassItem)sel);
      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }
      return new ShowInContext(loader, null);
    } else if (sel instanceof CpuThreadNode) {
      thread = ((CpuThreadNode)sel).thread;
    } else if (sel instanceof CpuThreadItem) {
      thread = CpuThreadItem.getNode((CpuThreadItem)sel).thread;
    } else if (sel instanceof ThreadStats) {
      thread = ((ThreadStats)sel).thread;
    } else if (sel instanceof ThreadStatsItem) {
      thread = ThreadStatsItem.getStats((ThreadStatsItem)sel).thread;
    }
    return thread != null 
        ? new ShowInContext(thread, null) : null;
  }

  /**
   * @return the target IDs for the current selection in this view.
   */
  public String[] getShowInTargetIds() {
    List list = new ArrayList();
    Object sel = getSelectedObject();
    
    if (sel instanceof ClassItem) {
      if (currentSource != null
          && currentSource.getCapabilities().hasBundles()) {
        list.add(BundlesView.className);
      }
    } else if (sel instanceof CpuThreadNode 
        || sel instanceof CpuThreadItem 
        || sel instanceof ThreadStats 
        || sel instanceof ThreadStatsItem) {
      list.add(CpuCallTreeView.className);
      if (currentSource != null 
          && currentSource.getCapabilities().getThreadData() != null) {
        list.add(ThreadsView.className);
      }
    }
    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * @return a filter for the CPU columns.
   */
  private ClassFilter getCpuColumnSet() {
    return createFilter(1);
  }

  /**
   * Sets the items for the tree view.
   * 
   * @param data the profile data for the tree.
   */
  private Object[] loadItems(ProfilerSession data) {
    Object[] items;

    // Only sampling sessions keep cpuSamplesRoot; timing sessions clear it, which expandItems uses
    // to tell the two apart.
    if (data instanceof CpuTimingSession) {
      cpuSamplesRoot = null;
      items = loadTimingItems((CpuTimingSession)data);
    } else {
      cpuSamplesRoot = (CpuSession)data;
      items = loadSamplingItems(cpuSamplesRoot);
    }
    return items;
  }

  /**
   * @return the items to display for the timing data in the profile 
   * supplied, or the placeholder items if none.
   */
  private Object[] loadTimingItems(CpuTimingSession profile) {
    int[] num = new int[1];
    TimeAccumulator acc = new TimeAccumulator(0);
    List list = collectTimingNodes(profile, acc, num);

    // num counts threads with data, so zero shows the placeholder; the accumulator row goes first
    // and carries the thread count.
    if (num[0] == 0) {
      return placeholderItems;
    }
    acc.setThreadCount(num[0]);
    list.add(0, acc);
    return list.toArray();
  }

  /**
   * @return the items to display for the timing data filtered by 
   * the filter supplied.
   */
  private List collectTimingNodes(CpuTimingSession profile, 
      TimeAccumulator acc, int[] num) {
    List list;

    num[0] = 0;
    // If the source cannot be set, null is returned before any list is built.
    if (!setSource(methodFilter)) {
      return null;
    }
    ClassFilter cpuFilter = getCpuColumnSet();

    // Filtering is on if either the CPU column filter or a table filter is active.
    filterActive = cpuFilter != null || treeTable.hasActiveFilter();

    list = new ArrayList(profile.getThreadCount());
    for (Enumeration e = profile.getThreads(); e.hasMoreElements(); ) {
      CpuThreadNode node = (CpuThreadNode)e.nextElement();

      // System threads are hidden unless requested; threads without call roots are not counted.
      if (!showSystemThreads && node.thread.isSystem()) {
        continue;
      }

      CallNode[] kids = node.getRoots();

      if (kids == null) {
        continue;
      }
      ++num[0];

      // Without filtering the roots only serve as a non-null check.
      Object[] array = filterActive ? threadChildren(node, cpuFilter, 
          false) : kids;

      if (array == null) {
        continue;
      }
      // With no CPU filter the thread row is shown as is; with one it is wrapped in an item
      // holding the filtered children, and threads left empty are dropped.
      if (cpuFilter == null) {
        if (!filterActive || treeTable.matchesAll(node, null)) {
          // The total row sums only the threads actually listed.
          TimeAccumulator.addTime(acc, node.time);
          list.add(node);
        }
      } else {
        if (array.length == 0) {
          continue;
        }
        CpuThreadItem item = new CpuThreadItem(node);

        CpuThreadItem.setChildren(item, array);
        if (!filterActive || treeTable.matchesAll(item, null)) {
          TimeAccumulator.addTime(acc, CpuThreadItem.getTime(item));
          list.add(item);
        }
      }
    }
    return list;
  }

  /**
   * @return the items to display for the sampling data in the profile 
   * supplied, or the placeholder items if none.
   */
  private Object[] loadSamplingItems(CpuSession profile) {
    int[] num = new int[1];
    TimeAccumulator acc = new TimeAccumulator(0);
    List list = collectSamplingNodes(profile, acc, num);

    if (num[0] == 0) {
      return placeholderItems;
    }
    acc.setThreadCount(num[0]);
    list.add(0, acc);
    return list.toArray();
  }

  /**
   * @return the items to display for the sampling data in profile 
   * supplied, filtered by the filter supplied.
   */
  private List collectSamplingNodes(CpuSession profile, TimeAccumulator acc, 
      int[] num) {
    List list;

    num[0] = 0;
    if (!setSource(methodFilter)) {
      return null;
    }
    ClassFilter cpuFilter = getCpuColumnSet();

    filterActive = cpuFilter != null || treeTable.hasActiveFilter();

    list = new ArrayList(profile.getThreadCount());
    for (Enumeration e = profile.getThreads(); e.hasMoreElements(); ) {
      ThreadStats stats = (ThreadStats)e.nextElement();

      if (!showSystemThreads && stats.thread.isSystem()) {
        continue;
      } else if (stats.count == 0) {
        continue;
      }
      ++num[0];

      // Children are computed only when filtering, so a null array is skipped only in that case.
      Object[] array = filterActive ? sampleChildren(stats, cpuFilter, 
          false) : null;

      if (filterActive && array == null) {
        continue;
      }
      if (cpuFilter == null) {
        if (!filterActive || treeTable.matchesAll(stats, null)) {
          TimeAccumulator.addTime(acc, stats.time);
          list.add(stats);
        }
      } else {
        if (array == null || array.length == 0) {
          continue;
        }
        ThreadStatsItem item = new ThreadStatsItem(stats);

        ThreadStatsItem.setChildren(item, array);
        if (!filterActive || treeTable.matchesAll(item, null)) {
          TimeAccumulator.addTime(acc, ThreadStatsItem.getTime(item));
          list.add(item);
        }
      }
    }
    return list;
  }

  /**
   * @return the elements of the array supplied, filtered by the 
   * filter supplied. 
   */
  private Object[] narrowItems(Object[] array, Object cpuFilter) {
    if (array == null || array.length == 0) {
      return null;
    }
    // filterItems is taken to move the accepted elements to the front and return how many there
    // are, so the first num slots are copied.
    int num = treeTable.filterItems(array, cpuFilter, 0);

    if (num == array.length) {
      return array;
    }
    if (num != 0) {
      Object[] array2 = new Object[num];

      System.arraycopy(array, 0, array2, 0, num);
      return array2;
    }
    // Callers read null as nothing to show.
    return null;
  }

  /**
   * @return the items to display for the children of the 
   * supplied CPU thread node, filtered by the filter supplied.
   */
  private Object[] threadChildren(CpuThreadNode node, ClassFilter cpuFilter,
      boolean bottomUp) {
    // Keyed by loader identity so each loader gets one row per thread.
    IdentityHashMap classNodes = new IdentityHashMap();

    synchronized (methodFilter.getLock()) {
      collectThreadNodes(node, classNodes, cpuFilter);
    }
    return narrowItems(classNodes.values().toArray(), null);
  }

  /**
   * Collects timing nodes under the node supplied as per the filter 
   * supplied.
   */
  private void collectThreadNodes(CpuThreadNode node, IdentityHashMap map, 
      ClassFilter cpuFilter) {
    CallNode[] kids = node.getRoots();

    if (kids != null) {
      for (int i = 0; i < kids.length; ++i) {
        addCallNode(map, kids[i], cpuFilter);
      }
    }
  }

  /**
   * @return the items to display for the given node.
   */
  private Object[] sampleChildren(ThreadStats stats, ClassFilter cpuFilter,
      boolean bottomUp) {
    IdentityHashMap map = new IdentityHashMap();

    synchronized (methodFilter.getLock()) {
      if (cpuSamplesRoot != null) {
        collectSampleEntries(stats, map, cpuFilter, cpuSamplesRoot.getTraces());
      }
    }
    return narrowItems(map.values().toArray(), null);
  }

  /**
   * Collects sample entries as per the filter supplied and adds them to 
   * the map supplied.
   */
  private static void collectSampleEntries(ThreadStats stats, 
      IdentityHashMap map, ClassFilter cpuFilter, Enumeration e) {
    for (; e.hasMoreElements(); ) {
      TraceEntry entry = (TraceEntry)e.nextElement();

      if (stats.thread != entry.thread) {
        continue;
      }

      StackFrame[] frames = entry.frames;

      // Empty traces have no frame to take a loader from.
      if (frames.length == 0) {
        continue;
      }
      if (isTraceFiltered(cpuFilter, frames)) {
        continue;
      }

      // The last frame is the stack bottom, so its loader becomes the top-level child.
      LoaderInfo loader = LoaderInfo.loaderOf(frames[frames.length-1]
          .method);

      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }

      ClassItem item = (ClassItem)map.get(loader);

      if (item == null) {
        item = new ClassItem(loader);
        map.put(loader, item);
      } 
      updateComplete(frames, loader, item, frames.length-1);
      // Counts add sample weights, not trace counts.
      ClassItem.setCount(item, ClassItem.getCount(item) + entry.weight);
    }
  }

  /**
   * @return the items to display for the path as per filter supplied.
   */
  private Object[] expandItems(Object[] path, ClassFilter cpuFilter,
      boolean bottomUp) {
    synchronized (methodFilter.getLock()) {
      IdentityHashMap classNodes = new IdentityHashMap();
      Object lastItem = path[path.length-1];

      if (cpuSamplesRoot != null) {       // sampling data
        ThreadStats stats = null;

        if (lastItem instanceof ThreadStats) {
          stats = (ThreadStats)lastItem;
        } else if (lastItem instanceof ThreadStatsItem) {
          stats = ThreadStatsItem.getStats((ThreadStatsItem)lastItem);
        }
        if (stats != null) {
          collectSampleEntriesFrom(path, stats, classNodes, cpuFilter, 
              cpuSamplesRoot.getTraces());
        }
      } else {
        CpuThreadNode node = null;

        if (lastItem instanceof CpuThreadNode) {
          node = (CpuThreadNode)lastItem;
        } else if (lastItem instanceof CpuThreadItem) {
          node = CpuThreadItem.getNode((CpuThreadItem)lastItem);
        }
        if (node != null) {
          collectNodeItems(path, node, classNodes, cpuFilter);
        }
      }
      return narrowItems(classNodes.values().toArray(), null);
    }
  }

  /**
   * Collects sample entries whose stacks follow the loader path supplied 
   * and adds them to the map supplied.
   */
  private static void collectSampleEntriesFrom(Object[] path, 
      ThreadStats stats, IdentityHashMap map, ClassFilter cpuFilter, 
      Enumeration e) {
    for (; e.hasMoreElements(); ) {
      TraceEntry entry = (TraceEntry)e.nextElement();

      if (stats.thread != entry.thread) {
        continue;
      }
      
      StackFrame[] frames = entry.frames;

      if (frames.length == 0) {
        continue;
      }
      if (isTraceFiltered(cpuFilter, frames)) {
        continue;
      }

      // Traces not passing through the expanded loader chain are skipped.
      int index = matchDepth(path, frames);

      if (index == -1) { 
        continue;
      }

      LoaderInfo loader = resolveLoader(path, frames, index);

      if (loader == null) {
        continue;
      }
      ClassItem item = (ClassItem)map.get(loader);

      if (item == null) {
        item = new ClassItem(loader);
        map.put(loader, item);
      } 
      updateComplete(frames, loader, item, index);
      ClassItem.setCount(item, ClassItem.getCount(item) + entry.weight);
    }
  }

  /**
   * @return the index of the first frame below the loader path supplied, 
   * or -1 if the frames do not follow the path.
   */
  private static int matchDepth(Object[] path, StackFrame[] frames) {
    int index = frames.length-1;

    // The path runs from the clicked item at index 0 up to the thread root at the last index, so
    // loaders are matched from the entry nearest the root down to index 0, each against a run of
    // frames walked from the stack bottom (last frame) toward the top.
    for (int i = path.length-2; i >= 0; --i) {
      if (index == -1) {
        return -1;
      }

      LoaderInfo loader = ClassItem.getLoader((ClassItem)path[i]);
      boolean matched = false;
 
      // Consumes every consecutive frame of the same loader, so a run of repeated frames counts as
      // one path step, as loaderPath merges neighbours.
      for (; index >= 0; --index) {
        LoaderInfo loader2 = LoaderInfo.loaderOf(frames[index]
            .method);
  
        if (loader2 != loader) {
          break;
        }
        matched = true;
      }
      // Each path loader must own at least one frame at its position; a gap means the trace did
      // not go through this branch.
      if (!matched) {
        return -1;
      }
    }
    return index;
  }

  /**
   * @return the first loader from the index supplied that differs from the 
   * loader of the first path item, or <code>null</code> if none.
   */
  private static LoaderInfo resolveLoader(Object[] path, StackFrame[] frames,
      int index) {
    // path[0] is the expanded item; its children are the first loader reached after leaving it.
    ClassItem lastItem = (ClassItem)path[0];

    for (int i = index; i >= 0; --i) {
      LoaderInfo loader2 = LoaderInfo.loaderOf(frames[i].method);

      // A frame with no loader stops the search and is reported under the system loader.
      if (loader2 == null) {
        return LoaderInfo.getSystemLoader(); 
      }
      if (ClassItem.getLoader(lastItem) != loader2) {
        return loader2;
      }
    }
    // A trace that never leaves the expanded loader contributes no child.
    return null;
  }

  /**
   * Marks the item supplied complete when all frames from the index 
   * supplied belong to the loader supplied.
   */
  private static void updateComplete(StackFrame[] frames, LoaderInfo loader,
      ClassItem item, int index) {
    if (!ClassItem.isComplete(item)) {
      LoaderInfo loader2 = null;

      // Frames are walked from index down to 0, the deepest frames; the item is complete only if
      // every one belongs to its loader.
      for (int i = index; i >= 0; --i) {
        loader2 = LoaderInfo.loaderOf(frames[i].method);
        if (loader2 == null) {
          loader2 = LoaderInfo.getSystemLoader(); 
        }
        if (loader2 != loader) {
          return;
        }
      }
      // Also guards the empty range (index below 0), where loader2 stays null and nothing is
      // marked.
      if (loader2 == loader) {
        ClassItem.setComplete(item, true);
      }
    }
  }

  /**
   * Collects timing nodes for the CPU data supplied as per the filter 
   * and path supplied.
   */
  private void collectNodeItems(Object[] path, CpuThreadNode node, 
      IdentityHashMap map, ClassFilter cpuFilter) {
    CallNode[] nodes = node.getRoots();

    for (int j = 0; j < nodes.length; ++j) {
      // Matching starts at path.length-2 because the last path entry is the thread node, not a
      // loader.
      collectCallNodes(path, nodes[j], map, path.length-2, false, cpuFilter);
    }
  }

  /**
   * Walks the call nodes along the loader path supplied and adds the nodes 
   * found below its end to the map supplied.
   */
  private void collectCallNodes(Object[] path, CallNode node, 
      IdentityHashMap map, int treeNum, boolean ascend, ClassFilter cpuFilter) {
    // When ascend is false only the single node passed in is examined; ascend true walks all its
    // siblings.
    for (CallNode n2 = node; n2 != null; n2 = n2.nextSibling) {
      MethodRef mref = n2.method;
      
      // Nodes whose method the filter matches are skipped here; their time is accounted for by
      // countFiltered in addCallNode.
      if (cpuFilter == null || mref != null 
          && !matchesFilter(cpuFilter, mref.method)) {
        if (treeNum >= 0) {
          // A node outside the loader at this path step ends the matching run: at the last step it
          // becomes a child entry, otherwise matching continues one step closer to index 0.
          if ((mref == null ? null : LoaderInfo.loaderOf(mref.method)) 
              != ClassItem.getLoader((ClassItem)path[treeNum])) {
            if (!ascend) { 
              break;
            }  

            if (treeNum == 0) {
              addCallNode(map, n2, cpuFilter);
            } else {
              collectCallNodes(path, n2, map, treeNum-1, false, cpuFilter);
            }
          } else {
            // Same loader: descend into the children, staying on this path step.
            collectCallNodes(path, n2.firstChild, map, treeNum, true, 
                cpuFilter);
          }
        } else { 
          addCallNode(map, n2, cpuFilter);
        }
      }
      if (!ascend) {
        break;
      }
    }
  }

  /**
   * Adds item for the node supplied to the map supplied taking account of the
   * filter supplied.
   */
  private void addCallNode(IdentityHashMap map, CallNode node, 
      ClassFilter cpuFilter) {
    // Each loader's count is the sum of its nodes' total times, less time removed by the filter.
    int time = node.totalTime;

    if (cpuFilter != null) {
      time -= countFiltered(cpuFilter, node);
      // A node whose whole time is filtered out produces no entry.
      if (time == 0) {
        return;
      }
    }

    MethodRef mref = node.method;
    LoaderInfo loader = mref == null 
        ? null : LoaderInfo.loaderOf(mref.method);

    if (loader == null) {
      loader = LoaderInfo.getSystemLoader();
    }

    ClassItem item = (ClassItem)map.get(loader);

    if (item == null) {
      item = new ClassItem(loader);
      map.put(loader, item);
    }
    // Once complete an item stays complete; it becomes complete when some of this node's time is
    // spent inside the loader and not in calls leaving it.
    if (!ClassItem.isComplete(item)) {
      // e.g. totalTime 50 with 50 spent in calls to other loaders gives 0, so the item stays
      // incomplete.
      ClassItem.setComplete(item,
          node.totalTime - countLoaderCalls(node.firstChild, loader) > 0);
    }
    ClassItem.setCount(item, ClassItem.getCount(item) + time);
  }

  /**
   * @return the time of calls from an item which leave the 
   * loader supplied.
   */
  private int countLoaderCalls(CallNode node, LoaderInfo loader) {
    int count = 0;

    for (CallNode n2 = node; n2 != null; n2 = n2.nextSibling) {
      MethodRef mref = n2.method;

      // A child in another loader counts its full subtree time; a child in the same loader is
      // searched deeper.
      if ((mref == null ? null : LoaderInfo.loaderOf(mref.method)) 
          != loader) {
        count += n2.totalTime;
      } else {
        count += countLoaderCalls(n2.firstChild, loader);
      }
    }
    return count;
  }

  /**
   * @return the time of the node supplied and its children that is 
   * filtered by the supplied filter.
   */
  private static int countFiltered(ClassFilter cpuFilter, CallNode node) {
    // Zero-time subtrees are skipped without walking them.
    if (node.totalTime == 0) {
      return 0;
    }

    MethodRef mref = node.method;

    // A node without a method counts as fully filtered.
    if (mref == null) {
      return node.totalTime;
    }
    if (cpuFilter != null 
        && matchesFilter(cpuFilter, mref.method)) {
      return node.totalTime;
    }

    CallNode[] children = node.getChildren();
    int count = 0;

    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        count += countFiltered(cpuFilter, children[i]);
      }
    }
    return count;
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatTimeColumn(TimeAccumulator tableData, 
      int colNo, ProfilerSession cpuData, boolean showSystem) {
    // Column order matches columnDescriptors: 0 name, 1 percent, 2 time.
    switch (colNo) {
    case 0:
      return tableData.toString();
    case 1:
      {
        // Percentages are only meaningful once the session has stopped; while it is active or
        // absent the cell shows N/A.
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        // System-thread ticks join the denominator only when system threads are shown, matching
        // which threads were summed into the rows.
        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        // A profile with no ticks yet shows N/A instead of dividing by zero.
        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            TimeAccumulator.getTime(tableData) / totalTicks);
      }
    case 2: 
      {
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);
        // Column 2 is formatted against the same denominator as column 1.
        return TimeAccumulator.formatTotal(totalTicks, 
            TimeAccumulator.getTime(tableData));
      } 
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatCpuThreadNode(CpuThreadNode node, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return node.toString();
    case 1:
      {
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)node.time / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(node.time);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatCpuThreadItem(CpuThreadItem item, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return CpuThreadItem.getNode(item).toString();
    case 1:
      {
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            CpuThreadItem.getTime(item) / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(CpuThreadItem.getTime(item));
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatThreadStats(ThreadStats threadStats, int colNo, 
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return threadStats.toString();
    case 1:
      {
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            threadStats.time / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(threadStats.time);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatThreadStatsItem(ThreadStatsItem item, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return ThreadStatsItem.getStats(item).toString();
    case 1:
      {
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            ThreadStatsItem.getTime(item) / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(ThreadStatsItem.getTime(item));
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatClassItem(ClassItem item, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return bundleName(ClassItem.getLoader(item));
    case 1:
      {
        if (cpuData == null || cpuData.isActive()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format(
            (float)ClassItem.getCount(item) / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(ClassItem.getCount(item));
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericCpuThreadNode(CpuThreadNode node, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 1:
      {
        // Unlike the format methods this does not check cpuData for null, so callers must only ask
        // for column 1 once a profile is loaded.
        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = node.time;
        // Scales to thousandths of a percent with round-half-up so sort order matches the
        // displayed percentage; e.g. time 7, totalTicks 3 gives (700000 + 1) / 3 = 233333. The
        // multiply is done in long so large times do not overflow int.
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return node.time;
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericCpuThreadItem(CpuThreadItem item, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = CpuThreadItem.getTime(item);
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return CpuThreadItem.getTime(item);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericThreadStats(ThreadStats threadStats, int colNo, 
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = threadStats.time;
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return threadStats.time;
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericThreadStatsItem(ThreadStatsItem item, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = ThreadStatsItem.getTime(item);
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return ThreadStatsItem.getTime(item);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericClassItem(ClassItem item, int colNo,
      ProfilerSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.ticks + (showSystem ? cpuData.extraTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = ClassItem.getCount(item);
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return ClassItem.getCount(item);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return name for bundle with the loader supplied.
   */
  private static String bundleName(LoaderInfo loader) {
    // Items without a loader belong to the system bundle.
    if (loader == null) {
      return NLSMessages.bundleSystem;
    }
    return loader.name;
  }
}
