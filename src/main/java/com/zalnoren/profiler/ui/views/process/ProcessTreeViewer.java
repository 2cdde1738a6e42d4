package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.launcher.ProfilerLaunchHelper;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.records.FlagRecord;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.ProfileLaunch;
import com.zalnoren.profiler.ui.ProfilerListenerRegistry;
import com.zalnoren.profiler.ui.ProfilerTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.debug.internal.ui.DebugPluginImages;
import org.eclipse.jdt.internal.launching.SocketListenConnectorProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.dialogs.PropertyDialogAction;

final class ProcessTreeViewer extends TreeViewer
	implements	IDebugEventSetListener,
				ILaunchConfigurationListener,
				ILaunchListener,
				ISelectionChangedListener {

	/** The process view.  */
	private final ProcessView processView;

	/** The properties action for the launches.  */
    private PropertyDialogAction propertyAction;

	/**
	 * Creates a new viewer for the registered launches.
	 *
	 * @param parent the parent control
	 * @param style the SWT style for the tree
	 * @param processView the process view
	 */
	ProcessTreeViewer(Composite parent, int style, ProcessView processView) {
		this(new Tree(parent, style), processView);
	}

	/**
	 * Creates a new viewer for the registered launches.
	 *
	 * @param tree the tree control
	 * @param processView the process view
	 */
	private ProcessTreeViewer(Tree tree, ProcessView processView) {
		// A Tree is passed in so the viewer wraps the control made by the public constructor; the
		// view's actions start disabled until a selection exists.
		super(tree);
		this.processView = processView;
		processView.setActionsEnabled(false);
		processView.getAction("processRemoveTerminated").setEnabled(false);

		// Items are matched by their data object (launch, process or export target), so hash
		// lookup speeds up finding the item for an element.
		setUseHashlookup(true);
		setAutoExpandLevel(1);

		// Every listener registered here must be removed again in removeListeners, or the debug
		// plug-in and launch manager keep calling a disposed viewer.
		addSelectionChangedListener(this);
		DebugPlugin.getDefault().addDebugEventListener(this);
		ProfilerUIPlugin.getLaunchManager().addLaunchListener(this);
		ProfilerUIPlugin.getLaunchManager().addLaunchConfigurationListener(this);
	}

	/**
	 * Fills the viewer with the current launches and the
	 * given export targets.
	 *
	 * @param exportTargetMap maps launches to their export targets
	 */
	void restoreLaunches(Map exportTargetMap) {
		// The property action needs the part site, so it is created here rather than in the
		// constructor, where the view may not have a site yet.
		IWorkbenchPartSite site = processView.getSite();
		propertyAction = new PropertyDialogAction(site, site.getSelectionProvider());
		createContextMenu((Control)getControl());

		// Add the launches of the launch manager.
		ILaunch[] launches = ProfilerUIPlugin.getLaunchManager().getLaunches();
		for (int i = 0; i < launches.length; i++) {
			ILaunch launch = launches[i];
			// No stale removal during restore, so terminated launches already in the manager stay
			// visible after the view is reopened.
			addLaunchItems(launch, false);

			// Add ExportTarget to launch.
			ExportTarget target = (ExportTarget)exportTargetMap.get(launch);
			if (target != null) {
				// Imported targets carry no live process and get the import icon; live targets are
				// added and selected, and terminated ones get their terminated marking scheduled.
				if (target.isStandalone()) {
					addImportedApplication(target);
				} else {
					addApplicationItem(target, true);
					if (target.isTerminated()) {
						refreshApplication(target);
					}
				}
			}
		}

		// Add imported applications.
		Collection targets = exportTargetMap.values();
		for (Iterator i = targets.iterator(); i.hasNext(); ) {
			ExportTarget target = (ExportTarget)i.next();
			if (target != null && target.isStandalone() && findApplicationItem(target) == null) {
				addImportedApplication(target);
			}
		}
	}

	/**
	 * Creates the context menu for the viewer.
	 *
	 * @param control the control for which to create the menu
	 */
	private void createContextMenu(Control control) {
		MenuManager menuMgr = new MenuManager("#PopUp");
		// The menu is emptied each time it is shown, and the listener refills it from the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new ProcessMenuListener(this));
		Menu menu = menuMgr.createContextMenu(control);
		control.setMenu(menu);
	}


	/**
	 * Called when the context menu is about to open.
	 * Takes dynamic context into account.
	 *
	 * @param mgr the menu manager
	 */
	private void fillContextMenu(IMenuManager mgr) {
		// View actions come first; the Properties group is always last.
		processView.fillMenu(mgr);

		mgr.add(new Separator("Properties"));
		PropertyDialogAction a = propertyAction;
		boolean enable = false;
		TreeItem[] selection = getTree().getSelection();
		if (selection.length > 0) {
			// Only the first selected item decides: Properties is disabled when it is a launch
			// item and enabled for process or application items.
			enable = !(selection[0].getData() instanceof ILaunch);
		}
        a.setEnabled(a.isApplicableForSelection() && enable);
		mgr.add(a);

		processView.getAction("processRelaunch").setEnabled(canRelaunch(selection));
	}

	/**
	 * Checks whether a launch can be relaunched.
	 * A launch can not be relaunched while there are 
	 * active targets running on that launch.
	 * 
	 * @param  selection the selection
	 * @return <code>true</code> if it is possible to relaunch a target
	 */
	private static boolean canRelaunch(TreeItem[] selection) {
		// Here "enable" is inverted: it becomes true once any selected launch is private, which
		// blocks relaunching.
		boolean enable = false;
		List currentTargets = ProcessView.getActiveTargets();
		for (int i = 0; i < selection.length; i++) {
			TreeItem item = selection[i];
			ILaunch l = ProcessTreeViewer.getLaunchOf(item);
			if (l == null) {
				continue;
			}

			// A selected private launch prevents relaunching.
			if (!enable) {
				enable = ProcessView.isPrivateLaunch(l);
			}

			// Check whether there are active targets on this launch.
			if (currentTargets != null) {
				try {
					ILaunchConfiguration cfg = l.getLaunchConfiguration();
					if (cfg == null) {
						// A launch without a configuration has no host or port to compare, so it
						// is skipped for the active-target check only.
						continue;
					}

					Map connectMap = cfg.getAttribute(
							IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
							(Map)null);
					String hostname = null;
					if (connectMap != null) {
						hostname = (String)connectMap.get("hostname");
					}
					// When the configuration does not set the profiler port, 5115 is used, so a
					// target on 5115 blocks relaunch of such configurations.
					int port = cfg.getAttribute(
							"com.zalnoren.profiler.launcher.PROF_PORT",
							5115);

					for (int j = 0; j < currentTargets.size(); j++) {
						ExportTarget target = (ExportTarget)currentTargets.get(j);
						// Host names compare case-insensitively and ports exactly; any match with
						// an active target blocks relaunch at once.
						if (hostname != null && hostname.equalsIgnoreCase(target.getHostName()) && port == target.getPort()) {
							return false;
						}
					}
				} catch (CoreException e) {
					// Ignored.
				}
			}
		}

		// Relaunch needs a non-empty selection with no private launch and no launch matching an
		// active target; an empty selection gives false.
		if (selection.length >= 1 && !enable) {
			return true;
		}
		return false;
	}

	/**
	 * Removes this viewer as listener from the Debug UI.
	 */
	void removeListeners() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
		ProfilerUIPlugin.getLaunchManager().removeLaunchListener(this);
		ProfilerUIPlugin.getLaunchManager().removeLaunchConfigurationListener(this);
		removeSelectionChangedListener(this);
	}

	/**
	 * Called when a launch is added.
	 *
	 * @param launch the added launch
	 */
	public void launchAdded(ILaunch launch) {
		addLaunchItems(launch, true);
	}

	/**
	 * Adds launch items to the tree viewer.
	 *
	 * @param launch the launch to add
     * @param stale <code>true</code> to remove old terminated launches first, if so configured
	 */
	private void addLaunchItems(ILaunch launch, boolean stale) {
	    // A launch with no processes still gets one scheduled add with a null process, so its
	    // launch item appears without children.
	    int size = 0;
        IProcess[] processes = launch.getProcesses();
        boolean empty = processes.length == size;
        if (empty) {
            // Create item for the launch.
            scheduleLaunchAdd(launch, null, stale);
        }

        // Create items for the processes.
		for (int i = 0; i < processes.length; ++i) {
			scheduleLaunchAdd(launch, processes[i], stale);
		}
	}

	/**
	 * Called when the launch changes.
	 *
	 * @param launch the changed launch
	 */
	public void launchChanged(ILaunch launch) {
        // Local launches that have already terminated are not refreshed; remote launches are
        // refreshed in either state.
        if (ProfilerTarget.isRemoteLaunch(launch) || !launch.isTerminated()) {
            Runnable runnable = new LaunchItemUpdateTask(this, launch);
            ProfilerUIPlugin.runSync(runnable);
        }
	}

	/**
	 * Removes children of a launch item that are stale.
	 *
	 * @param launch the parent launch
	 * @param parent the parent tree item
	 */
	private static void removeStaleChildren(ILaunch launch, TreeItem parent) {
		TreeItem[] items = parent.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			// A child stays only if it is the export target adapted from one of the launch's debug
			// targets or one of its processes; anything else is disposed.
			if (!isItemForLaunch(item.getData(), launch)) {
				item.dispose();
			}
		}
	}

	/**
	 * Checks whether an item is contained in the launch.
	 *
	 * @param item the item to check
	 * @param launch the launch to check
	 * @return <code>true</code> if the item is contained in the launch
	 */
	private static boolean isItemForLaunch(Object item, ILaunch launch) {
		IDebugTarget[] targets = launch.getDebugTargets();
		IProcess[] processes = launch.getProcesses();
		for (int i = 0; i < targets.length; i++) {
			IDebugTarget target = targets[i];

			if (item == target.getAdapter(ExportTarget.class)) {
				return true;
			}
		}
		for (int i = 0; i < processes.length; ++i) {
			if (item == processes[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when a launch is removed.
	 *
	 * @param launch the removed launch
	 */
	public void launchRemoved(ILaunch launch) {
		// Launch listener calls may arrive off the UI thread, so tree changes are posted to the UI
		// thread.
		Runnable task = new LaunchSelectionRestoreTask(this, launch);
		ProfilerUIPlugin.runSync(task);
	}

	/**
	 * Removes an item from the Process View.
	 *
	 * @param item the item to remove
	 */
	private void removeItem(TreeItem item) {
		// Unregister from the export target.
		ExportTarget target = getApplicationOf(item);
		// Without an export target there is no profiler target to unregister, so the current
		// profiler target is cleared instead.
		if (target == null) {
		    ProfilerTarget.setCurrent((ProfilerTarget)null);
		} else {
			// A profiler launch has an application child item.
		    target.reset();
		    ProcessView.removeLaunches(new ILaunch[] { target.getLaunch() });
		}

		// Remove item from viewer.
		item.dispose();
		setSelection(null, false);
	}

	/**
	 * Called when debug events are fired.
	 *
	 * @param events the debug events
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		for (int i = 0; i < events.length; i++) {
			DebugEvent event = events[i];
			Object eventSource = event.getSource();
			ILaunch launch = null;
			IProcess process = null;
			// Only process sources set "process"; for debug targets it stays null, so a CREATE
			// from a debug target only ensures the launch item exists.
			if (eventSource instanceof IProcess) {
				process = (IProcess) eventSource;
				launch = process.getLaunch();
			} else if (eventSource instanceof IDebugTarget) {
				launch = ((IDebugTarget) eventSource).getLaunch();
			} else if ( eventSource instanceof SocketListenConnectorProcess ) {
				launch = ( (SocketListenConnectorProcess) eventSource ).getLaunch();
			}

			// Events from other sources have no launch and are ignored; only CREATE and TERMINATE
			// change the tree.
			if (launch == null) {
				continue;
			}
			switch (event.getKind()) {
			case DebugEvent.CREATE:
				scheduleLaunchAdd(launch, process, true);
				break;
			case DebugEvent.TERMINATE:
				scheduleTerminatedUpdate(launch, eventSource);
				break;
			}
		}
	}

	/**
	 * Schedules the adding of a newly created launch (or process) to the viewer.
     *
     * @param launch the launch
     * @param process the process
     * @param stale <code>true</code> to remove old terminated launches first, if so configured
	 */
	private void scheduleLaunchAdd(ILaunch launch, IProcess process, boolean stale) {
		Runnable task = new ProcessAddTask(this, launch, process, stale);
		ProfilerUIPlugin.runSync(task);
	}

	 /**
	 * Adds an item for a newly created launch (or process) to the viewer.
	 *
     * @param launch the launch
     * @param process the process
     * @param stale <code>true</code> to remove old terminated launches first, if so configured
	 */
	private void addLaunchItem(ILaunch launch, IProcess process, boolean stale) {
		// Launches without a configuration are never shown.
		if (launch.getLaunchConfiguration() == null) {
			return;
		}

		// Old terminated launches are removed only for stale adds and only when the Debug UI
		// preference to remove old launches is on.
		if (stale && ProfilerUIPlugin.getDebugPreferenceStore().getBoolean("org.eclipse.debug.ui.auto_remove_old_launches")) {
			removeTerminatedLaunches();
		}

		Tree tree = getTree();
        // This check follows the removal because the view may have been disposed before the task
        // ran on the UI thread.
        if (tree.isDisposed()) {
            return;
        }

		// Find launch item or create a new one.
		TreeItem launchItem = findLaunchItem(launch);
		if (launchItem == null) {
			launchItem = new TreeItem(tree, SWT.NONE);
			launchItem.setData(launch);

			ILaunchConfiguration config = launch.getLaunchConfiguration();
			if (config != null) {
				launchItem.setText(getLaunchLabel(config));
				Image image = DebugPluginImages.getImage(ProfilerLaunchHelper.getTypeIdentifier(config));
				if (image != null) {
					launchItem.setImage(image);
				}
			}
		}

		// Create process item.
		if (process != null) {
			// A process is added only once under its launch item, even if several events report
			// it.
			if (findProcessItem(process, launchItem) == null) {
				TreeItem processItem = new TreeItem(launchItem, SWT.NONE);
				processItem.setData(process);
				boolean terminated = process.isTerminated();
				// The terminated state is shown as a text prefix and a different icon; a process
				// that is running is shown with its plain label.
				processItem.setText((terminated ? NLSMessages.processViewTextTerminated : "") + process.getLabel());
				processItem.setImage(UIImage.getImage(terminated ? "org.eclipse.debug.ui.IMG_OBJS_OS_PROCESS_TERMINATED"
						: "org.eclipse.debug.ui.IMG_OBJS_OS_PROCESS"));
			}
		}

		tree.update();
		launchItem.setExpanded(true);
		updateActions();
	}

	/**
	 * Schedules the marking of a terminated launch (or process).
	 *
     * @param launch the launch
     * @param eventSource the event source
	 */
	private void scheduleTerminatedUpdate(ILaunch launch, Object eventSource) {
		Runnable r = new LaunchAddTask(this, launch, eventSource);
		ProfilerUIPlugin.runSync(r);
	}

	/**
	 * Marks the given launch (or process) as terminated.
	 *
     * @param launch the launch
     * @param eventSource the event source
	 */
	private void markTerminated(ILaunch launch, Object eventSource) {
		TreeItem launchItem = findLaunchItem(launch);
		if (launchItem == null) {
			return;
		}

		ExportTarget target = getApplicationOf(launchItem);
		String prefix;
		// Remote launches whose target disconnected get the disconnected prefix; all others get
		// the terminated prefix.
		if (ProfilerTarget.isRemoteLaunch(launch) && target != null && target.isDisconnected()) {
			prefix = NLSMessages.processViewTextDisconnected;
		} else {
			prefix = NLSMessages.processViewTextTerminated;
		}
		String oldText = launchItem.getText();
        // The launch label is prefixed only when the whole launch has terminated, and only once,
        // so repeated events do not stack prefixes.
        if (launch.isTerminated() && !oldText.startsWith(prefix)) {
    		launchItem.setText(prefix + oldText);
		}

		// Mark child process items as terminated, too.
		TreeItem[] children = launchItem.getItems();
		for (int i = 0; i < children.length; i++) {
			TreeItem childItem = children[i];
			// Only the child whose data is the event source is changed; the other children keep
			// their state.
			if (childItem.getData() == eventSource) {
				Object data = childItem.getData();
				if (data instanceof IProcess) {
					childItem.setImage(UIImage.getImage("org.eclipse.debug.ui.IMG_OBJS_OS_PROCESS_TERMINATED"));
                    oldText = childItem.getText();
					if (!oldText.startsWith(prefix)) {
						childItem.setText(prefix + oldText);
					}
				} else if (data instanceof ExportTarget) {
					childItem.setImage(UIImage.getImage("icons/obj16/profile_stop_obj.gif"));
					ExportTarget export = (ExportTarget)data;
					// Application text is rebuilt from the target label bound with the port, so
					// the prefix is added to fresh text and cannot repeat.
					oldText = NLS.bind(export.getName(), new Integer(export.getPort()));
					childItem.setText(prefix + oldText);
				}
			}
		}
		updateActions();
	}

	/**
	 * Called when the selection changes.
	 *
	 * @param event the selection changed event
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		updateActions();

		// Update the selected application.
		ExportTarget target = getSelectedApplication();
        ProfilerListenerRegistry.notifyAsync((ProfilerTarget)target);
		if (target != null) {
			target.refreshAll();
		} else {
		    ProfilerTarget.setCurrent((ProfilerTarget)null);
		}

		// Update process console page.
		ProcessConsolePageParticipant participant = getSelectedParticipant();
		if (participant != null) {
			participant.showConsole();
		}
	}

	/**
	 * Returns the participant for the selected launch
	 * or <code>null</code> if no participant is available.
	 *
	 * @return the participant for the selected launch
	 */
	private ProcessConsolePageParticipant getSelectedParticipant() {
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return null;
        }

		TreeItem[] selection = tree.getSelection();
		if (selection.length > 0) {
			// The console participant belongs to the launch's first process, whichever child item
			// is selected.
			TreeItem launchItem = getLaunchItem(selection[0]);
			if (launchItem == null) {
				return null;
			}

			return ProcessConsolePageParticipant.findByProcess(getFirstProcess((ILaunch)launchItem.getData()));
		}
		return null;
	}

	/**
	 * Called when a launch configuration is added.
	 *
	 * <p>Makes sure old references to a launch configuration
	 * are updated to the new launch configuration.
	 *
	 * @param configuration the added launch configuration
	 */
	public void launchConfigurationAdded(ILaunchConfiguration configuration) {
		// Only moved configurations matter; a newly created configuration has no previous one and
		// is ignored.
		ILaunchConfiguration oldConfiguration = ProfilerUIPlugin.getLaunchManager().getMovedFrom(configuration);
		if (oldConfiguration != null) {
			List launches = ProcessView.findLaunchesByConfiguration(oldConfiguration);
			if (launches == null) {
				return;
			}

			for (int i = 0; i < launches.size(); i++) {
				ILaunch launch = (ILaunch)launches.get(i);
				// Only ProfileLaunch instances can take a new configuration; other launch types
				// keep the old reference.
				if (launch instanceof ProfileLaunch) {
					ProfileLaunch profileLaunch = (ProfileLaunch)launch;
					profileLaunch.setLaunchConfiguration(configuration);
				}
			}
		}
	}

	/**
	 * Called when a launch configuration changes.
	 *
	 * <p>Launch configuration changes are ignored.
	 *
	 * @param configuration the changed launch configuration
	 */
	public void launchConfigurationChanged(ILaunchConfiguration configuration) {
		// Launch configuration changes are ignored.
	}

	/**
	 * Called when a launch configuration is removed.
	 *
	 * <p>Removal of launch configurations is ignored.
	 *
	 * @param configuration the removed launch configuration
	 */
	public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
		// Removal of launch configurations is ignored.
	}

	/**
	 * Removes all terminated launches.
	 */
	void removeTerminatedLaunches() {
		ArrayList removed = new ArrayList();
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return;
        }

		TreeItem[] selection = tree.getSelection();
		TreeItem[] items = tree.getItems();
		// Items are walked from the end because removeItem disposes items while the loop runs.
		for (int i = items.length - 1; i >= 0; i--) {
			TreeItem item = items[i];
			if (ProcessTreeViewer.isRemovable(item)) {
                // Only top-level items are checked here, so their data is the launch that was
                // stored on the launch item.
                removed.add((ILaunch)item.getData());
				removeItem(item);
			}
		}

		if (!removed.isEmpty()) {
			ILaunchManager lm = ProfilerUIPlugin.getLaunchManager();
			ILaunch[] ls = (ILaunch[])removed.toArray(new ILaunch[removed.size()]);
			// Removed launches go out of both the launch manager and the view's own records, so
			// neither keeps them.
			lm.removeLaunches(ls);
			ProcessView.removeLaunches(ls);

			// The selection was captured before disposal; it is restored with the disposed items
			// dropped.
			if (selection.length != 0) {
				ArrayList stillSelected = new ArrayList(selection.length);
				for (int i = 0; i < selection.length; i++) {
					TreeItem item = selection[i];
					if (!item.isDisposed()) {
						stillSelected.add(item);
					}
				}
				tree.setSelection((TreeItem[])stillSelected.toArray(new TreeItem[stillSelected.size()]));
			}
		}
		updateActions();

		// Update the selected application.
		ExportTarget target = getSelectedApplication();
        ProfilerListenerRegistry.notifyAsync((ProfilerTarget)target);
		if (target != null) {
			target.refreshAll();
		} else {
		    ProfilerTarget.setCurrent((ProfilerTarget)null);
		}
	}

	/**
	 * Terminates the selected launches.
	 */
	void terminateSelected() {
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return;
        }

		// The user is asked to confirm only if some selected launch can still be terminated or
		// disconnected; otherwise removal goes ahead without a dialog.
		boolean mandatory = false;
		TreeItem[] selection = tree.getSelection();
		for (int i = selection.length - 1; i >= 0; i--) {
			TreeItem item = selection[i];
			if (item.isDisposed()) {
				continue;
			}
			// Any selected child counts for its parent launch, so selecting a process terminates
			// its whole launch.
			TreeItem launchItem = getLaunchItem(item);
			if (launchItem == null) {
				continue;
			}
			Object data = launchItem.getData();
			if (data instanceof ITerminate) {
				ITerminate t = (ITerminate)data;
				if (t.canTerminate() && !t.isTerminated()) {
					mandatory = true;
				}
			} else if (data instanceof IDisconnect) {
				IDisconnect d = (IDisconnect)data;
				if (d.canDisconnect() && !d.isDisconnected()) {
					mandatory = true;
				}
			}
		}

		if (mandatory && !MessageDialog.openQuestion(null, NLSMessages.processViewTerminateAndRemove, NLSMessages.processViewTerminateAndRemoveSelected)) {
			return;
		}

		for (int i = selection.length - 1; i >= 0; i--) {
			TreeItem item = selection[i];
			if (item.isDisposed()) {
				continue;
			}
			TreeItem launchItem = getLaunchItem(item);
            if (launchItem != null) {
				// A launch with several selected children is handed over once per selected item.
				ProcessView.scheduleTerminate((ILaunch)launchItem.getData(), false, true);
            }
		}
		updateActions();
	}

	/**
	 * Terminates all launches.
	 */
	void terminateAll() {
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return;
        }

		TreeItem[] items = tree.getItems();
		for (int i = items.length - 1; i >= 0; i--) {
			TreeItem item = items[i];
			if (!item.isDisposed()) {
				TreeItem launchItem = getLaunchItem(item);
                if (launchItem != null) {
					// Each top-level item is a launch item, so its data is cast to Launch and
					// scheduled for termination.
					ProcessView.terminateTarget((ITerminate)(Launch)launchItem.getData());
                }
			}
		}
		updateActions();
	}

	/**
	 * Schedules the addition of the export target for the
	 * given launch.
	 *
	 * @param target the export target
	 * @param select whether to select the application item
	 */
	void scheduleApplicationAdd(ExportTarget target, boolean select) {
		Runnable r = new LaunchActivateTask(this, select, (ProfilerTarget)target);
		ProfilerUIPlugin.runSync(r);
	}

	/**
	 * Adds the given export target to the process view.
	 *
	 * @param target the export target
	 * @param markApplication whether to select the application item
	 */
	private void addApplicationItem(ExportTarget target, boolean markApplication) {
		ILaunch launch = target.getLaunch();
		TreeItem launchItem = findLaunchItem(launch);
		if (launchItem == null) {
			// Create the launch item if it does not exist yet.
			addLaunchItems(launch, true);
			launchItem = findLaunchItem(launch);
		}
		if (launchItem != null) {
			TreeItem applicationItem = null;
			// The application item is always kept at index 0 under its launch item.
			TreeItem[] items = launchItem.getItems();
			if (items.length == 0) {
				applicationItem = new TreeItem(launchItem, SWT.NONE, 0);
				applicationItem.setData(target);
			} else {
				applicationItem = items[0];
				Object data = applicationItem.getData();
				// The first child is reused only when it already holds this same target; otherwise
				// a new item is inserted at index 0 in front of it.
				if (!(data instanceof ExportTarget) || (ExportTarget)data != target) {
					applicationItem = new TreeItem(launchItem, SWT.NONE, 0);
					applicationItem.setData(target);
				}
			}

			// While waiting for the application to connect, the item shows the wait text with the
			// port instead of the target label.
			if (target.isConnecting()) {
				applicationItem.setText(NLS.bind(NLSMessages.waitForApplication, new Integer(target.getPort())));
			} else {
				setApplicationText(target, launch, applicationItem);
			}

			// Icon reflects the suspended state: pause when suspended, run otherwise.
			applicationItem.setImage(UIImage.getImage(target.isSuspended() ? "icons/obj16/profile_pause_obj.gif"
					: "icons/obj16/profile_run_obj.gif"));
			if (markApplication) {
				getTree().setSelection(applicationItem);
			}
			updateActions();
		}
	}

	/**
	 * Sets the text of the application item.
	 *
	 * @param target the export target providing the text
	 * @param launch the parent launch
	 * @param applicationItem the application item
	 */
	private static void setApplicationText(ExportTarget target, ILaunch launch, TreeItem applicationItem) {
		// Items of launches without a configuration keep their current text.
		if (launch.getLaunchConfiguration() != null) {
			applicationItem.setText(target.getName());
		}
	}

	/**
	 * Schedules the marking of an application as terminated.
	 *
	 * @param target the export target contained in the application
	 */
	void refreshApplication(ExportTarget target) {
		// The launch is the parent and the target is the event source, so only the application
		// item gets the terminated marking.
		scheduleTerminatedUpdate(target.getLaunch(), target);
	}

	/**
	 * Schedules the addition of an {@link Marker}.
	 *
	 * @param target the export target corresponding to the launch
	 * @param event the profiler event
	 */
	void scheduleEvent(ExportTarget target, Marker event) {
		// Header events update the label; end events update the state; other event types are
		// ignored.
		if (event instanceof AgentHeader) {
			Runnable r = new LaunchShowTask(this, (ProfilerTarget)target, event);
			ProfilerUIPlugin.runSync(r);
        } else if (event instanceof FlagRecord) {
			Runnable r = new ItemImageUpdater(this, (ProfilerTarget)target, event);
			ProfilerUIPlugin.runSync(r);
		}
	}

	/**
	 * Prepends event text to the label of an export target
	 * of a remote launch.
	 *
	 * @param target the export target
	 * @param event the event which provides the text
	 */
	static void appendEventText(ExportTarget target, AgentHeader event) {
		// The event text is placed before the current label, and only for remote launches; for
		// local launches the label stays unchanged.
		String text = event.toString();
		ILaunch launch = target.getLaunch();
		if (ProfilerTarget.isRemoteLaunch(launch)) {
			text += target.getName();
			target.setTargetName(text);
		}
	}

	/**
	 * Updates the application item given the profiler event.
	 *
	 * @param target the export target corresponding to the launch
	 * @param event the profiler event
	 */
	private void updateApplicationEvent(ExportTarget target, AgentHeader event) {
		appendEventText(target, event);
		ILaunch launch = target.getLaunch();
		TreeItem launchItem = findLaunchItem(launch);
		if (launchItem != null) {
			TreeItem[] items = launchItem.getItems();
			// The first child is taken to be the application item, since application items are
			// inserted at index 0.
			if (items.length > 0 && ProfilerTarget.isRemoteLaunch(launch)) {
				items[0].setText(target.getName());
			}
		}
	}

	/**
	 * Schedules removal of an export target.
	 *
	 * @param target the export target to remove
	 */
	void addNewTarget(ExportTarget target) {
		Runnable removeTask = new ApplicationRemoveTask(this, target);
		ProfilerUIPlugin.runSync(removeTask);
	}

	/**
	 * Adds an imported export target.
	 *
	 * @param target the imported export target.
	 */
	private void addImportedApplication(ExportTarget target) {
		ILaunch launch = target.getLaunch();
		TreeItem launchItem = findLaunchItem(launch);
		if (launchItem == null) {
			addLaunchItems(launch, true);
			launchItem = findLaunchItem(launch);
		}
		if (launchItem != null) {
			// An imported target always gets a new item at index 0 and is selected, without
			// checking for an existing item.
			TreeItem applicationItem = new TreeItem(launchItem, SWT.NONE, 0);
			applicationItem.setData(target);
			setApplicationText(target, launch, applicationItem);
			applicationItem.setImage(UIImage.getImage("icons/obj16/profile_import_obj.gif"));
			getTree().setSelection(applicationItem);
			updateActions();
		}
	}

	/**
	 * Schedules selection of a process.
	 *
	 * @param process the process to select
	 */
	void scheduleProcessSelection(IProcess process) {
		Runnable task = new ProcessRefreshTask(this, process);
		ProfilerUIPlugin.runSync(task);
	}

	/**
	 * Selects the given process.
	 * 
	 * @param process the process to select
	 */
	private void selectProcess(IProcess process) {
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return;
        }
		// Only second-level items are searched, because processes are always children of launch
		// items.
		TreeItem[] items = tree.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem[] subItems = items[i].getItems();
			for (int j = 0; j < subItems.length; j++) {
				TreeItem item = subItems[j];
				Object data = item.getData();
				if (data instanceof IProcess && data.equals(process)) {
					tree.setSelection(item);
					ProfilerTarget.setCurrent((ProfilerTarget)getApplicationOf(item));
					return;
				}
			}
		}
	}

	/**
	 * Returns the label for a launch.
	 * The returned label contains the launch name and launch
	 * type name.
	 *
	 * @param configuration the launch configuration
	 * @return the label for a launch
	 */
	private static String getLaunchLabel(ILaunchConfiguration configuration) {
		// The label reads "name [type name]"; if the type cannot be read, the brackets stay empty.
		StringBuffer label = new StringBuffer(configuration.getName());
		label.append(" [");
		try {
			label.append(configuration.getType().getName());
		} catch (CoreException e) {
			ProfilerUtils.error("ProcessTreeModelViewer.getLaunchName", "Getting launch name failed with: " + e.getMessage(), e);
		}
		label.append(']');

		return label.toString();
	}

	/**
	 * Returns the item containing the given launch.
	 *
	 * @param launch the launch to lookup
	 * @return the launch item or <code>null</code> if the launch item was not found
	 */
	private TreeItem findLaunchItem(ILaunch launch) {
		Tree tree = getTree();
		if (tree.isDisposed()) {
			return null;
		}
		TreeItem[] launchItems = tree.getItems();
		for (int i = 0; i < launchItems.length; i++) {
			TreeItem launchItem = launchItems[i];
			Object data = launchItem.getData();
			if (data instanceof ILaunch) {
				ILaunch l = (ILaunch)data;
				// Only top-level items are compared; launch items are never nested.
				if (l.equals(launch)) {
					return launchItem;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the item containing the export target.
	 *
	 * @param target the export target to lookup
	 * @return the export target item or <code>null</code> if the export target was not found
	 */
	TreeItem findApplicationItem(ExportTarget target) {
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return null;
        }
		TreeItem[] launchItems = tree.getItems();
		for (int i = 0; i < launchItems.length; i++) {
			TreeItem launchItem = launchItems[i];
			TreeItem[] items = launchItem.getItems();
			for (int j = 0; j < items.length; j++) {
				TreeItem item = items[j];
				Object data = item.getData();
				if (data instanceof ExportTarget) {
					ExportTarget t = (ExportTarget)data;
					if (target.equals(t)) {
						return item;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the item containing the given process.
	 *
	 * @param process the process to lookup
	 * @param processParent the parent of the process
	 * @return the process item or <code>null</code> if the process item was not found
	 */
	private static TreeItem findProcessItem(IProcess process, TreeItem processParent) {
		TreeItem[] items = processParent.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			Object data = item.getData();
			// process.equals is used because the item's data may be null.
			if (process.equals(data)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Returns the first process of the given launch.
	 *
	 * @param launch the launch to examine
	 * @return the first process of the launch
	 *         or <code>null</code> if the launch did not contain any processes
	 */
	private static IProcess getFirstProcess(ILaunch launch) {
		IProcess[] processes = launch.getProcesses();
		if (processes.length > 0) {
			return processes[0];
		}
		return null;
	}

	/**
	 * Returns the export target of the selected application item,
	 * or <code>null</code> if no application item is selected or
	 * the selected application item does not have an export target associated.
	 *
	 * @return the export target of the selected application item,
	 * 				or <code>null</code> if no application item is selected or
	 * 				the selected application item does not have an export target associated
	 */
	private ExportTarget getSelectedApplication() {
		Tree tree = getTree();
		if (tree.isDisposed()) {
			return null;
		}

		TreeItem[] selection = tree.getSelection();
		if (selection.length > 0) {
			return getApplicationOf(selection[0]);
		}
		return  null;
	}

	/**
	 * Returns the application item of the given tree item,
	 * or <code>null</code> if no application item is found.
	 *
	 * @param item an application item or launch item or process item
	 * @return the application item of the given tree item,
	 *         or <code>null</code> if no application item is found
	 */
	private static ExportTarget getApplicationOf(TreeItem item) {
		// The first child holding an export target counts as the application, whichever item of
		// the launch was passed in.
		TreeItem launchItem = getLaunchItem(item);
		if (launchItem != null) {
			TreeItem[] items = launchItem.getItems();
			for (int i = 0; i < items.length; ++i) {
				Object data = items[i].getData();
				if (data instanceof ExportTarget) {
					return (ExportTarget)data;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the launch item of the given tree item.
	 *
	 * @param item the child item of a launch item
	 * @return the launch item of the given tree item
	 */
	private static TreeItem getLaunchItem(TreeItem item) {
		TreeItem launchItem = item;
		// Walks up from the item until an item holding a launch is found; null if no ancestor
		// holds one.
		while (launchItem != null && !(launchItem.getData() instanceof ILaunch)) {
			launchItem = launchItem.getParentItem();
		}
		return launchItem;
	}

	/**
	 * Returns the launch of the given tree item,
	 * or <code>null</code> if no launch is found.
	 *
	 * @param item a launch item or process item or application item
	 * @return the launch of the given tree item,
	 *         or <code>null</code> if no launch is found
	 */
	static ILaunch getLaunchOf(TreeItem item) {
		TreeItem launchItem = getLaunchItem(item);
		if (launchItem == null) {
			return null;
		}
		return (ILaunch)launchItem.getData();
	}

	/**
	 * Checks whether an item is removable.
	 *
	 * @param item a Launch item or a Process Item
	 * @return <code>true</code> if the item is removable
	 */
	static boolean isRemovable(TreeItem item) {
		return isDone(item.getData());
	}

	/**
	 * Checks whether an object is Done, i.e. terminated or disconnected.
	 *
	 * @param object an object (ILaunch or IProcess)
	 * @return <code>true</code> if the object is Done
	 */
	static boolean isDone(Object object) {
		boolean disconnected = false;
		boolean terminated = false;
		if (object instanceof Launch) {
			Launch launch = (Launch)object;

			// A launch is not done while its profiler target
			// is waiting for the application.
			ExportTarget target = ProcessView.findProfileTarget(launch);
			if (target != null && target.isConnecting()) {
				return false;
			}

			IProcess[] processes = launch.getProcesses();
			// A launch counts as disconnected only when it has no processes left.
			if (processes.length == 0 && launch.isDisconnected()) {
				disconnected = true;
			}
		} else if (object instanceof IDisconnect) {
			if (((IDisconnect)object).isDisconnected()) {
				disconnected = true;
			}
		}

		// Termination is checked for every object type, so a terminated launch is done either way.
		if (object instanceof ITerminate && ((ITerminate)object).isTerminated()) {
			terminated = true;
		}
		if (disconnected || terminated) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the enablement of the view actions.
	 */
	private void updateActions() {
		Tree tree = getTree();
        if (tree.isDisposed()) {
            return;
        }

		// Process selection and update actions.
		TreeItem[] selection = tree.getSelection();
		boolean removable = false;
		boolean terminable = false;
		if (selection.length == 0) {
			processView.setActionsEnabled(false);
		} else {
			updateActionStates(selection);
		}

		// Adjust "Terminate All" and "Remove Terminated Launches" actions.
		TreeItem[] items = tree.getItems();
		for (int i = items.length - 1; i >= 0; i--) {
			TreeItem item = items[i];
			if (isRemovable(item)) {
				removable = true;
			} else {
				// For a launch that is still live, its application's terminate or disconnect
				// ability counts in place of the launch's own.
				Object data = getApplicationOf(item);
				if (data == null) {
					data = item.getData();
				}
				if ((data instanceof IDisconnect && ((IDisconnect)data).canDisconnect()) || (data instanceof ITerminate && ((ITerminate)data).canTerminate())) {
					terminable = true;
				}
			}
		}

		processView.getAction("processRemoveTerminated").setEnabled(removable);
		processView.getAction("processTerminateAll").setEnabled(terminable);
	}

	/**
	 * Updates the status of various actions, based on the
	 * current selection.
	 *
	 * @param selection the current selection
	 */
	private void updateActionStates(TreeItem[] selection) {
		// All flags start true and any selected item that cannot do an action switches that action
		// off.
		boolean canResume = true;
		boolean canSuspend = true;
		boolean canTerminate = true;
		boolean canDisconnect = true;

		for (int i = 0; i < selection.length; i++) {
			Object data = selection[i].getData();
			if (data instanceof Launch) {
				// Launch items can never be suspended or resumed from this view.
				canResume = false;
				canSuspend = false;
				if (!((Launch)data).canTerminate()) {
					canTerminate = false;
				}
				if (!((Launch)data).canDisconnect()) {
					canDisconnect = false;
				}
			} else {
				if (data instanceof ISuspendResume) {
					if (!((ISuspendResume)data).canSuspend()) {
						canSuspend = false;
					}
					if (!((ISuspendResume)data).canResume()) {
						canResume = false;
					}
				} else {
					canResume = false;
					canSuspend = false;
				}
				if (data instanceof IDisconnect) {
					if (!((IDisconnect)data).canDisconnect()) {
						canDisconnect = false;
					}
				} else {
					canDisconnect = false;
				}
				if (data instanceof ITerminate) {
					if (!((ITerminate)data).canTerminate()) {
						canTerminate = false;
					}
				} else {
					canTerminate = false;
				}
			}
		}

		processView.getAction("processResume").setEnabled(canResume);
		processView.getAction("processSuspend").setEnabled(canSuspend);
		processView.getAction("processTerminate").setEnabled(canTerminate);
		// Terminate and relaunch needs both abilities for the whole selection.
		processView.getAction("processTerminateRelaunch").setEnabled(canTerminate && canRelaunch(selection));
		processView.getAction("processDisconnect").setEnabled(canDisconnect);
		processView.getAction("processRelaunch").setEnabled(canRelaunch(selection));
		processView.getAction("processTerminateRemove").setEnabled(canTerminate);
	}

	// Access for the tasks and listeners of this package

	static ProcessView getView(ProcessTreeViewer viewer) {
		return viewer.processView;
	}

	static void activateTarget(ProcessTreeViewer viewer, ExportTarget target, boolean select) {
		viewer.addApplicationItem(target, select);
	}

	static void addLaunch(ProcessTreeViewer viewer, ILaunch launch, Object eventSource) {
		viewer.markTerminated(launch, eventSource);
	}

	static TreeItem findLaunchItem(ProcessTreeViewer viewer, ILaunch launch) {
		return viewer.findLaunchItem(launch);
	}

	static void bindLaunchItem(ILaunch launch, TreeItem item) {
		removeStaleChildren(launch, item);
	}

	static void updateView(ProcessTreeViewer viewer) {
		viewer.updateActions();
	}

	static void revealItem(ProcessTreeViewer viewer, TreeItem item) {
		viewer.removeItem(item);
	}

	static ProfilerTarget getTarget(ProcessTreeViewer viewer) {
		return (ProfilerTarget)viewer.getSelectedApplication();
	}

	static void showHeader(ProcessTreeViewer viewer, ExportTarget target, AgentHeader header) {
		viewer.updateApplicationEvent(target, header);
	}

	static void addProcess(ProcessTreeViewer viewer, ILaunch launch, IProcess process, boolean stale) {
		viewer.addLaunchItem(launch, process, stale);
	}

	static void fillContextMenu(ProcessTreeViewer viewer, IMenuManager mgr) {
		viewer.fillContextMenu(mgr);
	}

	static void updateProcessItem(ProcessTreeViewer viewer, IProcess process) {
		viewer.selectProcess(process);
	}

	static void addImportedApplication(ProcessTreeViewer viewer, ExportTarget target) {
		viewer.addImportedApplication(target);
	}
}
