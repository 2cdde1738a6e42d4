/*
 * Hosts the process tree as a workbench view and keeps a static registry that maps each launch to
 * its profiler target and outlives any view. Static entry points called from elsewhere record
 * targets in that registry and fire debug events for the launch's debug target. Most of them check
 * whether a view currently holds a viewer, and otherwise take no-view paths such as pruning
 * finished launches or keeping header text. createPartControl registers the actions by id, builds
 * the toolbar from them, creates the viewer and replays the registry into it. dispose unhooks the
 * viewer and clears the static reference. The selection helpers read the SWT tree's selected rows
 * and map each row's data to launches or targets.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.records.FlagRecord;
import com.zalnoren.profiler.ui.ProfileLaunch;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.process.DisconnectAction;
import com.zalnoren.profiler.ui.actions.process.EditLaunchConfigurationAction;
import com.zalnoren.profiler.ui.actions.process.RelaunchAction;
import com.zalnoren.profiler.ui.actions.process.RemoveTerminatedAction;
import com.zalnoren.profiler.ui.actions.process.ResumeAction;
import com.zalnoren.profiler.ui.actions.process.SuspendAction;
import com.zalnoren.profiler.ui.actions.process.TerminateAction;
import com.zalnoren.profiler.ui.actions.process.TerminateAllAction;
import com.zalnoren.profiler.ui.actions.process.TerminateAndRelaunchAction;
import com.zalnoren.profiler.ui.actions.process.TerminateAndRemoveAction;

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
 * The implementation of the Process View.
 */
