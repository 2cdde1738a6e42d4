package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.control.HeapDumpAction;
import com.zalnoren.profiler.ui.actions.control.RefreshBundlesAction;
import com.zalnoren.profiler.ui.actions.control.TempClearAction;
import com.zalnoren.profiler.ui.actions.treetable.FilterCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowCpuHotSpotsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowMemHotSpotsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowObjectsAction;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;

/**
 * View which presents a bundles summary: the split of the CPU time between bundles 
 * and the memory taken up by their objects.
 */
public final class BundlesView extends ProfilerViewBase implements TreeContentHandler, SelectionListener, 
    IShowInSource, IShowInTargetList {

  /** ID of this view. */
  public static final String className = BundlesView.class.getName();

  /** Table columns and their initial configuration. */
  private static final ColumnDef[] columns = {
    new ColumnDef(NLSMessages.bundlesViewColName, 400, 0, true),
    new ColumnDef(NLSMessages.bundlesViewColSize, 70, 1, true),
    new ColumnDef(NLSMessages.bundlesViewColInsts, 70, 1, true),
    new ColumnDef(NLSMessages.bundlesViewColTimePrc, 80, 2, true),
    new ColumnDef(NLSMessages.bundlesViewColTimeMs, 80, 1, true),
  };
  
  /**
   * Only two sorters for five columns; which columns they apply to is decided by TreeTableConfig.
   */
  private static final ColumnInfo[] columnSorters = {
    new ColumnInfo(1),
    new ColumnInfo(1),
  };

  /** Model and initial configuration of the bundles table. */
  private static final TreeTableConfig tableModel = new TreeTableConfig(columns, columnSorters, false, false);
  
  /** This table. */
  private TreeTable treeTable;
  
  /** Maps from menu item to the action associated with it. */
  private final Map menuActions = new Hashtable(1);
  
  /** Maps from imageDescriptor to the actual image to be displayed. */
  private final Map menuImages = new Hashtable(1);
  
  /** The memory profiler session. */
  private MemorySession memoryStatistics;

  /** The CPU profiler session. */
  private RealTimeSession cpuStatistics;
  
  /** Toolbar action of this view. */
  private final HeapDumpAction bundlesAction;
  
  /**
   * Both toolbar actions are created when the view is constructed. The bundles action is shared
   * through getOrCreate rather than being owned by one view.
   */
  public BundlesView() {
    TempClearAction.create("Memory", this);
    bundlesAction = RefreshBundlesAction.getOrCreate("Bundles", this);
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
   */
  public void createPartControl(Composite parent) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(
              parent, "com.zalnoren.mbs.mbprofiler.bundles_view"); //$NON-NLS-1$

      // The menu and toolbar state has to exist before the table is built, since building the
      // table can already query the actions.
      saveMenuState();
      updateMenuItems(true, false);
      updateMenuItemsWithCpu(true, true, false);

      treeTable = new TreeTable(className, parent, tableModel, this);
      treeTable.getTree().addKeyListener(new BundlesKeyListener(this));

      // Registration and the preference listener are added only after treeTable exists, because
      // their callbacks use it; dispose undoes them in reverse.
      ViewUpdateScheduler.addListener(this);
      addPreferenceListener();
      setTarget(ProfilerTarget.getInstance());
      getViewSite().getPage().addPartListener(this);
  }

  /**
   * Adds the view's action to the toolbar.
   */
  private void saveMenuState() {
      IActionBars actionBars = getViewSite().getActionBars();

      actionBars.getToolBarManager().add(bundlesAction);

      actionBars.updateActionBars();
  }

  public void dispose() {
      ViewUpdateScheduler.removeListener(this);
      treeTable.dispose();
      removePreferenceListener();

      super.dispose();
  }
 
  public void loadMenuState() {
      // Asks for a deferred refresh, so repeated calls are grouped into one update instead of
      // rebuilding at once.
      scheduleUpdate(104);
  }

  public void preferenceChanged(PropertyChangeEvent event) {
    // Handle column visibility and ordering.
    handlePreferenceChange(event, treeTable, -1, -1, -1, -1);

    // Handle method filter changes.
    handleMemoryFilterChange(event);
    handleCpuPreferenceChange(event);
  }
  
  /**
   * Returning false for kind 2 while the target is suspended holds back data refreshes; every
   * other case proceeds. The cached sessions are dropped when there is no source, so stale numbers
   * are not shown.
   */
  public boolean canHandle(int required) {
      // Drop memory and CPU statistics when there is no profiler target.
      if (currentSource == null) {
          memoryStatistics = null;
          cpuStatistics = null;
      }
      
      bundlesAction.setEnabled(memoryStatistics != null && memoryStatistics.isRunning());
    
      // Handle memory/CPU data updates.
      if (required == 2 && currentSource != null && currentSource.isSuspended()) 
          return false;

      return true;
  }

  public TreeTable getTreeTable() {
      return treeTable;
  }

  public int indexOf(Object element) {
      if (element instanceof HeapObject) {
          HeapObject instance = (HeapObject) element;
          if (instance.trace != null) {
              LoaderInfo bundle = LoaderInfo.fromFrames(instance.trace.frames);
              if (bundle == null) bundle = LoaderInfo.getSystemLoader();
              return locateItems(treeTable, new Object[] { bundle });
          }
      }    
      if (element instanceof LoaderInfo) 
    	  return locateItems(treeTable, new Object[] { element });
      return 1;     
  }

  Control getControl() {
      return treeTable == null ? null : treeTable.getTree();
  }

  public boolean hasElements(Object[] path) {
      Object[] elements = loadElements(path, true);
      return elements != null && elements.length != 0;
  }

  public Object[] getElements(Object[] path) {
      return loadElements(path, false);
  }

  /**
   * Builds the root rows: a summary accumulator first, then the bundles that match the filter,
   * then the system bundle. Totals are summed over all bundles of kind 2, including those filtered
   * out, so the system row's remainder stays correct whatever the filter.
   */
  private Object[] loadElements(Object[] path, boolean count) {
      dirty = false;

      // Handle top-level elements.
      if (path == null) {                  
          // Placeholder items, for example a "loading" row, take priority over real data.
          Object[] placeholders = getItems(this, null);
          if (placeholders != null) return placeholders;
          
          // Counts and session fields are read under the filter lock so that they are consistent
          // with one another.
          synchronized (methodFilter.getLock()) {
            if (!methodFilter.isEmpty()) {
                return placeholderItems;
            }
            
            List/*<LoaderInfo>*/ selectedLoaders = new ArrayList();            
            int allIndex = 0;
            int allCount = 0;
            int allLive = 0;
            int allTicks = 0;
            
            Enumeration traceNodes = methodFilter.getNames();

            MemoryAccumulator totalStats = new MemoryAccumulator(0);
            while (traceNodes.hasMoreElements()) {
                LoaderInfo loader = (LoaderInfo) traceNodes.nextElement();
                if (loader.kind != 2) continue;

                allIndex++;
                allCount += loader.count;
                allLive += loader.index;
                allTicks += loader.reserved;

                if (!treeTable.matchesAll(loader, null)) {
                    continue;
                }
                MemoryAccumulator.accumulate(totalStats, loader);
                selectedLoaders.add(loader);
            }

            LoaderInfo sysBundle = LoaderInfo.getSystemLoader();
             
            // Set global heap statistics for the View.
            memoryStatistics = methodFilter.getBuffer();
            bundlesAction.setEnabled(memoryStatistics != null && memoryStatistics.isRunning());
            if (memoryStatistics != null && memoryStatistics.isComplete()) {
                // The system bundle gets whatever is left of the live snapshot. Example: live
                // bytes 1000, bundles 600, unmatched 100, system threads hidden, so the system
                // bundle shows 300. The value can go negative if the counters drift apart.
                int nonAppCount = allCount
                + memoryStatistics.unmatchedBytes + (showSystemThreads ? memoryStatistics.excludedBytes : 0);
                int nonAppInsts = allLive
                + memoryStatistics.unmatchedCount + (showSystemThreads ? memoryStatistics.excludedCount : 0);

                sysBundle.count = memoryStatistics.snapshotLiveBytes
                + (showSystemThreads ? memoryStatistics.snapshotSysLiveBytes : 0) - nonAppCount;
                sysBundle.index = memoryStatistics.snapshotLiveInsts
                + (showSystemThreads ? memoryStatistics.snapshotSysLiveInsts : 0) - nonAppInsts;
            }
            
            // Set global CPU statistics for the View.
            cpuStatistics = methodFilter.getTable();
            // The CPU remainder uses the same subtraction as memory: total ticks minus bundle
            // ticks and unmatched ticks.
            if (cpuStatistics != null && !cpuStatistics.isRunning()) {
                int nonAppTicks = allTicks
                + cpuStatistics.sysOwnTicks + (showSystemThreads ? cpuStatistics.childTicks : 0);
                int sysTotalTicks = cpuStatistics.callCount
                + (showSystemThreads ? cpuStatistics.sysTicks : 0);
		        sysBundle.reserved = sysTotalTicks - nonAppTicks;
            }
            
            if (treeTable.matchesAll(sysBundle, null)) {
                MemoryAccumulator.accumulate(totalStats, sysBundle);
                selectedLoaders.add(sysBundle);
            }
            
            // The entry count includes the system bundle, so it is the number of bundles plus one,
            // even when the system bundle is filtered out.
            totalStats.setTotal(allIndex + 1);
            
            // The summary row is inserted at index 0 so it always comes first.
            selectedLoaders.add(0, totalStats);
            return selectedLoaders.toArray();
          }
      }
      return null;
  }

  public Image getColumnImage(Object element, TreeItem item) {
      if (element instanceof LoaderInfo) {
          return UIImage.getImage("icons/obj16/bundle_obj.gif"); //$NON-NLS-1$
      }
      return getImage(element);
  }
  
  public String getColumnText(Object element, Object item, int column) {
      if (element instanceof LoaderInfo) {
          return formatElementColumn((LoaderInfo) element, column);
      }
      if (element instanceof MemoryAccumulator) {
          return formatBundleColumn((MemoryAccumulator) element, column);
      }
      return column == 0 ? element.toString() : ""; //$NON-NLS-1$
  }

  public boolean isColumnSelected(Object element, Object item, int column) {
      return true;
  }

  public boolean setSorted(int slotColumn, boolean userColumn) {
      return false;
  }

  public long getColumnValue(Object element, Object item, int column) {
      if (element instanceof LoaderInfo) {
          return getElementColumnValue((LoaderInfo) element, column);
      }
      return 0;
  }

  public void fillContextMenu(IMenuManager menuManager) {
    addContextActions(menuManager, null);
  }

  /**
   * Adds context menu items to the manager of shell control.
   */
  private void
  addContextActions(IMenuManager menuManager, Menu shellMenu) {
      // Builds the actions only from LoaderInfo rows; the summary row adds nothing. With no bundle
      // selected, no menu is built.
      TreeItem selection[] = treeTable.getTree().getSelection();
      if (selection.length == 0)
          return;

      List classes = null;
      for (int i = 0; i < selection.length; i++) {
          Object element = selection[i].getData();
          if (element instanceof LoaderInfo) {
              LoaderInfo loader = (LoaderInfo) element;
              if (classes == null) classes = new ArrayList();
              classes.add(loader);
          }
      }

      if (classes != null) {
          MenuManager goToMenu = null;
          if (shellMenu == null) {
              // create and fill the "Go to" submenu
              goToMenu = new MenuManager(NLSMessages.treeTableGoToAction);
              menuManager.add(goToMenu);
          } else {
              // A popup shell menu is rebuilt each time, so the item-to-action map is cleared;
              // otherwise it would keep growing with items from disposed menus.
              menuActions.clear();
          }

          // retrieve selected classes
          LoaderInfo loaders[] = (LoaderInfo[]) classes.toArray(new LoaderInfo[classes.size()]);

          EntryList filter = new EntryList(loaders);
           
          if (methodFilter != null) {
              // add "Show Objects" action
              if (memoryStatistics != null) {
                  addMenuAction(new ShowObjectsAction(null, filter), shellMenu, goToMenu);
                  // Allocation views are offered only while memory profiling has not been stopped;
                  // Show Objects needs only a memory session.
                  if (!memoryStatistics.isRunning()) {
                      // add "Show Allocations" action
                      addMenuAction(new ShowMemCallTreeAction(filter), shellMenu, goToMenu);
                      addMenuAction(new ShowMemHotSpotsAction(filter), shellMenu, goToMenu);
                  }
              }
              if (cpuStatistics != null && !cpuStatistics.isRunning()) {
                // add "Show Runtime" actions
                  addMenuAction(new FilterCpuCallTreeAction(filter), shellMenu, goToMenu);
                  addMenuAction(new ShowCpuHotSpotsAction(filter), shellMenu, goToMenu);
              }
          }
      }
  }

  /**
   * Adds a specified action as a menu item to a shell context menu
   * or a manager of submenu of the "Go to" submenu item.
   * <br>
   * Exactly one of submenu or shellMenu parameters should be <code>null</code>.
   * 
   * @param action The action to add.
   * @param shellMenu If not <code>null</code> the item is 
   *                  added to a shell context menu.
   * @param submenu If not <code>null</code> the item is 
   *                added to the submenu of this menu manager.
   */
  private void
  addMenuAction(Action action, Menu shellMenu, MenuManager submenu) {
      if (shellMenu == null) {
          submenu.add(action);
      } else {
          // add menu item for the current action
          MenuItem mi = new MenuItem(shellMenu, SWT.PUSH);
          mi.setText(action.getText());
  
          // retrieve image from the action and
          // place it in the map if not yet there...
          ImageDescriptor idesc = action.getImageDescriptor();
          // Images are cached per descriptor and reused across popups, so each image is created
          // only once. No disposal of them appears here.
          Image image = (Image) menuImages.get(idesc);
          if (image == null) {
              image = idesc.createImage();
              menuImages.put(idesc, image);
          }
          mi.setImage(image);
  
          // place listener to the menu item
          mi.addSelectionListener(this);
  
          // place menu action to the map for later retrieval in widgetSelected(..)
          menuActions.put(mi, action);
      }
  }
  
  /**
   * Despite the method's name, calling computeColumnWidths builds and shows the popup context
   * menu.
   */
  public void
  refreshItem(Object element, int columnId) {
      computeColumnWidths();
  }

  /**
   * Builds the context menu for the current selection and shows it as a popup.
   */
  private Menu 
  computeColumnWidths() {
      Display display = treeTable.getTree().getDisplay();
      Menu menu = new Menu(display.getActiveShell(), SWT.POP_UP);
    
      addContextActions(null, menu);
    
      menu.setVisible(true);
      return menu;
  }

  /**
   * Returns the text located in the given cell.
   * 
   * @param element The element corresponding to the row containing the cell.
   * @param item The table item.
   * @param column The column corresponding to the cell.
   * @return The text located in the given cell.
   */
  public String 
  getToolTip(Object element, Object item, int column) {
      // For bundle rows, returns a status message about the session in the memory or CPU columns,
      // or null while that session is running.
      if (element instanceof LoaderInfo) {
          if (column == 1 || column == 2) {
          synchronized (methodFilter.getLock() ) {
            MemorySession session = methodFilter.getBuffer();
            if (session == null) {
                return NLSMessages.memViewNotStarted;
            }
            if (!session.isRunning()) {
                return null;
            }
            return NLSMessages.memViewNotStopped;
        }} else if (column == 4 || column == 3) {
        synchronized (methodFilter.getLock() ) {
          RealTimeSession session = methodFilter.getTable();
          if (session == null) {
              return NLSMessages.cpuViewNotStarted;
          }
          if (!session.isRunning()) {
              return null;
          }
          return NLSMessages.cpuViewNotStopped;
        }}
      }

      return null;
  }

  /**
   * Identifies source item for ShowIn target extension. 
   * @see org.eclipse.ui.part.IShowInSource#getShowInContext()
   */
  public ShowInContext
  getShowInContext() {
      return null;
  }

  /**
   * Returns short lists of items of that this view can show.
   * @see org.eclipse.ui.part.IShowInTargetList#getShowInTargetIds()
   */
  public String[] 
  getShowInTargetIds() {
      ArrayList list = new ArrayList();
  
      return (String[]) list.toArray(new String[list.size()]);
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
   */
  public void 
  widgetDefaultSelected(SelectionEvent e) {
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
   */
  public void 
  widgetSelected(SelectionEvent e) {
      Object src = e.getSource();
      if (src instanceof MenuItem) {
          // try to retrieve and run action from the map
          Object action = menuActions.get(src);
          if (action instanceof Action) {
              ((Action) action).run();
          }
      }
  }

  /**
   * Formats a value for specified column corresponding to the bundle root node.
   *
   * @see #getText2(Object, Object, int)
   */
  private String 
  formatBundleColumn(MemoryAccumulator summary, int column) {
      switch (column) {
      case 0:
          return summary.toString();
    
      case 1:
          return memoryStatistics == null || !memoryStatistics.isComplete() 
                  ? NLSMessages.abstractViewNA
                  : MemoryAccumulator.toTotalString(memoryStatistics.snapshotLiveBytes
                          + (showSystemThreads ? memoryStatistics.snapshotSysLiveBytes : 0), 
                          MemoryAccumulator.getAllocCount(summary));
    
      case 2:
          return memoryStatistics == null || !memoryStatistics.isComplete() 
                  ? NLSMessages.abstractViewNA 
                  : MemoryAccumulator.toTotalString(memoryStatistics.snapshotLiveInsts
                          + (showSystemThreads ? memoryStatistics.snapshotSysLiveInsts : 0), 
                          MemoryAccumulator.getFreeCount(summary));
    
      case 3:
          if (cpuStatistics == null || cpuStatistics.isRunning()) return NLSMessages.abstractViewNA; 

          // The percentage is the summary's tick count divided by total ticks, with system ticks
          // included when they are shown. A zero total shows 0% to avoid dividing by zero.
          int sysTotal = cpuStatistics.callCount
          + (showSystemThreads ? cpuStatistics.sysTicks : 0);
          return sysTotal == 0 
                  ? ProfilerUtils.percentFormat.format(0) 
                  : ProfilerUtils.percentFormat.format((((float) MemoryAccumulator.getGcCount(summary)) / sysTotal));
    
      case 4:
          if (cpuStatistics == null || cpuStatistics.isRunning()) return NLSMessages.abstractViewNA; 

          return MemoryAccumulator.toTotalString(cpuStatistics.callCount 
                  + (showSystemThreads ? cpuStatistics.sysTicks : 0), 
                  MemoryAccumulator.getGcCount(summary));
      }
      throw new IllegalArgumentException("Unknown bundles view column index: " + column); //$NON-NLS-1$
  }
  
  /**
   * Formats a value for specified column corresponding to the bundle element node.
   *
   * @see #getText2(Object, Object, int)
   */
  private String 
  formatElementColumn(LoaderInfo loader, int column) {
      switch (column) {
      case 0:
          return loader.toString();
    
      case 1:
          return formatMemoryValue(memoryStatistics, loader.count);
    
      case 2:
          return formatMemoryValue(memoryStatistics, loader.index);
    
      case 3:
          if (cpuStatistics == null || cpuStatistics.isRunning()) return NLSMessages.abstractViewNA; 

          int sysTotal = cpuStatistics.callCount
          + (showSystemThreads ? cpuStatistics.sysTicks : 0);
          return sysTotal == 0 
                  ? ProfilerUtils.percentFormat.format(0)  
                  : ProfilerUtils.percentFormat.format((((float) loader.reserved) / sysTotal));
    
      case 4:
          return formatCpuValue(cpuStatistics, loader.reserved);
      }
      throw new IllegalArgumentException("Unknown bundles view column index: " + column); //$NON-NLS-1$
  }

  /**
   * Returns numeric value to be sorted on for specified column.
   */
  private long 
  getElementColumnValue(LoaderInfo loader, int column) {
      switch (column) {
      case 1:
          return loader.count;
          
      case 2:
          return loader.index;
    
      case 3:
          if (cpuStatistics == null || cpuStatistics.isRunning()) return 0; 

          int sysTotal = cpuStatistics.callCount 
                  + (showSystemThreads ? cpuStatistics.sysTicks : 0);
          // Sort key in thousandths of a percent, rounded half up. Example: 1 of 3 ticks gives
          // (100000 + 1) / 3 = 33333.
          return sysTotal == 0 
                  ? 0 
                  : (100000L * loader.reserved + (sysTotal / 2)) / sysTotal;
    
      case 4:
          return loader.reserved;
      }
      throw new IllegalArgumentException("Unknown bundles view column index: " + column); //$NON-NLS-1$
  }

  /**
   * Formats a memory value of a bundle.
   *
   * @see #formatElementColumn(LoaderInfo, int)
   */
  private static String 
  formatMemoryValue(MemorySession session, int total) {
      // Memory figures are shown only once the session reports it is ready; otherwise the cell
      // shows N/A.
      return session == null || !session.isComplete() 
              ? NLSMessages.abstractViewNA 
              : ProfilerUtils.numberFormat.format(total);
  }
  
  /**
   * Formats number of ticks spent by CPU in a bundle.
   *
   * @see #formatElementColumn(LoaderInfo, int) 
   */
  private static String 
  formatCpuValue(RealTimeSession session, int total) {
      return session == null || session.isRunning() 
              ? NLSMessages.abstractViewNA  
              : ProfilerUtils.numberFormat.format(total);
  }

  /**
   * Returns the toolbar action of the given bundles view.
   * 
   * @param view The bundles view to retrieve the action for.
   * @return The toolbar action of the view.
   */
  static HeapDumpAction getRefreshAction(BundlesView view) {
    return view.bundlesAction;
  }

  /**
   * Tells whether the child supplied passes the column filter; the base 
   * view's filter check decides.
   */
  public boolean 
  isChildVisible(Object child, Object parentElement, Object data, int level) {
      return acceptsItem(child, parentElement, data, level);
  }
}
