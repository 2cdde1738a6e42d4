/*
 * Shows CPU profile time per thread, broken down by the class loader of the code that ran, and
 * lets the user drill down through chains of calls from one loader into another. The view is its
 * own tree content handler. loadElements answers a root request with a total row plus one row per
 * thread, built from timing call trees (ThreadNode, or ClassCountNode when a column filter
 * applies) or from sample traces (ThreadRecord, or InstanceCountNode). It answers a child request
 * with one ThreadStatsEntry per loader, merged by loader identity. canHandle refreshes cpuProfile
 * before any load, and loadItems records in cpuSamplesRoot which kind of data was loaded, which
 * later decides how loader rows expand. Profile data is read while holding the lock from
 * methodFilter.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.cpu.sampling.ThreadRecord;
import com.zalnoren.profiler.cpu.sampling.CpuSampleTrace;
import com.zalnoren.profiler.calltree.MethodNode;
import com.zalnoren.profiler.calltree.ThreadNode;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.calltree.MethodStats;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.FilterCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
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
 * Columns are numbered 0 to 2 (name, share of total ticks, time) in every formatter and numeric
 * helper below. Three fields hold state: cpuProfile is replaced on every canHandle call and read
 * by every formatter; cpuSamplesRoot is non-null only after a root load of sampling data;
 * filterActive is recomputed on each root load. treeTable exists from createPartControl until
 * dispose.
 */