public final class ProcessView
	extends ViewPart
	implements ISelectionChangedListener
{
	public static final String CLASS_NAME= ProcessView.class.getName();

	/**
	 * Shared by every view instance and kept while no view is open; each access in this class
	 * synchronizes on the map itself.
	 */
	private static final Map launchViews= new HashMap();
	// key: ILaunch value: ProfilerTarget

	// -----------------------------------------------------------------

	private final Map actions= new HashMap();

	// -----------------------------------------------------------------

	// created only while visible!
	private static ProcessTreeViewer treeViewer;

	// -----------------------------------------------------------------

	public ProcessView() {
		super();
	}

	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.profile_view"); //$NON-NLS-1$

		// The actions must be registered before updateToolBar runs, because the toolbar looks them
		// up by id.
		setAction("processResume", new ResumeAction(this)); //$NON-NLS-1$
		setAction("processSuspend", new SuspendAction(this)); //$NON-NLS-1$
		setAction("processTerminate", new TerminateAction(this)); //$NON-NLS-1$
		setAction("processTerminateRelaunch", new TerminateAndRelaunchAction(this)); //$NON-NLS-1$
		setAction("processDisconnect", new DisconnectAction(this)); //$NON-NLS-1$
		setAction("processRemoveTerminated", new RemoveTerminatedAction(this)); //$NON-NLS-1$
		setAction("processRelaunch", new RelaunchAction(this)); //$NON-NLS-1$
		setAction("processTerminateRemove", new TerminateAndRemoveAction(this)); //$NON-NLS-1$
		setAction("processTerminateAll", new TerminateAllAction(this)); //$NON-NLS-1$

		updateToolBar();

		// Once this static field is set, the static entry points update this tree instead of
		// taking their no-view paths.
		treeViewer= createTreeViewer(parent);
		treeViewer.addSelectionChangedListener(this);

		// Add a list of previous launches:

		synchronized (launchViews) {
			// Replays the targets registered while no view existed; holding the registry lock
			// stops the map from changing while the rows are rebuilt.
			treeViewer.restoreLaunches(launchViews);
		}
	}

	public void setFocus() {
		if (treeViewer != null) {
			Control control= treeViewer.getControl();
			if (!control.isFocusControl())
				control.setFocus();
		}
	}

	public void dispose() {
		if (treeViewer != null) {
			treeViewer.removeSelectionChangedListener(this);

			treeViewer.removeListeners();
			// With the reference cleared, later static calls such as addTarget and updateMarker
			// take their no-view paths.
			treeViewer= null;
		}

		actions.clear();

		super.dispose();
	}

	public void selectionChanged(SelectionChangedEvent event) {
	}

	/**
	 * Disconnects all registered targets that can be disconnected
	 * and clears the registry.
	 */
	public static void disconnectAll() {
		synchronized (launchViews) {
			for (Iterator i= launchViews.values().iterator(); i.hasNext(); ) {
				ProfilerTarget target= (ProfilerTarget)i.next();
				try {
					if (target.canDisconnect()) { // can disconnect:
						target.disconnect();
					}
				} catch (DebugException ex) {
					ProfilerUtils.error("ProcessView.stop", "Exception occurred while attempting to terminate or disconnect", ex); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// The registry is cleared even when some disconnects threw, so targets that failed are
			// dropped as well.
			launchViews.clear();
		}
	}

	private static void registerTarget(ProfilerTarget pt) {
		synchronized (launchViews) {
			// The launch is the key, so a later target for the same launch replaces the earlier
			// one.
			launchViews.put(pt.getLaunch(), pt);
		}
	}

	public static void removeLaunches(ILaunch[] launches) {
		synchronized (launchViews) {
			for (int j= 0; j < launches.length; j++)
				launchViews.remove(launches[j]);
		}
	}

	public static ProfilerTarget findProfileTarget(ILaunch launch) {
		synchronized (launchViews) {
			// Returns null when the launch was never registered or has since been removed.
			return (ProfilerTarget)launchViews.get(launch);
		}
	}

	public static void addTarget(ProfilerTarget pt, boolean configure) {
		// With no view open, finished targets are pruned from the registry (if the auto-remove
		// preference is set) before the new target is registered.
		if (treeViewer == null)
			removeOldLaunches();

		registerTarget(pt);

		// Registration happens first, so findProfileTarget already finds the target when the
		// viewer adds its row.
		if (treeViewer != null)
			treeViewer.scheduleApplicationAdd(pt, configure);
	}

	public static void updateTarget(ProfilerTarget pt) {
		if (treeViewer != null)
			treeViewer.refreshApplication(pt);

		// Fires a TERMINATE event for the launch's debug target to debug event listeners; a launch
		// without a debug target fires nothing.
		IDebugTarget dt= pt.getLaunch().getDebugTarget();
		if (dt != null)
			fireDebugEvent(new DebugEvent(dt, DebugEvent.TERMINATE));
	}

	public static void updateMarker(ProfilerTarget pt, Marker marker) {
		if (treeViewer != null)
			treeViewer.scheduleEvent(pt, marker);

		IDebugTarget dt= pt.getLaunch().getDebugTarget();
		// An AgentHeader fires a CHANGE event with STATE detail; with no view, its text goes to
		// ProcessTreeViewer.appendEventText instead of a viewer event.
		if (marker instanceof AgentHeader) {
			if (treeViewer == null)
				ProcessTreeViewer.appendEventText(pt, (AgentHeader)marker);

			if (dt != null)
				fireDebugEvent(new DebugEvent(dt, DebugEvent.CHANGE, DebugEvent.STATE));
		} else if (marker instanceof FlagRecord) {
			// Example: a FlagRecord with flag true becomes SUSPEND and one with false becomes
			// RESUME, both with CLIENT_REQUEST detail; other marker types fire no event.
			int type= ((FlagRecord)marker).flag ? DebugEvent.SUSPEND : DebugEvent.RESUME;
			if (dt != null)
				fireDebugEvent(new DebugEvent(dt, type, DebugEvent.CLIENT_REQUEST));
		}
	}

	private static void fireDebugEvent(DebugEvent debugEvent) {
		// DebugPlugin.getDefault returns null when the debug plugin is not active, and the event
		// is then dropped.
		DebugPlugin manager= DebugPlugin.getDefault();
		if (manager != null)
			manager.fireDebugEventSet(new DebugEvent[] { debugEvent});
	}

	public static void addNewTarget(ProfilerTarget pt) {
		// Unlike addTarget, this skips pruning and calls the viewer's addNewTarget rather than
		// scheduleApplicationAdd.
		registerTarget(pt);

		if (treeViewer != null)
			treeViewer.addNewTarget(pt);
	}

	static void processChanged(IProcess process) {
		// Called when a console page is activated; with no view open, the change is ignored.
		if (treeViewer != null)
			treeViewer.scheduleProcessSelection(process);
	}

	public static List getSelectedLaunches() {
		// The result holds one ITerminate per selected launch: its ProfilerTarget, the launch
		// itself or a process. It is empty when there is no tree or no selection.
		List selection= new ArrayList();

		Tree tree= getTree();
		if (tree != null) {
			// Because this is an identity map, distinct launch objects that are equal still get
			// separate entries, and the result follows the map's unspecified iteration order.
			Map map= new IdentityHashMap();

			TreeItem[] rowSelection= tree.getSelection();
			for (int i= 0; i < rowSelection.length; i++) {
				TreeItem item= rowSelection[i];
				Object data= item.getData();

				ILaunch pl= null;
				ITerminate end= null;

				if (data instanceof ProfilerTarget) {
					ProfilerTarget pt= (ProfilerTarget)data;
					pl= pt.getLaunch();
					end= pt;
				} else if (data instanceof ILaunch) {
					pl= (ILaunch)data;
					end= pl;
				} else if (data instanceof ITerminate) { // IProcess normally
					pl= getLaunchForItem(item);
					end= (ITerminate)data;
				}

				// A later row of the same launch replaces an earlier one. Example: selecting a
				// launch row and then one of its process rows leaves the process; selecting a
				// target row and then a process row leaves the target.
				if (pl != null && end != null && !(map.get(pl) instanceof ProfilerTarget))
				// an entry already holding a ProfilerTarget is kept
					map.put(pl, end);
			}

			selection= new ArrayList(map.size());
			for (Iterator i= map.values().iterator(); i.hasNext(); )
				selection.add(i.next());
		}

		return selection;
	}

	// Returns the tree items of the selected targets
	public static List getSelectedTargets() {
		List targets= new ArrayList();

		Tree tree= getTree();
		if (tree != null) {
			TreeItem[] items= tree.getSelection();
			for (int i= 0; i < items.length; i++) {
				TreeItem item= items[i];
				Object data= item.getData();

				// A launch row is swapped for its target's row. An unregistered launch row is
				// added as is, while a registered launch whose target has no row adds nothing.
				// Process rows are skipped.
				if (data instanceof ILaunch) {
					ProfilerTarget pt= findProfileTarget((ILaunch)data);
					if (pt != null)
						item= treeViewer.findApplicationItem(pt);

					if (item != null)
						targets.add(item);
				} else if (data instanceof ProfilerTarget) {
					targets.add(item);
				}
			}
		}

		return targets; // possibly empty
	}

	public static List getSelectedOrLatestTargets() {
		List targets= new ArrayList();

		Tree tree= getTree();
		// When a tree exists, an empty selection gives an empty list; the latest-launch fallback
		// applies only when there is no tree.
		if (tree != null) {
			TreeItem[] items= tree.getSelection();

			Map map= new IdentityHashMap();

			for (int i= 0; i < items.length; i++) {
				TreeItem item= items[i];
				Object data= item.getData();

				ILaunch pl= null;
				ProfilerTarget pt= null;

				if (data instanceof ProfilerTarget) {
					pt= (ProfilerTarget)data;
					pl= pt.getLaunch();
				} else if (data instanceof ILaunch) {
					pl= (ILaunch)data;

					pt= findProfileTarget(pl);
				} else if (data instanceof ITerminate) {
					pl= ProcessTreeViewer.getLaunchOf(item);
					pt= findProfileTarget(pl);
				}

				// Deduplicates by launch, keeping the first target found. Rows whose launch has no
				// registered target are skipped.
				if (pl != null && pt != null && map.get(pl) == null)
					map.put(pl, pt);
			}

			for (Iterator i= map.values().iterator(); i.hasNext(); )
				targets.add(i.next());
		} else { // no view: use the latest launch
			ILaunch[] launches= ProfilerUIPlugin.getLaunchManager().getLaunches();
			if (launches.length > 0) {
				// Takes the last element of the launch manager's array. The result is empty when
				// that launch has no registered target, even if earlier launches do.
				ILaunch launch= launches[launches.length - 1];
				ProfilerTarget pt= findProfileTarget(launch);
				if (pt != null)
					targets.add(pt);
			}
		}

		return targets; // possibly empty
	}

	/**
	 * Removes old launches when the debug preference to remove them automatically is set.
	 */
	public static void removeOldLaunches() {
		if (ProfilerUIPlugin.getDebugPreferenceStore().getBoolean("org.eclipse.debug.ui.auto_remove_old_launches")) { //$NON-NLS-1$
			if (treeViewer == null) {
				// Finished launches are collected under the lock and removed afterward through
				// removeLaunches, which takes the lock again, so the map is never changed while it
				// is being iterated.
				List RMCs= new ArrayList();

				synchronized (launchViews) {
					for (Iterator i= launchViews.values().iterator(); i.hasNext(); ) {
						ProfilerTarget pt= (ProfilerTarget)i.next();
						if (ProcessTreeViewer.isDone(pt))
							RMCs.add(pt.getLaunch());
					}
				}

				removeLaunches((ILaunch[])RMCs.toArray(new ILaunch[RMCs.size()]));
			} else {
				// With a view open, pruning is handed to RemoveOldLaunchesTask through
				// ProfilerUIPlugin.runSync instead of editing the registry here.
				ProfilerUIPlugin.runSync(new RemoveOldLaunchesTask());
			}
		}
	}

	public static void refreshTargets() {
		treeViewer.removeTerminatedLaunches();
	}

	public static void resumeTargets() {
		treeViewer.terminateSelected();
	}

	public static void suspendTargets() {
		treeViewer.terminateAll();
	}

	public static void terminateTarget(ITerminate target) {
		scheduleTerminate(target, false, false);
	}

	public static void scheduleTerminate(ITerminate target, boolean relaunch, boolean remove) {
		// Termination runs in a background job, so this returns before the target has terminated;
		// setSystem keeps the job out of the progress UI.
		Job job= new TerminateLaunchJob("Terminate System Job", target, relaunch, remove); //$NON-NLS-1$
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Returns null for any other data type, including ITerminate objects that are not processes.
	 */
	public static ILaunch getLaunchFor(Object data) {
		ILaunch launch= null;
		if (data instanceof ILaunch)
			launch= (ILaunch)data;
		else if (data instanceof IProcess)
			launch= ((IProcess)data).getLaunch();
		else if (data instanceof ProfilerTarget)
			launch= ((ProfilerTarget)data).getLaunch();
		return launch;
	}

	/**
	 * Returns null, not an empty array, when there is no view, no tree or no selection; otherwise
	 * it returns the selected rows' launches with duplicates removed by equals.
	 */
	public static ILaunch[] getSelectedLaunchArray() {
		if (treeViewer != null) {
			Tree tree= getTree();
			if (tree != null) {
				TreeItem[] selection= tree.getSelection();
				if (selection.length != 0) {
					List selectedLaunches= new ArrayList();

					for (int i= 0; i < selection.length; i++) {
						ILaunch launch= getLaunchForItem(selection[i]);
						if (launch != null && !selectedLaunches.contains(launch))
							selectedLaunches.add(launch);
					}

					return (ILaunch[])selectedLaunches.toArray(new ILaunch[selectedLaunches.size()]);
				}
			}
		}
		return null;
	}

	private static ILaunch getLaunchForItem(TreeItem item) {
		return ProcessTreeViewer.getLaunchOf(item);
	}

	/**
	 * Rows without a launch count as not private.
	 */
	private static boolean isItemPrivate(TreeItem item) {
		ILaunch launch= getLaunchForItem(item);
		if (launch != null)
			return isPrivateLaunch(launch);
		return false;
	}

	/**
	 * Reads the private attribute with a default of false; a missing configuration, or one that
	 * cannot be read, also counts as not private.
	 */
	static boolean isPrivateLaunch(ILaunch launch) {
		try {
			ILaunchConfiguration configuration= launch.getLaunchConfiguration();
			if (configuration == null)
				return false;
			return configuration.getAttribute("org.eclipse.debug.ui.private", false); //$NON-NLS-1$
		} catch (CoreException ce) {
			return false;
		}
	}

	/**
	 * Returns true unless exactly one row is selected in an open view, in which case
	 * ProcessTreeViewer.isRemovable decides.
	 */
	public static boolean isSelectionPrivate() {
		if (treeViewer != null) {
			Tree tree= getTree();
			if (tree != null) {
				TreeItem[] selection= tree.getSelection();
				if (selection.length == 1) {
					return ProcessTreeViewer.isRemovable(selection[0]);
				}
			}
		}
		return true;
	}

	/**
	 * Returns null for an id that was never registered, for example processEdit before the context
	 * menu has been filled.
	 */
	public IAction getAction(String actionId) {
		return ((IAction)actions.get(actionId));
	}

	/**
	 * Expects the nine ids registered in createPartControl; processEdit is not changed.
	 */
	void setActionsEnabled(boolean enable) {
		getAction("processResume").setEnabled(enable); //$NON-NLS-1$
		getAction("processSuspend").setEnabled(enable); //$NON-NLS-1$
		getAction("processTerminate").setEnabled(enable); //$NON-NLS-1$
		getAction("processTerminateRelaunch").setEnabled(enable); //$NON-NLS-1$
		getAction("processDisconnect").setEnabled(enable); //$NON-NLS-1$
		getAction("processRemoveTerminated").setEnabled(enable); //$NON-NLS-1$
		getAction("processRelaunch").setEnabled(enable); //$NON-NLS-1$
		getAction("processTerminateRemove").setEnabled(enable); //$NON-NLS-1$
		getAction("processTerminateAll").setEnabled(enable); //$NON-NLS-1$
	}

	/**
	 * The edit action, when present, lands in terminateGroup between processRelaunch and
	 * processTerminateRemove, because addEditAction runs between those appends.
	 */
	void fillMenu(IMenuManager menu) {
		menu.add(new Separator("processGroup")); //$NON-NLS-1$
		menu.appendToGroup("processGroup", getAction("processResume")); //$NON-NLS-1$ //$NON-NLS-2$
		menu.appendToGroup("processGroup", getAction("processSuspend")); //$NON-NLS-1$ //$NON-NLS-2$
		menu.appendToGroup("processGroup", getAction("processTerminate")); //$NON-NLS-1$ //$NON-NLS-2$
		menu.appendToGroup("processGroup", getAction("processTerminateRelaunch")); //$NON-NLS-1$ //$NON-NLS-2$
		menu.appendToGroup("processGroup", getAction("processDisconnect")); //$NON-NLS-1$ //$NON-NLS-2$

		menu.add(new Separator("terminateGroup")); //$NON-NLS-1$
		menu.appendToGroup("terminateGroup", getAction("processRemoveTerminated")); //$NON-NLS-1$ //$NON-NLS-2$
		menu.appendToGroup("terminateGroup", getAction("processRelaunch")); //$NON-NLS-1$ //$NON-NLS-2$

		addEditAction(menu);

		menu.appendToGroup("terminateGroup", getAction("processTerminateRemove")); //$NON-NLS-1$ //$NON-NLS-2$
		menu.appendToGroup("terminateGroup", getAction("processTerminateAll")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addEditAction(IMenuManager menu) {
		if (treeViewer != null) {
			Tree tree= getTree();
			if (tree != null) {
				if (tree.getSelection() != null && tree.getSelection().length == 1) {
					TreeItem ti= tree.getSelection()[0];
					// Each fill stores a new edit action under processEdit, and only for a single
					// selected row whose launch is not private.
					if (!ProcessView.isItemPrivate(ti)) {
						setAction("processEdit", new EditLaunchConfigurationAction(this)); //$NON-NLS-1$
						menu.appendToGroup("terminateGroup", getAction("processEdit")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
	}

	/**
	 * Returns null, not an empty list, when no registered ProfileLaunch matches; launches of any
	 * other type are never matched.
	 */
	static List findLaunchesByConfiguration(ILaunchConfiguration configuration) {
		List sameLaunches= null;
		synchronized (launchViews) {
			for (Iterator i= launchViews.keySet().iterator(); i.hasNext(); ) {
				ILaunch launch= (ILaunch)i.next();

				ILaunchConfiguration existingConfig= launch.getLaunchConfiguration();

				if (launch instanceof ProfileLaunch) {
					if (sameConfiguration(existingConfig, configuration)) {
						if (sameLaunches == null)
							sameLaunches= new ArrayList();
						sameLaunches.add(launch);
					}
				}
			}
		}
		return sameLaunches;
	}

	/**
	 * Returns null when no registered target is recording; otherwise it returns all the recording
	 * targets.
	 */
	static List getActiveTargets() {
		List recorders= null;

		synchronized (launchViews) {
			for (Iterator i= launchViews.values().iterator(); i.hasNext(); ) {
				ProfilerTarget pt= (ProfilerTarget)i.next();
				if (pt.isRecording()) {
					if (recorders == null)
						recorders= new ArrayList();

					recorders.add(pt);
				}
			}
		}

		return recorders;
	}

	// Working copies match only by identity, other configurations by name
	private static boolean sameConfiguration(ILaunchConfiguration newlyLaunched, ILaunchConfiguration configuration) {
		if (newlyLaunched.isWorkingCopy()) {
			if (newlyLaunched == configuration)
				return true;
			return false;
		} else if (!newlyLaunched.isWorkingCopy())
			return newlyLaunched.getName().equals(configuration.getName());
		else
			return false;
	}

	private void updateToolBar() {
		fillToolBar(getViewSite().getActionBars().getToolBarManager());
		getViewSite().getActionBars().updateActionBars();
	}

	/**
	 * Only five actions go on the toolbar; the relaunch, terminate-and-relaunch,
	 * terminate-and-remove and terminate-all actions appear only through fillMenu.
	 */
	private void fillToolBar(IToolBarManager mgr) {
		mgr.add(new Separator("processGroup")); //$NON-NLS-1$
		mgr.appendToGroup("processGroup", getAction("processRemoveTerminated")); //$NON-NLS-1$ //$NON-NLS-2$
		mgr.appendToGroup("processGroup", getAction("processResume")); //$NON-NLS-1$ //$NON-NLS-2$
		mgr.appendToGroup("processGroup", getAction("processSuspend")); //$NON-NLS-1$ //$NON-NLS-2$
		mgr.appendToGroup("processGroup", getAction("processTerminate")); //$NON-NLS-1$ //$NON-NLS-2$
		mgr.appendToGroup("processGroup", getAction("processDisconnect")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A null action removes the id rather than storing null.
	 */
	private void setAction(String actionId, IAction action) {
		if (action == null)
			actions.remove(actionId);
		else
			actions.put(actionId, action);
	}

	private ProcessTreeViewer createTreeViewer(Composite parent) {
		// SWT.MULTI allows the multi-row selections that the selection helpers merge by launch.
		ProcessTreeViewer viewer= new ProcessTreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL, this);
		viewer.getControl().addKeyListener(new DeleteKeyListener(this));

		// Publishes the tree's selection to the workbench through the view site.
		getSite().setSelectionProvider(viewer);
		// With the empty content provider, setInput creates no rows; rows come from
		// ProcessTreeViewer calls such as restoreLaunches and the add tasks.
		viewer.setContentProvider(new EmptyTreeContentProvider());
		viewer.setInput(ProfilerUIPlugin.getLaunchManager()); // Recent Launches

		return viewer;
	}

	/**
	 * Returns null when no view is open, the control is not a Tree, or the tree is disposed;
	 * callers then return empty or null results, or in getSelectedOrLatestTargets fall back to the
	 * latest launch.
	 */
	private static Tree getTree() {
		if (treeViewer == null)
			return null;

		Control control= treeViewer.getControl();
		if (!(control instanceof Tree))
			return null;

		Tree tree= (Tree)control;
		if (tree.isDisposed())
			return null;
		return tree;
	}

	/**
	 * Null while no view holds a viewer.
	 */
	static ProcessTreeViewer getTreeViewer() {
		return treeViewer;
	}
}
