/*
 * Shows profiled launches and their export targets in a tree, backed by a static registry that
 * maps each ILaunch to its ExportTarget and is guarded by synchronizing on that map.
 * createPartControl registers the actions, builds the tool bar and creates a ProcessTreeViewer
 * held in a static field, then replays the registry into it. dispose nulls that field, so every
 * static entry point checks for a viewer and falls back to registry-only behaviour when none
 * exists. addTarget, updateTarget, targetChanged and removeTarget keep the registry current,
 * forward work to the viewer and fire DebugPlugin events so debug listeners follow state changes.
 * The selection helpers read the SWT tree selection and map items back to launches and targets.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.records.ProfileEventEnd;
import com.zalnoren.profiler.records.ProfilerHeader;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.ProfileLaunch;
import com.zalnoren.profiler.ui.actions.process.DisconnectAction;
import com.zalnoren.profiler.ui.actions.process.EditAction;
import com.zalnoren.profiler.ui.actions.process.RelaunchAction;
import com.zalnoren.profiler.ui.actions.process.RemoveTerminatedAction;
import com.zalnoren.profiler.ui.actions.process.ResumeAction;
import com.zalnoren.profiler.ui.actions.process.SuspendAction;
import com.zalnoren.profiler.ui.actions.process.TerminateAction;
import com.zalnoren.profiler.ui.actions.process.TerminateAllAction;
import com.zalnoren.profiler.ui.actions.process.TerminateRelaunchAction;
import com.zalnoren.profiler.ui.actions.process.TerminateRemoveAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * A view of running/terminated profiled processes 
 * 
 */
public final class ProcessView extends ViewPart implements ISelectionChangedListener {

  /** Fully qualified class name. */
  public static final String className = ProcessView.class.getName();

  /**
   * Action table keyed by id strings such as "processResume". getAction returns null for any id
   * not stored here, so the tool bar, context menu and setActionsEnabled can only run after
   * createPartControl has filled it.
   */
  private final Map actions = new HashMap(); // String -> IAction

  /** Internal container to keep all Launches & Targets. */
  private static final Map launchTargets = new HashMap(); // ILaunch -> ExportTarget
  
  /** Internal UI viewer of Launches & Targets. */
  private static ProcessTreeViewer viewer;


  /**
   * The constructor shouldn't do more than simple initialization.
   */
  public ProcessView() {
    super();
  }

  /**
   * This is a callback that will allow us to create the viewer and initialize it.
   */
  public void createPartControl(Composite parent) {
    // Set the Help Context ID
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.profile_view");

    // Lifecycle & Events
    setAction("processResume", new ResumeAction(this));
    setAction("processSuspend", new SuspendAction(this));
    setAction("processTerminate", new TerminateAction(this));
    setAction("processTerminateRelaunch", new TerminateRelaunchAction(this));
    setAction("processDisconnect", new DisconnectAction(this));
    setAction("processRemoveTerminated", new RemoveTerminatedAction(this));

    setAction("processRelaunch", new RelaunchAction(this));
    setAction("processTerminateRemove", new TerminateRemoveAction(this));
    setAction("processTerminateAll", new TerminateAllAction(this));

    // Must follow the setAction calls, because fillToolBar looks the actions up by id and would
    // append null entries otherwise.
    setupToolBar();

    // Create the viewer
    viewer = createViewer(parent);
    // selectionChanged is empty, so this listener has no effect on selection yet.
    viewer.addSelectionChangedListener(this);

    // Targets added while no view was open exist only in the static registry. They are replayed
    // into the new viewer under the lock so concurrent addTarget or removeLaunches calls cannot
    // change the map while it is read.
    synchronized (launchTargets) {
      viewer.restoreLaunches(launchTargets);
    }
  }

  /**
   * Focus is set only if not already set.
   */
  public void setFocus() {
    // setFocus can run after dispose has nulled the shared viewer.
    if (viewer == null) {
      return;
    }
    final Control treeView = viewer.getControl();
    if (!treeView.isFocusControl()) {
      treeView.setFocus();
    }
  }

  /**
   * Also a place to remove Listeners.
   */
  public void dispose() {
    // The viewer field is static, so nulling it switches every static method to its no-view path.
    // For example, addTarget then purges old launches itself, and targetChanged appends header
    // text directly.
    if (viewer != null) {
      viewer.removeSelectionChangedListener(this);
      viewer.removeListeners();
      viewer = null;
    }
    actions.clear();
    super.dispose();
  }