public final class BundlesCpuCallTreeView extends AbstractSessionView implements
    TreeContentHandler, IShowInSource, IShowInTargetList {
  /**
   * This class' name.
   */
  public static final String className = BundlesCpuCallTreeView.class.getName();

  /**
   * The placeholder for elements while profiling has not been started.  
   */
  private static final Object[] notStartedMessages = { 
    new TitleLabel(NLSMessages.cpuViewNotStarted) };

  /**
   * The column descriptions.
   */
  private static final ColumnDef[] columnDescriptors = { 
    new ColumnDef(NLSMessages.bundlesViewColName, 600, 0, true), 
    new ColumnDef(NLSMessages.bundlesViewColTimePrc, 80, 2, true), 
    new ColumnDef(NLSMessages.bundlesViewColTimeMs, 80, 1, true), 
  };

  /**
   * Initial sort states for columns. 
   */
  private static final ColumnInfo[] columnSortStates = {
    new ColumnInfo(2), 
    new ColumnInfo(2), 
  };

  /**
   * Column descriptions and initial sort states for columns. 
   */
  private static final TreeTableConfig tableSettings = new TreeTableConfig( 
      columnDescriptors, columnSortStates, true, false);

  /**
   * The table's control.
   */
  private TreeTable treeTable;

  /**
   * The profile data to display.
   */
  private RealTimeSession cpuProfile;

  /**
   * The sample data to display.
   */
  private CpuSampleSession cpuSamplesRoot;

  /**
   * <code>true</code> to indicate filter in effect.
   */
  private boolean filterActive = false;

  public void createPartControl(Composite parent) {
    // The help context is attached to the parent before the base class builds anything inside it.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, 
        "com.zalnoren.mbs.mbprofiler.bundles_cpu_call_tree_view");

    super.createPartControl(parent);
    updateAllMenus();

    // The table is built with this view as its content handler, and the preference listener,
    // profiler target and part listener are attached only after it exists.
    treeTable = new TreeTable(className, parent, tableSettings, this);
    addPreferenceListener();
    setTarget(ProfilerTarget.getInstance());
    getViewSite().getPage().addPartListener(this);
  }

  public void dispose() {
    // Teardown runs in reverse: the table first, then the preference listener, then the base view.
    treeTable.dispose();
    removePreferenceListener();
    super.dispose();
  }

  public void onPropertyChange(PropertyChangeEvent e) {
    // Each preference change goes first to the generic table handling and then to the CPU-specific
    // handling.
    handlePreferenceChange(e, treeTable, -1, -1, -1, -1);
    handleCpuPreferenceChange(e);
  }

  public boolean canHandle(int cpuType) {
    // The profile is re-read from methodFilter on every call (null when there is no methodFilter)
    // and copied into the base session before the base check runs, so later loads and cell
    // formatting see the current profile.
    cpuProfile = methodFilter == null ? null 
        : methodFilter.getSamples();
    session = cpuProfile;
    return super.canHandle(cpuType);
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
  public int indexOf(Object data) {
    // Builds the tree path from the thread row downwards and lets locateItems find it; a bare
    // ThreadInfo is a one-element path.
    if (data instanceof ThreadInfo) {
      return locateItems(treeTable, new Object[] { data });
    } else if (data instanceof MethodSelection) {
      Object[] path = methodPath((MethodSelection)data);
      return locateItems(treeTable, path);
    } else if (data instanceof CallTrace) {
      CallTrace item = (CallTrace)data;
      // Slot 0 holds the thread. Entries are copied in order for a bottom-up trace and reversed
      // otherwise, so entries [a, b, c] give [thread, a, b, c] or [thread, c, b, a]. selectionOf
      // builds bottom-up traces whose entries already run from the thread side to the selected
      // loader.
      Object[] path = new Object[item.entries.length+1];
      path[0] = item.thread;
      if (item.bottomUp) {
        for (int i = 0; i < item.entries.length; ++i) {
          path[i+1] = item.entries[i];
        }
      } else {
        for (int i = item.entries.length-1; i >= 0; --i) {
          path[item.entries.length-i] = item.entries[i];
        }
      }
      return locateItems(treeTable, path);
    } else {
      // Any other kind of data returns 1 without searching the tree.
      return 1;
    }
  }

  /**
   * @return the path to the given frame in the given selection.
   */
  private static Object[] methodPath(MethodSelection sel) {
    // The path is the selection's trace followed by the loaders its methods pass through, as
    // loaderPath orders them.
    List list = loaderPath(sel.methods);
    list.add(0, sel.trace);
    return list.toArray(new Object[list.size()]);
  }

  /**
   * @return the loaders along the stack supplied, walked from its last 
   * entry, with repeated neighbours merged.
   */
  private static List loaderPath(MethodRef[] stack) {
    List list = new ArrayList();
    LoaderInfo prev = null;
    
    // Walks the stack from its last entry. A null loader becomes the system loader, and a loader
    // equal by identity to the one just added is skipped. Stack [m1 in L1, m2 in L2, m3 in L2]
    // gives [L2, L1], while [L1, L2, L1] keeps all three because the repeats are not neighbours.
    for (int i = stack.length-1; i >= 0; --i) {
      LoaderInfo loader = LoaderInfo.loaderOf(stack[i]);
  
      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }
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
    // Thread-level rows, and the wrappers around them, match when their thread is the very object
    // given as data2.
    if (data1 instanceof ThreadNode) {
      return ((ThreadNode)data1).thread == data2 ? true : false;
    }
    if (data1 instanceof ClassCountNode) {
      return ClassCountNode.getNode((ClassCountNode)data1).thread 
          == data2 ? true : false;
    }
    if (data1 instanceof ThreadRecord) {
      return ((ThreadRecord)data1).thread == data2 ? true : false;
    }
    if (data1 instanceof InstanceCountNode) {
      return InstanceCountNode.getNode((InstanceCountNode)data1).thread 
          == data2 ? true : false;
    }
    if (data1 instanceof ThreadStatsEntry) {
      ThreadStatsEntry item = (ThreadStatsEntry)data1;
      // A loader row holding a null loader matches any LoaderInfo whose object is null; otherwise
      // the row's loader must be data2 itself.
      if (ThreadStatsEntry.getThread(item) == null && data2 instanceof LoaderInfo
          && ((LoaderInfo)data2).object == null) {
        return true;
      } else if (ThreadStatsEntry.getThread(item) == data2) {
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
    // Returns null until createPartControl has built the table.
    return treeTable == null ? null : treeTable.getTree();
  }

  /**
   * @return the View's title label text.
   */
  public String getViewName() {
    return "CPU";
  }

  /**
   * @return whether this source has elements.
   */
  public boolean hasElements(Object[] selection) {
    // This runs the full load with quick set, so it has the same side effects as getElements:
    // dirty is cleared, and a root request can reset filterActive and cpuSamplesRoot.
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
    
    // dirty is cleared at the start of every load, child loads included.
    dirty = false;
    // A null selection is a request for the root rows.
    if (selection == null) {
      if (methodFilter != null) {
        synchronized (methodFilter.getLock()) {
          // While methodFilter holds anything, the root shows only placeholderItems; the check is
          // made under its lock.
          if (!methodFilter.isEmpty()) {
            return placeholderItems;
          }
        } 
      }
      // This records only the table's own filter; collectTimingNodes and collectSamplingNodes
      // overwrite it once the column filter is known.
      filterActive = treeTable.hasActiveFilter();

      int tag = 0;
      String message = null;

      // With no profile, the message depends on the preferences: the timing or sampling wording by
      // CPU mode, replaced by the real-CPU wording when real time is preferred and the current
      // source has that event enabled.
      if (cpuProfile == null) {
        if (ProfilerPreferencePage.getCpuMode()) {
          tag = 3;
          message = NLSMessages.cpuViewNotSupportedTiming;
        } else {
          tag = 2;
          message = NLSMessages.cpuViewNotSupportedSampling;
        }
        if (ProfilerPreferencePage.getCpuUseRealTime() && currentSource != null
            && currentSource.isEventEnabled(tag)) {
          tag = 6;
          message = NLSMessages.cpuViewNotSupportedRealCpu;
        }
      }
      // A non-null result from buildLabeledItems, which receives the not-started and not-stopped
      // labels, is shown as it is; only null lets the profile itself be loaded.
      items = buildLabeledItems(tag,  message, cpuProfile, 
          notStartedMessages, NLSMessages.cpuViewNotStopped);
      if (items != null) {
        return items;
      }
      // The root rows are built while holding the data lock.
      synchronized (methodFilter.getLock()) {
        items = loadItems(cpuProfile);
      }
    } else {
      // A non-null selection is the path of the node being expanded, with selection[0] the node
      // itself and the thread row last. Thread rows and their wrappers expand to per-loader
      // entries, loader rows expand by following the whole path, and anything else has no
      // children.
      if (selection[0] instanceof ThreadNode) {
        items = threadChildren((ThreadNode)selection[0], getCpuColumnSet(), 
            quick);
      } else if (selection[0] instanceof ClassCountNode) {
        items = threadChildren(
            ClassCountNode.getNode((ClassCountNode)selection[0]), 
            getCpuColumnSet(), quick);
      } else if (selection[0] instanceof ThreadRecord) {
        items = sampleChildren((ThreadRecord)selection[0], 
            getCpuColumnSet(), quick);
      } else if (selection[0] instanceof InstanceCountNode) {
        items = sampleChildren(
            InstanceCountNode.getNode((InstanceCountNode)selection[0]), 
            getCpuColumnSet(), quick);
      } else if (selection[0] instanceof ThreadStatsEntry) { 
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
  public Image getColumnImage(Object data, TreeItem item) {
    // Thread-level rows take their icon from CpuCallTreeView according to run time. Loader rows
    // choose between two icons by the expanded flag that addCallNode or updateComplete set on the
    // entry.
    if (data instanceof ThreadNode) {
      return CpuCallTreeView.getNodeImage(cpuProfile, 
          ((ThreadNode)data).runTime);
    }
    if (data instanceof ClassCountNode) {
      return CpuCallTreeView.getNodeImage(cpuProfile, 
          ClassCountNode.getNode((ClassCountNode)data).runTime);
    }
    if (data instanceof ThreadRecord) {
      return CpuCallTreeView.getNodeImage(cpuProfile,
          ((ThreadRecord)data).runTime);
    }
    if (data instanceof InstanceCountNode) {
      return CpuCallTreeView.getNodeImage(cpuProfile,
          InstanceCountNode.getNode((InstanceCountNode)data).runTime);
    }
    if (data instanceof ThreadStatsEntry) {
      return ThreadStatsEntry.isExpanded((ThreadStatsEntry)data) 
          ? UIImage.getImage("icons/obj16/consume.gif")
          : UIImage.getImage("icons/obj16/arrow_se.gif");
    }
    return getImage(data);
  }

  /**
   * @return the text for the cell with the column number supplied.  
   */
  public String getColumnText(Object data, Object columnSetId, int num) {
    // Dispatches by row type to a static formatter in the same order as getColumnValue. The total
    // row has text only, and an unknown row shows toString in column 0 and nothing in the other
    // columns.
    if (data instanceof ThreadNode) {
      return formatCpuThreadNode((ThreadNode)data, num, cpuProfile,
          showSystemThreads);
    }
    if (data instanceof ClassCountNode) {
      return formatCpuThreadItem((ClassCountNode)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadRecord) {
      return formatThreadStats((ThreadRecord)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof InstanceCountNode) {
      return formatThreadStatsItem((InstanceCountNode)data, num, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadStatsEntry) {
      return formatClassItem((ThreadStatsEntry)data, num, cpuProfile, 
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
  public boolean isColumnSelected(Object data, Object colSetId, int col) {
    // On loader rows only the two numeric columns are enabled; every other row is enabled in all
    // columns.
    if (data instanceof ThreadStatsEntry && col != 1 && col != 2) {
      return false;
    }
    return true;
  }

  /**
   * @return a numerical value for the given cell, used for sorting.
   */
  public long getColumnValue(Object data, Object colSetId, int col) {
    // Sort values come from the numeric helpers; the total row and unknown rows rank as 0. The
    // helpers handle only columns 1 and 2 and throw for any other index.
    if (data instanceof ThreadNode) {
      return numericCpuThreadNode((ThreadNode)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ClassCountNode) {
      return numericCpuThreadItem((ClassCountNode)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadRecord) {
      return numericThreadStats((ThreadRecord)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof InstanceCountNode) {
      return numericThreadStatsItem((InstanceCountNode)data, col, cpuProfile, 
          showSystemThreads);
    }
    if (data instanceof ThreadStatsEntry) {
      return numericClassItem((ThreadStatsEntry)data, col, cpuProfile, 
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
    // The menu is built only when exactly one tree item is selected.
    TreeItem[] curSelection = treeTable.getTree().getSelection();
    if (curSelection.length != 1) {
      return;
    }
    Object sel = curSelection[0].getData();
    ThreadInfo thread = null;
    
    if (sel instanceof ThreadStatsEntry) {
      // For a loader row the Go To submenu is always added, but it is filled only when the current
      // source's statistics are empty. The loader falls back to the system loader when the entry
      // holds none.
      MenuManager goToSubmenu = new MenuManager(
          NLSMessages.treeTableGoToAction); 
      manager.add(goToSubmenu);
      LoaderInfo loader = ThreadStatsEntry.getThread((ThreadStatsEntry)sel);

      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }
      if (currentSource != null && currentSource.getStatistics().isEmpty()) {
        FindInBundlesAction action = new FindInBundlesAction(treeTable, loader);

        goToSubmenu.add(action);

        // The filter action receives the trace from the thread row down to this entry, or null
        // when the walk up the tree reached no thread row.
        CallTrace item = selectionOf(curSelection[0]);
        FilterCpuCallTreeAction filterAction = new FilterCpuCallTreeAction(item);

        goToSubmenu.add(filterAction);
        // The memory call tree action is offered only when a memory index exists and is no longer
        // running; both are read under the data lock.
        synchronized (methodFilter.getLock()) {
          MemorySession profile = methodFilter.getIndex();
        
          if (profile != null && !profile.isRunning()) {
            FindInBundlesMemCallTreeAction mcSubItem 
                = new FindInBundlesMemCallTreeAction(treeTable, item);
            goToSubmenu.add(mcSubItem);
          }
        }
      }
    } else if (sel instanceof ThreadNode) {
      thread = ((ThreadNode)sel).thread;
    } else if (sel instanceof ClassCountNode) {
      thread = ClassCountNode.getNode((ClassCountNode)sel).thread;
    } else if (sel instanceof ThreadRecord) {
      thread = ((ThreadRecord)sel).thread;
    } else if (sel instanceof InstanceCountNode) {
      thread = InstanceCountNode.getNode((InstanceCountNode)sel).thread;
    }
    // Every thread-level row gets the CPU call tree action; the threads view action is added only
    // when the source's statistics have a cursor.
    if (thread != null) {
      MenuManager goToSubmenu = new MenuManager(
          NLSMessages.treeTableGoToAction); 
      manager.add(goToSubmenu);

      FindInCpuCallTreeAction action = new FindInCpuCallTreeAction(treeTable, thread);

      goToSubmenu.add(action);
      if (currentSource != null 
          && currentSource.getStatistics().getCursor() != null) {
        FindInThreadsAction threadsAction = new FindInThreadsAction(treeTable, thread);

        goToSubmenu.add(threadsAction);
      }
    }
  }

  /**
   * @return the call tree stack represented by the CPU call tree item 
   * supplied or <code>null</code> if it isn't found.
   */
  private static CallTrace selectionOf(TreeItem item) {
    // Walks up from the item and puts each loader at the front of the list, so the list runs from
    // the loader next to the thread to the selected one, and the walk stops at the first
    // thread-level row. For thread > L1 > L2 with L2 selected this gives CallTrace(true, thread,
    // [L1, L2]). Loaders are stored as getThread returns them, null included.
    List list = new ArrayList();
    ThreadInfo thread = null;

    while (item != null) {
      Object data = item.getData();
      
      if (data instanceof ThreadStatsEntry) {
        list.add(0, ThreadStatsEntry.getThread((ThreadStatsEntry)data));
        item = item.getParentItem();
      } else if (data instanceof ThreadNode) {
        thread = ((ThreadNode)data).thread;
        break;
      } else if (data instanceof ClassCountNode) {
        thread = ClassCountNode.getNode((ClassCountNode)data).thread;
        break;
      } else if (data instanceof ThreadRecord) {
        thread = ((ThreadRecord)data).thread;
        break;
      } else if (data instanceof InstanceCountNode) {
        thread = InstanceCountNode.getNode((InstanceCountNode)data).thread;
        break;
      }
    }
    if (thread != null) {
      LoaderInfo[] path = (LoaderInfo[])list.toArray(
          new LoaderInfo[list.size()]);

      return new CallTrace(true, thread, path);
    }
    return null;
  }

  /**
   * Performs the default action for the cell supplied.
   * 
   * @param data context object for default action.
   * @param col column index for default action.
   */
  public void refreshItem(Object data, int col) {
  }

  /**
   * Applies toggle states to the cell with the column number supplied.  
   */
  public boolean setSorted(int col, boolean checked) {
    // Returns false for every column and changes no state.
    return false;
  }

  /**
   * @return the context of the current selection in this view, or 
   * <code>null</code> if it cannot be determined.
   */
  public ShowInContext getShowInContext() {
    // Uses the same row types as the context menu: a loader row gives a context for its loader
    // (the system loader when null), a thread-level row gives its thread, and anything else gives
    // null.
    Object sel = getSelectedObject();
    ThreadInfo thread = null;
    
    if (sel instanceof ThreadStatsEntry) {
      LoaderInfo loader = ThreadStatsEntry.getThread((ThreadStatsEntry)sel);
      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }
      return new ShowInContext(loader, null);
    } else if (sel instanceof ThreadNode) {
      thread = ((ThreadNode)sel).thread;
    } else if (sel instanceof ClassCountNode) {
      thread = ClassCountNode.getNode((ClassCountNode)sel).thread;
    } else if (sel instanceof ThreadRecord) {
      thread = ((ThreadRecord)sel).thread;
    } else if (sel instanceof InstanceCountNode) {
      thread = InstanceCountNode.getNode((InstanceCountNode)sel).thread;
    }
    return thread != null 
        ? new ShowInContext(thread, null) : null;
  }

  /**
   * @return the target IDs for the current selection in this view.
   */
  public String[] getShowInTargetIds() {
    // The targets follow the same conditions as the Go To submenu: the bundles view for loader
    // rows only while statistics are empty, and the CPU call tree for thread rows, plus the
    // threads view when a cursor is set. When nothing applies the array is empty.
    List list = new ArrayList();
    Object sel = getSelectedObject();
    
    if (sel instanceof ThreadStatsEntry) {
      if (currentSource != null
          && currentSource.getStatistics().isEmpty()) {
        list.add(BundlesView.className);
      }
    } else if (sel instanceof ThreadNode 
        || sel instanceof ClassCountNode 
        || sel instanceof ThreadRecord 
        || sel instanceof InstanceCountNode) {
      list.add(CpuCallTreeView.className);
      if (currentSource != null 
          && currentSource.getStatistics().getCursor() != null) {
        list.add(ThreadsView.className);
      }
    }
    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * @return a filter for the CPU columns.
   */
  private LimitedList getCpuColumnSet() {
    // Callers treat a null result as the absence of a CPU column filter and wrap thread rows when
    // it is non-null.
    return createFilter(1);
  }

  /**
   * Sets the items for the tree view.
   * 
   * @param data the profile data for the tree.
   */
  private Object[] loadItems(RealTimeSession data) {
    Object[] items;

    // A SessionCpuTime is read as timing data and any other profile as sampling data;
    // cpuSamplesRoot is set here so that expandItems later follows the same kind of data.
    if (data instanceof SessionCpuTime) {
      cpuSamplesRoot = null;
      items = loadTimingItems((SessionCpuTime)data);
    } else {
      cpuSamplesRoot = (CpuSampleSession)data;
      items = loadSamplingItems(cpuSamplesRoot);
    }
    return items;
  }

  /**
   * @return the items to display for the timing data in the profile 
   * supplied, or the placeholder items if none.
   */
  private Object[] loadTimingItems(SessionCpuTime profile) {
    // num is filled with the number of threads listed. When it is zero the placeholder rows are
    // returned, which also covers the null list from collectTimingNodes, because that method
    // zeroes num before returning early. Otherwise the total row, given the count, goes first.
    int[] num = new int[1];
    TimeAccumulator acc = new TimeAccumulator(0);
    List list = collectTimingNodes(profile, acc, num);

    if (num[0] == 0) {
      return placeholderItems;
    }
    acc.setTotal(num[0]);
    list.add(0, acc);
    return list.toArray();
  }

  /**
   * @return the items to display for the timing data filtered by 
   * the filter supplied.
   */
  private List collectTimingNodes(SessionCpuTime profile, 
      TimeAccumulator acc, int[] num) {
    List list;

    // num is zeroed before the early return, so the caller sees zero threads and never uses the
    // null list.
    num[0] = 0;
    if (!hasCpuEntries(methodFilter)) {
      return null;
    }
    LimitedList cpuFilter = getCpuColumnSet();

    // Filtering is on when either the column filter or the table's own filter applies.
    filterActive = cpuFilter != null || treeTable.hasActiveFilter();

    list = new ArrayList(profile.getThreadCount());
    for (Enumeration e = profile.getThreadEntries(); e.hasMoreElements(); ) {
      ThreadNode node = (ThreadNode)e.nextElement();

      // System threads are skipped unless showSystemThreads is set, and so are threads with no
      // top-level nodes. num counts the threads that remain before any filtering, so a non-zero
      // count can still come with only the total row.
      if (!showSystemThreads && node.thread.isSystemThread()) {
        continue;
      }

      MethodNode[] kids = node.getNodes();

      if (kids == null) {
        continue;
      }
      ++num[0];

      // Under a filter the children are built now so that threads with none can be dropped;
      // without a filter the raw nodes serve only as a non-null marker.
      Object[] array = filterActive ? threadChildren(node, cpuFilter, 
          false) : kids;

      if (array == null) {
        continue;
      }
      // Without a column filter the row is the ThreadNode itself and its totalTime goes into the
      // total. With one, the thread is wrapped in a ClassCountNode whose total is summed from the
      // filtered loader entries, and a thread whose entries all vanished is dropped. In both cases
      // the table filter is tested against the row that will be shown.
      if (cpuFilter == null) {
        if (!filterActive || treeTable.matchesAll(node, null)) {
          TimeAccumulator.accumulate(acc, node.totalTime);
          list.add(node);
        }
      } else {
        if (array.length == 0) {
          continue;
        }
        ClassCountNode item = new ClassCountNode(node);

        ClassCountNode.addTotals(item, array);
        if (!filterActive || treeTable.matchesAll(item, null)) {
          TimeAccumulator.accumulate(acc, ClassCountNode.getTotal(item));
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
  private Object[] loadSamplingItems(CpuSampleSession profile) {
    int[] num = new int[1];
    TimeAccumulator acc = new TimeAccumulator(0);
    List list = collectSamplingNodes(profile, acc, num);

    if (num[0] == 0) {
      return placeholderItems;
    }
    acc.setTotal(num[0]);
    list.add(0, acc);
    return list.toArray();
  }

  /**
   * @return the items to display for the sampling data in profile 
   * supplied, filtered by the filter supplied.
   */
  private List collectSamplingNodes(CpuSampleSession profile, TimeAccumulator acc, 
      int[] num) {
    List list;

    num[0] = 0;
    if (!hasCpuEntries(methodFilter)) {
      return null;
    }
    LimitedList cpuFilter = getCpuColumnSet();

    filterActive = cpuFilter != null || treeTable.hasActiveFilter();

    list = new ArrayList(profile.getThreadCount());
    for (Enumeration e = profile.getThreads(); e.hasMoreElements(); ) {
      ThreadRecord stats = (ThreadRecord)e.nextElement();

      // Sampling threads are skipped when they are hidden system threads or when their totalCost
      // is zero.
      if (!showSystemThreads && stats.thread.isSystemThread()) {
        continue;
      } else if (stats.totalCost == 0) {
        continue;
      }
      ++num[0];

      // Children are built only while filtering; a null result then drops the thread.
      Object[] array = filterActive ? sampleChildren(stats, cpuFilter, 
          false) : null;

      if (filterActive && array == null) {
        continue;
      }
      // Unwrapped rows add stats.count to the total, while wrapped rows add the InstanceCountNode
      // total built from the filtered entries.
      if (cpuFilter == null) {
        if (!filterActive || treeTable.matchesAll(stats, null)) {
          TimeAccumulator.accumulate(acc, stats.count);
          list.add(stats);
        }
      } else {
        if (array == null || array.length == 0) {
          continue;
        }
        InstanceCountNode item = new InstanceCountNode(stats);

        InstanceCountNode.addTotals(item, array);
        if (!filterActive || treeTable.matchesAll(item, null)) {
          TimeAccumulator.accumulate(acc, InstanceCountNode.getTotal(item));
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
    // Returns null for a null or empty input. Otherwise only the first num entries are kept, num
    // being the count filterItems reports: the same array when all are kept, a copy when some are
    // (5 entries with 3 kept give a new 3-element array), and null when none are. Every caller in
    // this view passes a null filter.
    if (array == null || array.length == 0) {
      return null;
    }
    int num = treeTable.filterItems(array, cpuFilter, 0);

    if (num == array.length) {
      return array;
    }
    if (num != 0) {
      Object[] array2 = new Object[num];

      System.arraycopy(array, 0, array2, 0, num);
      return array2;
    }
    return null;
  }

  /**
   * @return the items to display for the children of the 
   * supplied CPU thread node, filtered by the filter supplied.
   */
  private Object[] threadChildren(ThreadNode node, LimitedList cpuFilter,
      boolean bottomUp) {
    // Builds one ThreadStatsEntry for each loader of the thread's top-level nodes, keyed by loader
    // identity and built under the data lock. The row order follows the IdentityHashMap's values,
    // which have no defined order.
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
  private void collectThreadNodes(ThreadNode node, IdentityHashMap map, 
      LimitedList cpuFilter) {
    // Only the top-level nodes are added here; deeper nodes are reached only when a loader row is
    // expanded.
    MethodNode[] kids = node.getNodes();

    if (kids != null) {
      for (int i = 0; i < kids.length; ++i) {
        addCallNode(map, kids[i], cpuFilter);
      }
    }
  }

  /**
   * @return the items to display for the given node.
   */
  private Object[] sampleChildren(ThreadRecord stats, LimitedList cpuFilter,
      boolean bottomUp) {
    // Without sampling data the map stays empty, so narrowItems returns null.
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
  private static void collectSampleEntries(ThreadRecord stats, 
      IdentityHashMap map, LimitedList cpuFilter, Enumeration e) {
    for (; e.hasMoreElements(); ) {
      CpuSampleTrace entry = (CpuSampleTrace)e.nextElement();

      // Traces of other threads are skipped by identity, as are empty stacks and whole traces for
      // which matchesAnyFilter reports a match.
      if (stats.thread != entry.thread) {
        continue;
      }

      FrameInfo[] frames = entry.frames;

      if (frames.length == 0) {
        continue;
      }
      if (matchesAnyFilter(cpuFilter, frames)) {
        continue;
      }

      // The last frame is treated as the outermost call: its loader keys the top-level entry, and
      // deeper calls are reached by lower indices.
      LoaderInfo loader = LoaderInfo.loaderOf(frames[frames.length-1]
          .method);

      if (loader == null) {
        loader = LoaderInfo.getSystemLoader();
      }

      ThreadStatsEntry item = (ThreadStatsEntry)map.get(loader);

      if (item == null) {
        item = new ThreadStatsEntry(loader);
        map.put(loader, item);
      } 
      // The whole stack is checked for the expanded flag, and the trace's duration is added, so
      // two traces of durations 3 and 5 whose outer frames are in L1 give one L1 entry with count
      // 8.
      updateComplete(frames, loader, item, frames.length-1);
      ThreadStatsEntry.setCount(item, ThreadStatsEntry.getCount(item) + entry.duration);
    }
  }

  /**
   * @return the items to display for the path as per filter supplied.
   */
  private Object[] expandItems(Object[] path, LimitedList cpuFilter,
      boolean bottomUp) {
    // path[0] is the selected loader row and the last element is the thread row. cpuSamplesRoot
    // decides whether stacks or call trees are walked, and wrapper rows are unwrapped first. Any
    // other last element leaves the map empty, so the result is null.
    synchronized (methodFilter.getLock()) {
      IdentityHashMap classNodes = new IdentityHashMap();
      Object lastItem = path[path.length-1];

      if (cpuSamplesRoot != null) {       // sampling data
        ThreadRecord stats = null;

        if (lastItem instanceof ThreadRecord) {
          stats = (ThreadRecord)lastItem;
        } else if (lastItem instanceof InstanceCountNode) {
          stats = InstanceCountNode.getNode((InstanceCountNode)lastItem);
        }
        if (stats != null) {
          collectSampleEntriesFrom(path, stats, classNodes, cpuFilter, 
              cpuSamplesRoot.getTraces());
        }
      } else {
        ThreadNode node = null;

        if (lastItem instanceof ThreadNode) {
          node = (ThreadNode)lastItem;
        } else if (lastItem instanceof ClassCountNode) {
          node = ClassCountNode.getNode((ClassCountNode)lastItem);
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
      ThreadRecord stats, IdentityHashMap map, LimitedList cpuFilter, 
      Enumeration e) {
    for (; e.hasMoreElements(); ) {
      CpuSampleTrace entry = (CpuSampleTrace)e.nextElement();

      if (stats.thread != entry.thread) {
        continue;
      }
      
      FrameInfo[] frames = entry.frames;

      if (frames.length == 0) {
        continue;
      }
      if (matchesAnyFilter(cpuFilter, frames)) {
        continue;
      }

      // The stack must pass through every loader on the path in order; -1 means it does not, or
      // that no frame is left below the path.
      int index = matchDepth(path, frames);

      if (index == -1) { 
        continue;
      }

      // The loader the stack enters next after the selected one; null means it never leaves the
      // selected loader, so the trace adds nothing here.
      LoaderInfo loader = resolveLoader(path, frames, index);

      if (loader == null) {
        continue;
      }
      ThreadStatsEntry item = (ThreadStatsEntry)map.get(loader);

      if (item == null) {
        item = new ThreadStatsEntry(loader);
        map.put(loader, item);
      } 
      updateComplete(frames, loader, item, index);
      ThreadStatsEntry.setCount(item, ThreadStatsEntry.getCount(item) + entry.duration);
    }
  }

  /**
   * @return the index of the first frame below the loader path supplied, 
   * or -1 if the frames do not follow the path.
   */
  private static int matchDepth(Object[] path, FrameInfo[] frames) {
    // Walks the path from the entry nearest the thread (index length-2) to the selected entry
    // (index 0). For each entry it consumes, from the last frame downwards, the run of frames
    // whose loader is that entry's loader, and each entry needs at least one frame. With frames
    // [f0 in L3, f1 in L2, f2 in L1] and path [L2 entry, L1 entry, thread], f2 is consumed, then
    // f1, and 0 is returned. Had f1 been in L3, the L2 step would match nothing and return -1.
    int index = frames.length-1;

    for (int i = path.length-2; i >= 0; --i) {
      // The stack ran out before the path did.
      if (index == -1) {
        return -1;
      }

      LoaderInfo loader = ThreadStatsEntry.getThread((ThreadStatsEntry)path[i]);
      boolean matched = false;
 
      for (; index >= 0; --index) {
        LoaderInfo loader2 = LoaderInfo.loaderOf(frames[index]
            .method);
  
        if (loader2 != loader) {
          break;
        }
        matched = true;
      }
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
  private static LoaderInfo resolveLoader(Object[] path, FrameInfo[] frames,
      int index) {
    // Scans down from index for the first frame whose loader is not the selected entry's loader; a
    // null loader returns the system loader at once. In the example above, index 0 holds f0 in L3,
    // so L3 is returned. The result is null when every remaining frame stays in the selected
    // loader.
    ThreadStatsEntry lastItem = (ThreadStatsEntry)path[0];

    for (int i = index; i >= 0; --i) {
      LoaderInfo loader2 = LoaderInfo.loaderOf(frames[i].method);

      if (loader2 == null) {
        return LoaderInfo.getSystemLoader(); 
      }
      if (ThreadStatsEntry.getThread(lastItem) != loader2) {
        return loader2;
      }
    }
    return null;
  }

  /**
   * Marks the item supplied complete when all frames from the index 
   * supplied belong to the loader supplied.
   */
  private static void updateComplete(FrameInfo[] frames, LoaderInfo loader,
      ThreadStatsEntry item, int index) {
    // Only an unset flag is examined, and once set it stays set. Frames from index down to 0 are
    // checked with null read as the system loader, and the method returns at the first frame in a
    // different loader. The flag is set only when every frame in that range is in the loader:
    // frames [f0 in L1, f1 in L1] with index 1 and loader L1 set it, and f0 in L2 does not. An
    // index of -1 leaves loader2 null, so nothing is set.
    if (!ThreadStatsEntry.isExpanded(item)) {
      LoaderInfo loader2 = null;

      for (int i = index; i >= 0; --i) {
        loader2 = LoaderInfo.loaderOf(frames[i].method);
        if (loader2 == null) {
          loader2 = LoaderInfo.getSystemLoader(); 
        }
        if (loader2 != loader) {
          return;
        }
      }
      if (loader2 == loader) {
        ThreadStatsEntry.setExpanded(item, true);
      }
    }
  }

  /**
   * Collects timing nodes for the CPU data supplied as per the filter 
   * and path supplied.
   */
  private void collectNodeItems(Object[] path, ThreadNode node, 
      IdentityHashMap map, LimitedList cpuFilter) {
    MethodNode[] nodes = node.getNodes();

    for (int j = 0; j < nodes.length; ++j) {
      // Each top-level node is matched against the path entry nearest the thread (index length-2).
      collectCallNodes(path, nodes[j], map, path.length-2, false, cpuFilter);
    }
  }

  /**
   * Walks the call nodes along the loader path supplied and adds the nodes 
   * found below its end to the map supplied.
   */
  private void collectCallNodes(Object[] path, MethodNode node, 
      IdentityHashMap map, int treeNum, boolean ascend, LimitedList cpuFilter) {
    // treeNum indexes the path entry the current node must belong to. With ascend false only the
    // given node is examined, while with ascend true its siblings are too. Example with path [L2
    // entry, L1 entry, thread]: a(L1) matches, so its children are walked; b(L1) is crossed the
    // same way; c(L2) differs and is rechecked against the L2 entry, where it matches; its child
    // d(L3) differs at treeNum 0, so d is added under L3.
    for (MethodNode n2 = node; n2 != null; n2 = n2.nextSibling) {
      MethodStats mref = n2.stats;
      
      // With a filter set, a node with null stats or a filtered method is skipped together with
      // its whole subtree.
      if (cpuFilter == null || mref != null 
          && !matchesFilter(cpuFilter, mref.method)) {
        if (treeNum >= 0) {
          // A null stats entry gives a null loader here, with no system-loader fallback.
          if ((mref == null ? null : LoaderInfo.loaderOf(mref.method)) 
              != ThreadStatsEntry.getThread((ThreadStatsEntry)path[treeNum])) {
            // The first node of a step must belong to the expected loader; otherwise the path is
            // broken below it.
            if (!ascend) { 
              break;
            }  

            // A call leaving the selected loader becomes a child row; leaving an earlier loader on
            // the path, the node must belong to the next entry.
            if (treeNum == 0) {
              addCallNode(map, n2, cpuFilter);
            } else {
              collectCallNodes(path, n2, map, treeNum-1, false, cpuFilter);
            }
          } else {
            // A node still in the same loader is crossed, and all its children are walked at the
            // same path entry.
            collectCallNodes(path, n2.firstChild, map, treeNum, true, 
                cpuFilter);
          }
        } else { 
          addCallNode(map, n2, cpuFilter);
        }
      }
      // With ascend false the loop stops after the first node; its siblings are handled by the
      // caller's own loop.
      if (!ascend) {
        break;
      }
    }
  }

  /**
   * Adds item for the node supplied to the map supplied taking account of the
   * filter supplied.
   */
  private void addCallNode(IdentityHashMap map, MethodNode node, 
      LimitedList cpuFilter) {
    // The time added is totalTime less the filtered time, so totalTime 50 with 20 filtered adds
    // 30; a node whose whole time is filtered adds nothing and creates no entry.
    int time = node.totalTime;

    if (cpuFilter != null) {
      time -= countFiltered(cpuFilter, node);
      if (time == 0) {
        return;
      }
    }

    MethodStats mref = node.stats;
    // A node with no stats, or no loader, is counted under the system loader.
    LoaderInfo loader = mref == null 
        ? null : LoaderInfo.loaderOf(mref.method);

    if (loader == null) {
      loader = LoaderInfo.getSystemLoader();
    }

    ThreadStatsEntry item = (ThreadStatsEntry)map.get(loader);

    if (item == null) {
      item = new ThreadStatsEntry(loader);
      map.put(loader, item);
    }
    // The flag is set once a node keeps time inside its loader. For totalTime 100 with a
    // same-loader child of 60 that calls out for 40, plus an outside child of 30, countLoaderCalls
    // gives 70, and 100 - 70 = 30 > 0 sets it.
    if (!ThreadStatsEntry.isExpanded(item)) {
      ThreadStatsEntry.setExpanded(item,
          node.totalTime - countLoaderCalls(node.firstChild, loader) > 0);
    }
    ThreadStatsEntry.setCount(item, ThreadStatsEntry.getCount(item) + time);
  }

  /**
   * @return the time of calls from an item which leave the 
   * loader supplied.
   */
  private int countLoaderCalls(MethodNode node, LoaderInfo loader) {
    int count = 0;

    // Visits every sibling. A node in another loader adds its whole totalTime, and a node in the
    // same loader is passed through to its children.
    for (MethodNode n2 = node; n2 != null; n2 = n2.nextSibling) {
      MethodStats mref = n2.stats;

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
  private static int countFiltered(LimitedList cpuFilter, MethodNode node) {
    // A zero-time node counts nothing. A node with no stats, or whose method matches the filter,
    // counts its whole time; otherwise the filtered time of its children is summed. For node 100
    // with child A of 40 matching and child B of 30 with nothing filtered below it, the result is
    // 40.
    if (node.totalTime == 0) {
      return 0;
    }

    MethodStats mref = node.stats;

    if (mref == null) {
      return node.totalTime;
    }
    if (cpuFilter != null 
        && matchesFilter(cpuFilter, mref.method)) {
      return node.totalTime;
    }

    MethodNode[] children = node.getChildren();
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
      int colNo, RealTimeSession cpuData, boolean showSystem) {
    // The total row's share and time both show N/A while the profile is absent or still running.
    // The denominator is callCount, plus sysTicks when system threads are shown: callCount 900,
    // sysTicks 100 and a total of 250 give 0.25, which percentFormat formats. A zero denominator
    // also gives N/A for the share.
    switch (colNo) {
    case 0:
      return tableData.toString();
    case 1:
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            TimeAccumulator.getTime(tableData) / totalTicks);
      }
    case 2: 
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        // Column 2 passes the denominator and the accumulated time to toTotalString without a zero
        // check.
        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);
        return TimeAccumulator.toTotalString(totalTicks, 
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
  private static String formatCpuThreadNode(ThreadNode node, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    // Same denominator and N/A rules as the total row for the share column; column 2 is the node's
    // totalTime, formatted with numberFormat even while profiling is still running.
    switch (colNo) {
    case 0:
      return node.toString();
    case 1:
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)node.totalTime / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(node.totalTime);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatCpuThreadItem(ClassCountNode item, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return ClassCountNode.getNode(item).toString();
    case 1:
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            ClassCountNode.getTotal(item) / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(ClassCountNode.getTotal(item));
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatThreadStats(ThreadRecord threadStats, int colNo, 
      RealTimeSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return threadStats.toString();
    case 1:
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            threadStats.count / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(threadStats.count);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatThreadStatsItem(InstanceCountNode item, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      return InstanceCountNode.getNode(item).toString();
    case 1:
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format((float)
            InstanceCountNode.getTotal(item) / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(InstanceCountNode.getTotal(item));
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the string to display in the cell corresponding to the indexed
   * column.
   */
  private static String formatClassItem(ThreadStatsEntry item, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    switch (colNo) {
    case 0:
      // The name column uses bundleName, so a null loader shows the system bundle message.
      return bundleName(ThreadStatsEntry.getThread(item));
    case 1:
      {
        if (cpuData == null || cpuData.isRunning()) {
          return NLSMessages.abstractViewNA;
        }

        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return NLSMessages.abstractViewNA;
        }
        return ProfilerUtils.percentFormat.format(
            (float)ThreadStatsEntry.getCount(item) / totalTicks);
      }
    case 2: 
      return ProfilerUtils.numberFormat.format(ThreadStatsEntry.getCount(item));
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericCpuThreadNode(ThreadNode node, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    // The share is scaled by 100000 and rounded half up in long arithmetic, so 2 ticks of 3 give
    // (200000 + 1) / 3 = 66667. A zero denominator ranks as 0, and column 2 returns the raw time.
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = node.totalTime;
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return node.totalTime;
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericCpuThreadItem(ClassCountNode item, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    // Same scaling as numericCpuThreadNode, applied to the wrapper's filtered total.
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = ClassCountNode.getTotal(item);
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return ClassCountNode.getTotal(item);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericThreadStats(ThreadRecord threadStats, int colNo, 
      RealTimeSession cpuData, boolean showSystem) {
    // Same scaling, applied to the sampled thread's count.
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = threadStats.count;
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return threadStats.count;
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericThreadStatsItem(InstanceCountNode item, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    // Same scaling, applied to the wrapped sampled thread's filtered total.
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = InstanceCountNode.getTotal(item);
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return InstanceCountNode.getTotal(item);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return the numeric value to display in the cell corresponding to the
   * indexed column.
   */
  private static long numericClassItem(ThreadStatsEntry item, int colNo,
      RealTimeSession cpuData, boolean showSystem) {
    // Same scaling, applied to the loader entry's accumulated count.
    switch (colNo) {
    case 1:
      {
        int totalTicks = cpuData.callCount + (showSystem ? cpuData.sysTicks : 0);

        if (totalTicks == 0) {
          return 0;
        }
        long num = ThreadStatsEntry.getCount(item);
        long rem = num * 100000L;
        
        return (rem + totalTicks/2) / totalTicks;
      }
    case 2: 
      return ThreadStatsEntry.getCount(item);
    default:
      throw new IllegalArgumentException(
          "Unknown bundles CPU call tree view column index: " + colNo);
    }
  }

  /**
   * @return name for bundle with the loader supplied.
   */
  private static String bundleName(LoaderInfo loader) {
    // A null loader is shown with the system bundle message rather than a name.
    if (loader == null) {
      return NLSMessages.bundleSystem;
    }
    return loader.name;
  }

  /**
   * @return whether the child supplied passes the column filter; the base
   * view's filter check decides.
   */
  public boolean isChildVisible(Object child, Object parentElement, 
      Object data, int level) {
    // The decision is left entirely to acceptsItem in the base view.
    return acceptsItem(child, parentElement, data, level);
  }

  /**
   * @return the tool tip text for the cell supplied, as the base view 
   * provides it.
   */
  public String getToolTip(Object data, Object column, int index) {
    // The tool tip is the same text that getText in the base view returns for the cell.
    return getText(data, column, index);
  }
}
