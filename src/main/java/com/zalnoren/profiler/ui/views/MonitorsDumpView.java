/*
 * Tree view of a monitors dump: the root rows are the dump's threads, after an optional
 * system-thread filter, preceded by a total row. Expanding a thread lists the monitors it owns or
 * waits on, followed by its stack frames. An owned monitor expands to its waiting threads and a
 * waited-on monitor to its owner, and blocked thread rows keep expanding along the deadlock chain.
 * canHandle reloads the dump and the deadlocked-thread list that the child builders, icons and
 * colors read, and the context menu and Show In link threads to the threads view and monitor
 * objects to the objects view.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.b;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.dump.monitor.MonitorRecord;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.dump.monitor.ObjectMonitor;
import com.zalnoren.profiler.dump.monitor.ThreadRecord;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.control.HeapDumpAction;
import com.zalnoren.profiler.ui.actions.control.RefreshMonitorsAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInObjectsAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.dialogs.FindDialog;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.ImageLabel;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.ViewTotal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;

/**
 * The MonitorsDumpView shows a tree of owners/waiters for each shared object
 * monitor.
 * 
 */
public final class MonitorsDumpView extends ProfilerViewBase
		implements TreeContentHandler, Comparator, IShowInSource, IShowInTargetList {
	
	public static final String className = MonitorsDumpView.class.getName();

	/**
	 * Toolbar action that refreshes the dump; canHandle enables it only when the dump header
	 * tracks allocations and the source is recording.
	 */
	private final HeapDumpAction dumpAction = RefreshMonitorsAction.getOrCreate("Monitors", this);
	
	private TreeTable treeViewer;
	private MonitorsDump dump;
	/**
	 * Threads found deadlocked in the current dump; null while there is no dump, and the child
	 * builders and thread icons test membership in it.
	 */
	private List selectedThreads;
	
	private static final Object[] notStartedItems = new Object[] {
		new ImageLabel(NLSMessages.monitorsDumpViewNotStarted, UIImage.getImage("icons/etool16/dump_monitors.gif")) };

	private static final ColumnDef[] columns = new ColumnDef[] {
		new ColumnDef(NLSMessages.monitorsDumpViewColName, 600, 0, true) };

	private static final ColumnInfo[] columnSorters = new ColumnInfo[] {
		new ColumnInfo(0),
		new ColumnInfo(0) };

	private static final TreeTableConfig tableModel = new TreeTableConfig(columns, columnSorters, true);
	
	/**
	 * The tree is built with this view as its content handler and comparator, and the key listener
	 * is attached to that tree, so the tree must exist before the listeners are added.
	 */
	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				"com.zalnoren.mbs.mbprofiler.monitors_dump_view"); //$NON-NLS-1$
		
		treeViewer = new TreeTable(className, parent, tableModel, this);
		treeViewer.setComparator(this);
		
		setTarget(ProfilerTarget.getInstance());

		saveMenuState();

		treeViewer.getTree().addKeyListener(new MonitorsDumpKeyListener(this));
		
		getViewSite().getPage().addPartListener(this);
		
		addPreferenceListener();
	}

	/**
	 * Adds the dump refresh action to the view's toolbar and updates the action bars.
	 */
	private void saveMenuState() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarMgr = bars.getToolBarManager();
		toolBarMgr.add(dumpAction);
		bars.updateActionBars();
	}

	public void dispose() {
		treeViewer.dispose();
		
		removePreferenceListener();
		
		super.dispose();
	}

	public void preferenceChanged(PropertyChangeEvent event) {
		handlePreferenceChange(event, treeViewer, -1, -1, -1, -1);
	}
	
	/**
	 * Closes a find dialog bound to this tree, then reloads the dump and deadlocked threads from
	 * methodFilter. Returns true for any nonzero reason or when no dump exists; only reason 0 with
	 * a dump returns false.
	 */
	public boolean canHandle(int reason) {
		FindDialog findDialog = FindDialog.getInstance();
		if (findDialog != null && findDialog.getView() == treeViewer) {
			findDialog.close();
		}

		dump = (methodFilter == null ? null : methodFilter.getFilter());
		selectedThreads = dump == null ? null : dump.findDeadlockedThreads();
		
		boolean enabled = methodFilter != null;
		if (enabled) {
			// Without a header the action stays disabled, even when methodFilter exists.
			AgentHeader dumpHdr = methodFilter.getRoot();
			if (dumpHdr != null) {
				enabled = dumpHdr.allocTracked
						&& (currentSource.isRecording());
			} else {
				enabled = false;
			}
		}
		dumpAction.setEnabled(enabled);
		
		if (reason != 0 || dump == null) {
			return true;
		}

		return false;
	}

	public TreeTable getTreeTable() {
		return treeViewer;
	}
	
	public Object loadMenuState() {
		return getSelectedData(treeViewer);
	}

	/**
	 * Thread infos are located in the tree; any other node returns 1.
	 */
	public int indexOf(Object node) {
		return node instanceof ThreadInfo ? locateItems(treeViewer,
				new Object[] { node }) : 1;
	}

	/**
	 * Thread records match by their thread; all other rows match by identity.
	 */
	boolean isSameItem(Object rowValue, Object value) {
		if (rowValue instanceof ThreadRecord)
			return ((ThreadRecord) rowValue).thread == value ? true : false;
		return rowValue == value ? true : false;
	}

	Control getControl() {
		return treeViewer == null ? null : treeViewer.getTree();
	}

	/**
	 * True when at least one child passes the tree's filter; a null child list counts as none.
	 */
	public boolean hasElements(Object[] path) {
		Object[] kids = getElements(path);
		if (kids == null)
			return false;
		
		return treeViewer.filterItems(kids, path[0], 0) != 0;
	}

	/**
	 * path[0] is the element being expanded, and getNestedChildren treats the remaining entries as
	 * its ancestors; a null path asks for the root rows.
	 */
	public Object[] getElements(Object[] path) {
		dirty = false;

		if (path == null) {
			// Returns placeholder rows whenever buildItemsFor yields any; otherwise the real
			// thread list is built.
			Object[] staticItems = buildItemsFor(5, NLSMessages.monitorsDumpViewNotSupported, dump, notStartedItems);
			if (staticItems != null) {
				return staticItems;
			}

			// Example: three threads, one of them a system thread, with showSystemThreads false
			// gives [total(2), t1, t2], so the total counts only the threads shown.
			List tmp = filterThreads(showSystemThreads);
			tmp.add(0, new ViewTotal(tmp.size()));
			return tmp.toArray();
		}

		if (path[0] instanceof ThreadRecord)
			return getThreadChildren((ThreadRecord) path[0]);
		
		if (path[0] instanceof MonitorEntry)
			return getMonitorChildren((MonitorEntry) path[0], selectedThreads);

		if (path[0] instanceof ThreadEntry)
			return getNestedChildren(path, (ThreadEntry) path[0],
					selectedThreads);

		return null;
	}

	public Image getColumnImage(Object node, TreeItem item) {
		if (node instanceof ThreadRecord) {
			ThreadRecord record = ((ThreadRecord) node);
			// Threads in the deadlocked list get the deadlock icon and red text.
			return getThreadImage(item, record, selectedThreads.contains(record.thread));
		}
		
		if (node instanceof ThreadEntry) {
			return getThreadRowImage(item, (ThreadEntry) node);
		}
		
		if (node instanceof MonitorEntry) {
			return getMonitorImage(item, (MonitorEntry) node);
		}
		
		if (node instanceof FrameInfo) {
			return UIImage.getImage("icons/obj16/stckframe_obj.gif"); //$NON-NLS-1$
		}
		
		return ProfilerViewBase.getImage(node);
	}

	public String getColumnText(Object node, Object rowValue, int columnId) {
		if (node instanceof ThreadRecord) {
			ThreadRecord record = ((ThreadRecord) node);
			// Row text is the thread's string followed by its status text in parentheses.
			return new StringBuffer(String.valueOf(record.thread.toString())).append(" (") //$NON-NLS-1$
					.append(record.statusText()).append(")").toString(); //$NON-NLS-1$
		}
		
		if (node instanceof FrameInfo) {
			return ((FrameInfo) node).format(showQualifiedNames, showQualifiedNames, true, false);
		}

		// Other nodes show their toString in column 0 only.
		if (columnId == 0)
			return node.toString();
				
		return ""; //$NON-NLS-1$
	}

	public boolean isColumnSelected(Object node, Object rowValue, int columnId) {
		return true;
	}

	public long getColumnValue(Object node, Object rowValue, int columnId) {
		return 0;
	}

	/**
	 * Builds a Go To submenu for a single selected row. A thread row links to the threads view
	 * when counters exist; a monitor row whose monitor is an object monitor links to the live
	 * object.
	 */
	public void fillContextMenu(IMenuManager menuMgr) {
		TreeItem[] sel = treeViewer.getTree().getSelection();
		if (sel.length != 1)
			return;

		ThreadInfo targetThread = null;
		HeapObject monitorObject = null;
		
		Object selectedNode = sel[0].getData();
		if (selectedNode instanceof ThreadRecord) {
			targetThread = ((ThreadRecord) selectedNode).thread;
		} else if (selectedNode instanceof ThreadEntry) {
			targetThread = ThreadEntry.getThread((ThreadEntry) selectedNode);
		} else if (selectedNode instanceof MonitorEntry) {
			MonitorRecord monitor = MonitorEntry.getMonitor((MonitorEntry) selectedNode);
			
			if (monitor instanceof ObjectMonitor) {
				monitorObject = ((ObjectMonitor) monitor).object;
			}
		}

		if (targetThread == null && monitorObject == null) {
			return;
		}
		
		MenuManager goToMgr = new MenuManager(NLSMessages.treeTableGoToAction);
		menuMgr.add(goToMgr);

		if (methodFilter != null && methodFilter.getCounters() != null
				&& targetThread != null) {
			goToMgr.add(new FindInThreadsAction(treeViewer, targetThread));
		}

		if (methodFilter != null && methodFilter.getIndex() != null && monitorObject != null) {
			HeapObject instance = null;
			
			// The live object is looked up by hash key under the filter's lock; when the lookup
			// returns null, no action is added.
			synchronized (methodFilter.getLock()) {
				instance = methodFilter.getBuffer().getLiveObject(monitorObject.hashKey);
			}
			
			if (instance != null) {
				goToMgr.add(new FindInObjectsAction(treeViewer, instance));
			}
		}
	}

	public void refreshItem(Object node, int columnId) {
		if (node instanceof FrameInfo) {
			MethodRef frame = ((FrameInfo) node).method;
			// Source opens only for frames whose class is not the unknown placeholder.
			if (frame != null && !TreeTableActions.isUnknownPlaceholder(frame.getClassFullName())) {
				ShowSourceUtils.showSource(3, node, null);
			}
		}
	}

	public String getToolTip(Object node, Object rowValue, int columnId) {
		// With qualified names already shown in the rows, no tooltip is returned; otherwise frames
		// and monitors get their qualified form.
		if (showQualifiedNames) {
			return null;
		}

		if (node instanceof FrameInfo) {
			return ((FrameInfo) node).format(true, true, true, false);
		}
		
		if (node instanceof MonitorEntry) {
			MonitorRecord monitor = MonitorEntry.getMonitor((MonitorEntry) node);
			return describeMonitor(monitor, true);
		}
		
		return null;
	}

	public boolean setSorted(int columnId, boolean key) {
		return false;
	}

	/**
	 * Thread records and thread entries give their thread; monitor rows give the monitor only when
	 * it is an object monitor.
	 */
	public ShowInContext getShowInContext() {
		Object selElement = loadMenuState();

		if (selElement instanceof ThreadRecord) {
			ThreadInfo thread = ((ThreadRecord) selElement).thread;
			return new ShowInContext(thread, null);
		}
		
		if (selElement instanceof MonitorEntry) {
			MonitorRecord monitor = MonitorEntry.getMonitor((MonitorEntry) selElement);
			if (monitor instanceof ObjectMonitor) {
				return new ShowInContext(monitor, null);
			}
		} else if (selElement instanceof ThreadEntry) {
			ThreadInfo thread = ThreadEntry.getThread((ThreadEntry) selElement);
			return new ShowInContext(thread, null);
		}

		return null;
	}

	/**
	 * Offers only targets that can resolve the selection: the threads view needs counters, and the
	 * object view needs an index and a monitor object.
	 */
	public String[] getShowInTargetIds() {
		Object selectedItem = loadMenuState();

		ArrayList targetList = new ArrayList();
		
		if (selectedItem instanceof ThreadRecord) {
			if (methodFilter != null && methodFilter.getCounters() != null && ((ThreadRecord) selectedItem).thread != null) {
				targetList.add(ThreadsView.className);
			}
		} else if (selectedItem instanceof ThreadEntry) {
			if (methodFilter != null && methodFilter.getCounters() != null
					&& ThreadEntry.getThread((ThreadEntry) selectedItem) != null) {
				targetList.add(ThreadsView.className);
			}
		} else if (selectedItem instanceof MonitorEntry) {
			MonitorRecord monitor = MonitorEntry.getMonitor((MonitorEntry) selectedItem);
			if (monitor instanceof ObjectMonitor && methodFilter != null && methodFilter.getIndex() != null
					&& ((ObjectMonitor) monitor).object != null) {
				targetList.add(ObjectView.viewName);
			}
		}
		
		return (String[]) targetList.toArray(new String[targetList.size()]);
	}

	/**
	 * Keeps dump order; system threads are dropped unless showSystem is true.
	 */
	private List filterThreads(boolean showSystem) {
		ArrayList filteredThreads = new ArrayList();
		
		for (int i = 0, max = dump.threads.length; i < max; i++) {
			ThreadRecord thread = dump.threads[i];
			
			if (!showSystem && thread.thread.isSystem()) {
				continue;
			}
			
			filteredThreads.add(thread);
		}
		
		return filteredThreads;
	}
	
	/**
	 * For each monitor in dump order, an owned monitor becomes an owner row, merged with any row
	 * of the same description and marked blocking when one of its entry waiters is deadlocked.
	 * Otherwise the thread gets one row if it waits to enter and another if it waits for a notify,
	 * both marked blocking when the thread itself is deadlocked.
	 */
	private Object[] getThreadChildren(ThreadRecord threadRecord) {
		ArrayList tmp = new ArrayList();

		MonitorRecord[] monitors = dump.monitors;
		for (int i = 0; i < monitors.length; i++) {
			if (monitors[i].owner == threadRecord.thread) {
				ThreadInfo[] waiters = monitors[i].entryWaiters;
				
				boolean isBlocking = false;
				if (waiters != null) {
					for (int j = 0; j < waiters.length; j++) {
						if (selectedThreads.contains(waiters[j])) {
							isBlocking = true;
							break;
						}
					}
				}
				
				// The third flag is true for an owned monitor; the waiter rows below pass false
				// and use the fourth flag to tell an entry wait (true) from a notify wait (false).
				addUniqueNode(tmp, monitors[i], isBlocking, true, false, showQualifiedNames);
			} else {
				if (monitors[i].entryWaiters != null) {
					boolean isBlocking = selectedThreads.contains(threadRecord.thread);
					
					for (int j = 0; j < monitors[i].entryWaiters.length; j++) {
						if (monitors[i].entryWaiters[j] == threadRecord.thread) {
							tmp.add(new MonitorEntry(monitors[i], isBlocking, false, true, showQualifiedNames));
							break;
						}
					}
				}
				
				if (monitors[i].notifyWaiters != null) {
					boolean isBlocking = selectedThreads.contains(threadRecord.thread);
					
					for (int j = 0; j < monitors[i].notifyWaiters.length; j++) {
						if (monitors[i].notifyWaiters[j] == threadRecord.thread) {
							tmp.add(new MonitorEntry(monitors[i], isBlocking, false, false, showQualifiedNames));
							break;
						}
					}
				}
			}
		}

		// Example: two monitor rows and three frames give a five-slot array, with the monitor rows
		// at 0 and 1 and the frames at 2 to 4 in the frames array's order.
		Object[] data = new Object[tmp.size() + threadRecord.frames.length];
		tmp.toArray(data);
		for (int i = threadRecord.frames.length - 1; i >= 0; i--) { // reverse order
			data[i + tmp.size()] = threadRecord.frames[i];
		}
		
		return data;
	}

	/**
	 * An owner row expands to its entry waiters, then its notify waiters, each flagged deadlocked
	 * by membership in selectedThreads. A waiter row expands to the monitor's owner, flagged from
	 * the row's isWaiting value. Returns null when there is nothing to list.
	 */
	private static Object[] getMonitorChildren(MonitorEntry monitorEntry, List selectedThreads) {
		if (MonitorEntry.isOwner(monitorEntry)) {
			ThreadInfo[] entryWaiters = MonitorEntry.getMonitor(monitorEntry).entryWaiters;
			ThreadInfo[] notifyWaiters = MonitorEntry.getMonitor(monitorEntry).notifyWaiters;

			if (entryWaiters != null || notifyWaiters != null) {
				List children = new ArrayList();
				
				if (entryWaiters != null) {
					for (int i = 0; i < entryWaiters.length; i++) {
						children.add(new ThreadEntry(entryWaiters[i], selectedThreads.contains(entryWaiters[i]), false, true));
					}
				}
				
				if (notifyWaiters != null) {
					for (int i = 0; i < notifyWaiters.length; i++) {
						children.add(new ThreadEntry(notifyWaiters[i], selectedThreads.contains(notifyWaiters[i]), false, false));
					}
				}

				return children.toArray();
			}
		} else {
			if (MonitorEntry.getMonitor(monitorEntry).owner != null) {
				ThreadInfo owner = MonitorEntry.getMonitor(monitorEntry).owner;
				boolean isDeadlock = MonitorEntry.isWaiting(monitorEntry);
				
				return new Object[] { new ThreadEntry(owner, isDeadlock, true, false) };
			}
		}

		return null;
	}
	
	/**
	 * Only blocked thread rows expand, which confines the nested levels to the deadlock chain.
	 */
	private Object[] getNestedChildren(Object[] path, ThreadEntry threadEntry, List selectedThreads) {
		if (!ThreadEntry.isBlocked(threadEntry))
			return null;
		
		// Ancestors may be thread records or thread entries; monitor rows leave value null.
		for (int i = 1; i < path.length; i++) {
			ThreadInfo value = null;
			if (path[i] instanceof ThreadRecord) {
				value = ((ThreadRecord) path[i]).thread;
			} else if (path[i] instanceof ThreadEntry) {
				value = ThreadEntry.getThread((ThreadEntry) path[i]);
			}

			if (value == ThreadEntry.getThread(threadEntry)) // prevent nesting in case of recursive deadlocks
				return null;
		}
		
		MonitorRecord[] monitors = dump.monitors;

		// An owner thread row leads to the first monitor, in dump order, that the thread waits on,
		// shown as a blocking waiter row. A waiting thread row leads to every monitor it owns that
		// a deadlocked thread waits to enter.
		if (ThreadEntry.isOwned(threadEntry)) {
			for (int i = 0; i < monitors.length; i++) {
				if (monitors[i].entryWaiters != null) {
					for (int j = 0; j < monitors[i].entryWaiters.length; j++) {
						if (monitors[i].entryWaiters[j] == ThreadEntry.getThread(threadEntry)) {
							return new Object[] { new MonitorEntry(monitors[i], true, false, true, showQualifiedNames) };
						}
					}
				}
				
				if (monitors[i].notifyWaiters != null) {
					for (int j = 0; j < monitors[i].notifyWaiters.length; j++) {
						if (monitors[i].notifyWaiters[j] == ThreadEntry.getThread(threadEntry)) {
							return new Object[] { new MonitorEntry(monitors[i], true, false, false, showQualifiedNames) };
						}
					}
				}
			}
		} else {
			ArrayList tmp = new ArrayList();
			
			for (int i = 0; i < monitors.length; i++) {
				if (monitors[i].owner == ThreadEntry.getThread(threadEntry)) {
					ThreadInfo[] waiters = monitors[i].entryWaiters;
					
					boolean isBlocking = false;
					if (waiters != null) {
						for (int j = 0; j < waiters.length; j++) {
							if (this.selectedThreads.contains(waiters[j])) {
								isBlocking = true;
								break;
							}
						}
					}
					
					if (isBlocking) {
						tmp.add(new MonitorEntry(monitors[i], true, true, false, showQualifiedNames));
					}
				}
			}
			
			if (!tmp.isEmpty()) {
				return tmp.toArray(new Object[tmp.size()]);
			}
		}
		
		return null;
	}
	
	/**
	 * Merges rows by description text: when a row in the list already has the same text, addLock
	 * is called on that row instead of adding a second one.
	 */
	private static void addUniqueNode(List list, MonitorRecord monitor, boolean isBlocking, boolean isEntrant, boolean isOwner, boolean qualifiedNames) {
		MonitorEntry existingNode = null;
		
		String monitorStr = describeMonitor(monitor, qualifiedNames);
		
		for (int i = 0; i < list.size(); i++) {
			MonitorEntry monitorEntry = (MonitorEntry) list.get(i);
			String existingStr = describeMonitor(MonitorEntry.getMonitor(monitorEntry), MonitorEntry.isBlocking(monitorEntry));
			if (existingStr.equals(monitorStr)) {
				existingNode = monitorEntry;
				break;
			}
		}
		
		if (existingNode == null) {
			list.add(new MonitorEntry(monitor, isBlocking, isEntrant, isOwner, qualifiedNames));
		} else {
			MonitorEntry.addLock(existingNode);
		}
	}
	
	/**
	 * Object monitors use their own description in the requested name form; other monitors fall
	 * back to toString.
	 */
	private static String describeMonitor(MonitorRecord monitor, boolean qualifiedNames) {
		return monitor instanceof ObjectMonitor ? ((ObjectMonitor) monitor).describe(qualifiedNames) : monitor.toString();
	}
	
	/**
	 * The red foreground is set on the tree item itself, along with returning the deadlock icon.
	 */
	private static Image getThreadImage(TreeItem item, ThreadRecord record, boolean isDeadLocked) {
		if (isDeadLocked) {
			item.setForeground(b.colorRed3);
			return UIImage.getImage("icons/obj16/thread_deadlock_obj.gif"); //$NON-NLS-1$
		}
		
		return UIImage.getImage("icons/obj16/thread_obj.gif"); //$NON-NLS-1$
	}

	/**
	 * Thread entries use the entry's own blocked flag rather than looking up selectedThreads.
	 */
	private static Image getThreadRowImage(TreeItem item, ThreadEntry threadEntry) {
		boolean deadlocked = ThreadEntry.isBlocked(threadEntry);

		if (deadlocked) {
			item.setForeground(b.colorRed3);
			return UIImage.getImage("icons/obj16/thread_deadlock_obj.gif"); //$NON-NLS-1$
		}

		return UIImage.getImage("icons/obj16/thread_obj.gif"); //$NON-NLS-1$
	}
	
	/**
	 * Four icons are possible: owned or contended monitor, each in a normal and a deadlock form,
	 * with red text for the deadlock form.
	 */
	private static Image getMonitorImage(TreeItem item, MonitorEntry monitorEntry) {
		boolean deadlocked = MonitorEntry.isWaiting(monitorEntry);

		if (deadlocked) {
			item.setForeground(b.colorRed3);
			return MonitorEntry.isOwner(monitorEntry) ? UIImage.getImage("icons/obj16/owned_monitor_deadlock_obj.gif") : //$NON-NLS-1$
				UIImage.getImage("icons/obj16/contended_monitor_deadlock_obj.gif"); //$NON-NLS-1$
		}
		
		return MonitorEntry.isOwner(monitorEntry) ? UIImage.getImage("icons/obj16/owned_monitor_obj.gif") : UIImage.getImage("icons/obj16/contended_monitor_obj.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Rows of the same kind are sorted by the tree table. Two StackFrames keep their order, a
	 * MonitorEntry sorts before other rows and the total row before threads. Any remaining mixed
	 * pair puts a null left value first and everything else after.
	 */
	public int compare(Object left, Object right) {
		if (left instanceof ThreadRecord && right instanceof ThreadRecord ||
			left instanceof MonitorEntry && right instanceof MonitorEntry ||
			left instanceof ThreadEntry && right instanceof ThreadEntry) {
			return treeViewer.compare(left, right);
		}
		
		// Stack frames keep the order of the stack; a MonitorEntry comes first whatever the
		// other side is.
		if (left instanceof FrameInfo && right instanceof FrameInfo) {
			return 0;
		}
		if (left instanceof MonitorEntry) {
			return -1; // always first
		}
		if (right instanceof MonitorEntry) {
			return 1;
		}
		if (left instanceof ViewTotal) {
			return -1;
		}
		if (right instanceof ViewTotal) {
			return 1;
		}
		
		// Example: a FrameInfo on the left and a ThreadRecord on the right match no rule above and
		// give 1.
		return left == null ? -1 : 1;
	}
	
	/**
	 * Package-level access to the monitor description and the dump action for other classes in
	 * this package.
	 */
	static String toDescription(MonitorRecord monitorRecord, boolean qualified) {
		return describeMonitor(monitorRecord, qualified);
	}

	static HeapDumpAction getDumpAction(MonitorsDumpView dumpView) {
		return dumpView.dumpAction;
	}

	/**
	 * Visibility is decided by the base class's acceptsItem.
	 */
	public boolean isChildVisible(Object child, Object parentElement, Object data, int level) {
		return acceptsItem(child, parentElement, data, level);
	}
}