  public void selectionChanged(SelectionChangedEvent event) {
  }

  /**
   * Disconnects every registered target that can be disconnected
   * and clears the registry.
   */
  public static void disconnectAll() {
    // Only targets whose canDisconnect is true are disconnected, but every entry is cleared
    // afterwards. A DebugException is logged and the loop goes on to the next target.
    synchronized (launchTargets) {
      for (Iterator i = launchTargets.values().iterator(); i.hasNext();) {
        ExportTarget target = (ExportTarget) i.next();
        try {
          if (target.canDisconnect()) {
            target.disconnect();
          }
        }
        catch (DebugException de) {
          ProfilerLog.logError("ProcessView.stop", "Exception occurred while attempting to terminate or disconnect", de); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      launchTargets.clear();
    }
  }

  // Target Handling

  private static void registerTarget(ExportTarget target) {
    synchronized (launchTargets) {
      // The key is the target's launch, so registering another target for the same launch replaces
      // the earlier one.
      launchTargets.put(target.getTargetLaunch(), target);
    }
  }

  /**
   * May be invoked from external classes to batch-remove all given launches in one go.
   * 
   * @param launches
   */
  public static void removeLaunches(final ILaunch[] launches) {
    // Launches missing from the registry are ignored and the viewer is not touched. A null array
    // throws NullPointerException on the length read.
    synchronized (launchTargets) {
      for (int i = 0; i < launches.length; i++) {
        launchTargets.remove(launches[i]);
      }
    }
  }

  /**
   * Returns null when the launch has no registered target.
   */
  public static ExportTarget findTarget(final ILaunch launch) {
    synchronized (launchTargets) {
      return (ExportTarget) launchTargets.get(launch);
    }
  }

  /**
   * With no open view there is no viewer to run a LaunchRemovalTask, so autoRemoveOldLaunches
   * purges done targets synchronously before the new target is registered. With a view, the add is
   * scheduled on the viewer and select is passed through to it.
   */
  public static void addTarget(ExportTarget target, final boolean select) {
    if (ProcessView.viewer == null) {
      ProcessView.autoRemoveOldLaunches();
    }
    ProcessView.registerTarget(target);

    if (viewer != null) {
      viewer.scheduleApplicationAdd(target, select);
    }
  }

  /**
   * Refreshes the target in the viewer and fires a terminate event for its debug target.
   * Does not alter associated launch
   * 
   * @param target
   */
  public static void removeTarget(final ExportTarget target) {
    // The registry entry is kept; only removeLaunches or disconnectAll drop it.
    if (viewer != null) {
      viewer.refreshApplication(target);
    }

    IDebugTarget idt = target.getTargetLaunch().getDebugTarget();
    if (idt != null) {
      // The TERMINATE event on the launch's debug target lets debug listeners update; it is
      // skipped when the launch has no debug target.
      fireDebugEvent(new DebugEvent(idt, DebugEvent.TERMINATE));
    }
  }

  public static void targetChanged(ExportTarget target, Marker pe) {
    if (viewer != null) {
      viewer.scheduleEvent(target, pe);
    }

    IDebugTarget idt = target.getTargetLaunch().getDebugTarget();
    // For a header marker with no open view, the text goes through ProcessTreeViewer's static
    // helper so it is recorded anyway. A CHANGE event with STATE detail is then fired.
    if (pe instanceof ProfilerHeader) {
      if (viewer == null) {
        ProcessTreeViewer.appendEventText(target, (ProfilerHeader) pe);
      } 
      if (idt != null) {
        fireDebugEvent(new DebugEvent(idt, DebugEvent.CHANGE, DebugEvent.STATE));
      }
    } 
    else if (pe instanceof ProfileEventEnd) {
      // An end marker maps to SUSPEND when success is true and to RESUME otherwise, both with
      // CLIENT_REQUEST detail. Markers of any other type fire no debug event.
      int kind = (((ProfileEventEnd) pe).success) ? DebugEvent.SUSPEND : DebugEvent.RESUME;
      if (idt != null) {
        fireDebugEvent(new DebugEvent(idt, kind, DebugEvent.CLIENT_REQUEST));
      }
    }
  }

  private static void fireDebugEvent(DebugEvent debugEvent) {
    // getDefault may return null when the debug plug-in is not active; the event is then dropped.
    DebugPlugin dp = DebugPlugin.getDefault();
    if (dp != null) {
      dp.fireDebugEventSet(new DebugEvent[] {debugEvent});
    }
  }

  /**
   * Reflect target's state in the Viewer
   * 
   * @param target
   */
  public static void updateTarget(ExportTarget target) {
    // Re-registering puts the target back into the registry even if it was removed or never added.
    registerTarget(target);

    if (viewer != null) {
      viewer.updateTarget(target);
    }
  }

  static void updateProcess(IProcess process) {
    if (viewer != null) {
      // The selection is scheduled on the viewer rather than applied at once.
      viewer.scheduleProcessSelection(process);
    }
  }

  // Item/Element Selection Callbacks
  /**
   * Obtain the current selection, one entry per selected launch.
   * An export target takes precedence over other selected elements of the same launch.
   * 
   * @return the current selection, may be an empty list.
   */
  public static List getSelectedTargets() {
    List selectedTargets = new ArrayList();
    final Tree tree = getTree();
    if (tree != null) {
      // IdentityHashMap compares launches by reference, so distinct launch objects that are
      // equal() stay separate. Example: selecting launch L and then its target T stores L first,
      // then T replaces it because L is not an ExportTarget. Selecting T first and then L keeps T.
      Map selectedTargetMap = new IdentityHashMap(); // ILaunch -> ITerminate
      TreeItem selectedItems[] = tree.getSelection();
      for (int i = 0; i < selectedItems.length; i++) {
        TreeItem item = selectedItems[i];
        ILaunch launch = null;
        ITerminate target = null;
        Object data = item.getData();
        if (data instanceof ExportTarget) {
          ExportTarget targetData = (ExportTarget) data;
          launch = targetData.getTargetLaunch();
          target = targetData;
        }
        else if (data instanceof ILaunch) {
          launch = (ILaunch) data;
          target = launch;
        }
        else if (data instanceof ITerminate) {
          // Other terminate elements get their launch through ProcessTreeViewer.getLaunchOf. An
          // element whose launch cannot be found is skipped.
          launch = getLaunchOfItem(item);
          target = (ITerminate) data;
        }

        if (launch != null && target != null) {
          Object value = selectedTargetMap.get(launch);
          if (!(value instanceof ExportTarget)) {
            selectedTargetMap.put(launch, target);
          }
        }
      }
      // Entries come out in IdentityHashMap iteration order, not in selection order.
      selectedTargets = new ArrayList(selectedTargetMap.size());
      for (Iterator i = selectedTargetMap.values().iterator(); i.hasNext();) {
        selectedTargets.add(i.next());
      }
    } // else will return empty list
    return selectedTargets;
  }

  /**
   * Obtain the current selected items.  If there is more than one selection,
   * include all selections.
   * 
   * @return the current selected items, may be an empty list
   */
  public static List getSelectedItems() {
    List selected = new ArrayList();
    final Tree tree = getTree();
    if (tree != null) {
      TreeItem selectedItems[] = tree.getSelection();
      for (int i = 0; i < selectedItems.length; i++) {
        TreeItem item = selectedItems[i];
        Object element = item.getData();
        // A selected launch row is replaced by its target's row when the launch has a registered
        // target. If the viewer has no row for that target, item becomes null and nothing is
        // added. Rows of other element types, such as processes, are skipped.
        if (element instanceof ILaunch) {
          ExportTarget target = findTarget((ILaunch) element);
          // fall back to launch
          if (target != null) {
            item = viewer.findApplicationItem(target);
          }
          if (item != null) {
            selected.add(item);
          }
        }
        else if (element instanceof ExportTarget) {
          selected.add(item);
        }
      }
    } // else might return empty collection
    return selected;
  }

  /**
   * Obtain the targets of the current selection, one per launch.
   * Without a tree the target of the last launch is used.
   * 
   * @return Targets or an empty collection.
   */
  public static List getSelectedOrLatest() {
    List selected = new ArrayList();
    final Tree tree = getTree();
    if (tree != null) {
      // This local map shadows the static registry of the same name. It only collects one target
      // per launch, and the first target found for a launch wins.
      Map launchTargets = new IdentityHashMap();
      TreeItem selectedItems[] = tree.getSelection();
      for (int i = 0; i < selectedItems.length; i++) {
        TreeItem item = selectedItems[i];
        ILaunch launch = null;
        ExportTarget target = null;
        Object element = item.getData();
        if (element instanceof ExportTarget) {
          ExportTarget target1 = (ExportTarget) element;
          launch = target1.getTargetLaunch();
          target = target1;
        }
        else if (element instanceof ILaunch) {
          launch = (ILaunch) element;
          target = findTarget(launch);
        }
        else if (element instanceof ITerminate) {
          // Launches without a registered target fail the later null check and are skipped.
          launch = ProcessTreeViewer.getLaunchOf(item);
          target = findTarget(launch);
        }
        if (launch != null && target != null) {
          Object value = launchTargets.get(launch);
          if (value == null) {
            launchTargets.put(launch, target);
          }
        }
      }
      for (Iterator i = launchTargets.values().iterator(); i.hasNext();) {
        selected.add(i.next());
      }
    }
    else {
      // use the last launch of the launch manager
      ILaunch launches[] = ProfilerUIPlugin.getLaunchManager().getLaunches();
      // Without a tree, this falls back to the last launch in the launch manager's array. The list
      // stays empty when there are no launches or that launch has no registered target.
      if (launches.length > 0) {
        ExportTarget target = findTarget(launches[launches.length - 1]);
        if (target != null) {
          selected.add(target); // one
        }
      }
    }
    return selected;
  }

  /**
   * Auto-remove those profiled applications that are already terminated,
   * if the debug UI preference asks for it. With a viewer the removal is scheduled as a task.
   */
  public static void autoRemoveOldLaunches() {
    // Reads the Debug UI "auto_remove_old_launches" preference; when it is false nothing is
    // removed.
    if (ProfilerUIPlugin.getDebugUIPreferenceStore().getBoolean("org.eclipse.debug.ui.auto_remove_old_launches")) {
      if (ProcessView.viewer == null) {
        List toDelete = new ArrayList();
        // Done launches are collected under the lock, then removed through removeLaunches, which
        // takes the same reentrant lock again.
        synchronized (launchTargets) {
          for (Iterator i = launchTargets.values().iterator(); i.hasNext();) {
            ExportTarget target = (ExportTarget) i.next();
            if (ProcessTreeViewer.isDone(target)) {
              toDelete.add(target.getTargetLaunch());
            }
          }
        }
        removeLaunches((ILaunch[]) toDelete.toArray(new ILaunch[toDelete.size()]));
      } 
      else {
        // With a view open, removal is left to a LaunchRemovalTask scheduled through the plug-in.
        ProfilerUIPlugin.scheduleTask(new LaunchRemovalTask());
      }
    }
  }

  public static void resumeSelected() {
    viewer.removeTerminatedLaunches();
  }

  public static void suspendSelected() {
    viewer.terminateSelected();
  }

  public static void terminateSelected() {
    viewer.terminateAll();
  }

  public static void scheduleTerminate(ITerminate terminate) {
    scheduleTerminateJob(terminate, false, false);
  }

  public static void scheduleTerminateJob(ITerminate terminate, boolean exported, final boolean select) {
    // A system job is hidden from the progress UI. scheduleTerminate calls this with exported and
    // select both false.
    final Job terminateJob = new TerminateJob("Terminate System Job", terminate, exported, select);
    terminateJob.setSystem(true);
    terminateJob.schedule();
  }

  /**
   * Obtain an associated launch for given as parameter object.
   * 
   * @param obj a launch, a process or an export target.
   * @return ILaunch or null.
   */
  public static ILaunch getLaunchFor(Object obj) {
    // Any other type, including null, yields null.
    ILaunch launch = null;
    if (obj instanceof ILaunch) {
      launch = (ILaunch) obj;
    }
    else if (obj instanceof IProcess) {
      launch = ((IProcess) obj).getLaunch();
    }
    else if (obj instanceof ExportTarget) {
      launch = ((ExportTarget) obj).getTargetLaunch();
    }
    return launch;
  }

  /**
   * Obtain the current selected Launches. If there is more than one selection,
   * include all selected launches (in selection order).
   * 
   * @return the current selected items, may be null
   */
  public static ILaunch[] getSelectedLaunches() {
    if (viewer != null) {
      final Tree tree = getTree();
      if (tree != null) {
        TreeItem selectedItems[] = tree.getSelection();
        // An empty selection returns null rather than an empty array. Duplicates are dropped with
        // List.contains, which uses equals(), so the first-seen order of launches is kept.
        if (selectedItems.length == 0) {
          return null;
        }
        List launches = new ArrayList();
        for (int i = 0; i < selectedItems.length; i++) {
          ILaunch launch = getLaunchOfItem(selectedItems[i]);
          if (launch != null) {
            if (!launches.contains(launch)) {
              launches.add(launch);
            }
          }
        }
        return (ILaunch[]) launches.toArray(new ILaunch[launches.size()]);
      }
    }
    return null;
  }

  private static ILaunch getLaunchOfItem(TreeItem item) {
    return ProcessTreeViewer.getLaunchOf(item);
  }

  private static boolean isItemPrivate(TreeItem item) {
    // An item whose launch cannot be resolved counts as not private.
    ILaunch launch = getLaunchOfItem(item);
    if (launch != null) {
      return isPrivateLaunch(launch);
    }
    return false;
  }

  static boolean isPrivateLaunch(final ILaunch launch) {
    try {
      // A launch is private when its configuration's "org.eclipse.debug.ui.private" attribute is
      // true. A launch without a configuration, or a CoreException while reading the attribute,
      // counts as not private.
      ILaunchConfiguration config = launch.getLaunchConfiguration();
      if (config == null) {
        return false;
      }
      return config.getAttribute("org.eclipse.debug.ui.private", false);
    }
    catch (CoreException e) {
    }
    return false;
  }

  /**
   * Only a single-item selection is checked with isRemovable. With no view, no tree, or zero or
   * several selected items, the result is true.
   */
  public static boolean canEditSelection() {
    if (viewer != null) {
      final Tree tree = getTree();
      if (tree != null) {
        TreeItem[] items = tree.getSelection();
        if (items.length == 1) {
          TreeItem item = items[0];
          return ProcessTreeViewer.isRemovable(item);
        }
      }
    }
    return true;
  }

  public IAction getAction(final String actionID) {
    return (IAction) actions.get(actionID);
  }

  void setActionsEnabled(final boolean enabled) {
    // Covers the nine actions registered in createPartControl; "processEdit" is not toggled here.
    getAction("processResume").setEnabled(enabled);
    getAction("processSuspend").setEnabled(enabled);
    getAction("processTerminate").setEnabled(enabled);
    getAction("processTerminateRelaunch").setEnabled(enabled);
    getAction("processDisconnect").setEnabled(enabled);
    getAction("processRemoveTerminated").setEnabled(enabled);

    getAction("processRelaunch").setEnabled(enabled);
    getAction("processTerminateRemove").setEnabled(enabled);
    getAction("processTerminateAll").setEnabled(enabled);
  }

  void fillContextMenu(final IMenuManager menu) {
    // Named separators create the groups that appendToGroup targets, so each separator must be
    // added before its group is used.
    menu.add(new Separator("processGroup")); // lifecycle spec

    menu.appendToGroup("processGroup", getAction("processResume"));
    menu.appendToGroup("processGroup", getAction("processSuspend"));

    menu.appendToGroup("processGroup", getAction("processTerminate"));
    menu.appendToGroup("processGroup", getAction("processTerminateRelaunch"));

    menu.appendToGroup("processGroup", getAction("processDisconnect"));

    menu.add(new Separator("terminateGroup"));
    menu.appendToGroup("terminateGroup", getAction("processRemoveTerminated"));
    menu.appendToGroup("terminateGroup", getAction("processRelaunch"));

    // The edit action goes between relaunch and terminate-remove, and only for a single selected
    // item whose launch is not private.
    addEditAction(menu);
    menu.appendToGroup("terminateGroup", getAction("processTerminateRemove"));
    menu.appendToGroup("terminateGroup", getAction("processTerminateAll"));
  }

  private void addEditAction(final IMenuManager menu) {
    if (viewer != null) {
      final Tree tree = getTree();
      if (tree != null) {
        if (tree.getSelection() != null && tree.getSelection().length == 1) {
          TreeItem item = tree.getSelection()[0];
          if (!isItemPrivate(item)) {
            // A new EditAction is stored under "processEdit" each time the menu is filled for a
            // qualifying item. Otherwise a previously stored one stays in the map but is not added
            // to the menu.
            setAction("processEdit", new EditAction(this));
            menu.appendToGroup("terminateGroup", getAction("processEdit"));
          }
        }
      }
    }
  }

  /**
   * Returns null, not an empty list, when no ProfileLaunch in the registry matches the
   * configuration.
   */
  static List getLaunchesFor(final ILaunchConfiguration config) {
    List launches = null;
    synchronized (launchTargets) {
      for (Iterator i = launchTargets.keySet().iterator(); i.hasNext();) {
        ILaunch launch = (ILaunch) i.next();
        ILaunchConfiguration launchConfig = launch.getLaunchConfiguration();
        // Only ProfileLaunch instances in the registry are compared with the given configuration.
        if (launch instanceof ProfileLaunch && isSameConfiguration(launchConfig, config)) {
          if (launches == null) {
            launches = new ArrayList();
          }
          launches.add(launch);
        }
      }
      return launches;
    }
  }

  /**
   * Obtain all active targets.
   * 
   * returns null if empty result
   */
  static List getActiveTargets() {
    // Like getLaunchesFor, the result is null rather than an empty list when no registered target
    // is active.
    List targets = null;
    synchronized (launchTargets) {
      for (Iterator i = launchTargets.values().iterator(); i.hasNext();) {
        ExportTarget target = (ExportTarget) i.next();
        if (target.isActive()) {
          if (targets == null) {
            targets = new ArrayList();
          }
          targets.add(target);
        }
      }
      return targets;
    }
  }

  /**
   * Working copies match only the identical object. Saved configurations match by name, so two
   * configuration objects for the same stored configuration compare equal.
   */
  private static boolean isSameConfiguration(final ILaunchConfiguration config1, final ILaunchConfiguration config2) {
    if (config1.isWorkingCopy()) {
      // working copies are compared by identity
      return (config1 == config2);
    }
    else if (!config1.isWorkingCopy()) {
      return config1.getName().equals(config2.getName());
    }
    return false;
  }

  private void setupToolBar() {
    IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
    fillToolBar(tbm);
    // Refreshes the action bars so the tool bar items just added are shown.
    getViewSite().getActionBars().updateActionBars();
  }

  /**
   * Adds the process actions to the view's tool bar.
   */
  private void fillToolBar(final IToolBarManager toolBar) {
    toolBar.add(new Separator("processGroup"));
    // The tool bar carries five of the nine actions, in a different order from the context menu.
    toolBar.appendToGroup("processGroup", getAction("processRemoveTerminated"));
    toolBar.appendToGroup("processGroup", getAction("processResume"));
    toolBar.appendToGroup("processGroup", getAction("processSuspend"));
    toolBar.appendToGroup("processGroup", getAction("processTerminate"));
    toolBar.appendToGroup("processGroup", getAction("processDisconnect"));
  }

  /**
   * Passing a null action removes the id from the table.
   */
  private void setAction(String id, IAction action) {
    if (action == null) {
      actions.remove(id);
    }
    else {
      actions.put(id, action);
    }
  }

  private ProcessTreeViewer createViewer(final Composite parent) {
	// SWT.MULTI allows the multi-item selections that the selection helpers walk over.
	ProcessTreeViewer debugViewer = new ProcessTreeViewer(parent, SWT.MULTI | SWT.VIRTUAL | SWT.H_SCROLL | SWT.V_SCROLL, this);
    debugViewer.getControl().addKeyListener(new ProcessKeyListener(this));
    // Making the viewer the site's selection provider lets other workbench parts see its
    // selection.
    getSite().setSelectionProvider(debugViewer);

    debugViewer.setContentProvider(new ProcessContentProvider());
    // The content provider is set before the input. With the launch manager as input, the tree's
    // content comes from it through ProcessContentProvider.
    debugViewer.setInput(ProfilerUIPlugin.getLaunchManager());
    return debugViewer;
  }

  /**
   * Returns null when there is no view, the control is not a Tree, or it is disposed. Every
   * selection helper treats null as having nothing selected.
   */
  private static Tree getTree() {
    if (viewer == null) {
      return null;
    }
    final Control presentationControl = viewer.getControl();
    if (!(presentationControl instanceof Tree)) {
      return null;
    }
    Tree tree = (Tree) presentationControl;
    if (tree.isDisposed()) {
      return null;
    }
    return (Tree) presentationControl;
  }

  static ProcessTreeViewer getViewer() {
    return viewer;
  }

}
