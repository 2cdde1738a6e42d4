package com.zalnoren.profiler.ui.views;

import static com.zalnoren.profiler.ProfilerUtils.numberFormat;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.cpu.sampling.ThreadRecord;
import com.zalnoren.profiler.cpu.sampling.CpuSampleTrace;
import com.zalnoren.profiler.calltree.MethodNode;
import com.zalnoren.profiler.calltree.MethodStats;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.calltree.ThreadNode;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.AddToMethodFiltersAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuHotSpotsAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.table.FrameSelection;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.ViewTotal;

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
 * This is a view showing the cpu profiling tree. It displays either the
 * call tree of a timing session or the stack frame tree of a sampling
 * session.
 */
public final class CpuCallTreeView extends AbstractSessionView implements TreeContentHandler,
		IShowInSource, IShowInTargetList {
	public final static String className = CpuCallTreeView.class.getName();

	/** Table model used when no session is active or it's not been stopped. */
	private final static Object[] notStartedMessage = {
			new TitleLabel(NLSMessages.cpuViewNotStarted),
	};

	/** The columns of the tree table. */
	private static final ColumnDef[] columns = {
		new ColumnDef(NLSMessages.cpuCallTreeViewColName,
			600, 0, true),
		new ColumnDef(NLSMessages.cpuCallTreeViewColClass,
			150, 0, false),
		new ColumnDef(NLSMessages.cpuCallTreeViewColPackage,
			150, 0, false),
		new ColumnDef(NLSMessages.cpuCallTreeViewColLoader,
			150, 0, false),
		new ColumnDef(NLSMessages.cpuCallTreeViewColTime,
			80, 1, true),
		new ColumnDef(NLSMessages.cpuCallTreeViewColOwnTime,
			100, 1, true),
		new ColumnDef(NLSMessages.cpuCallTreeViewColInv,
			80, 1, true),
		new ColumnDef(NLSMessages.cpuCallTreeViewColAvgTime,
			100, 1, false),
	};
	private static final ColumnInfo[] columnSizes = {
		new ColumnInfo(4),
		new ColumnInfo(4),
	};
	private static final TreeTableConfig treeModel =
		new TreeTableConfig(columns, columnSizes, true, false);

	/** The tree table control embedding a <tt>Tree</tt> control. */
	private TreeTable treeTable;

	/**
	 * The cpu sampling session from which the tree was created, or null
	 * for a timing session.
	 */
	private CpuSampleSession sampleTree;

	/** Cleared while the tree is sorted downwards by column 2. */
	private boolean showOwnTime = true;

	/** Cleared while the tree is sorted downwards by column 1. */
	private boolean showInvocations = true;

	/** Whether there is an active filter. */
	private boolean filtered = false;

	/** Whether to count all matching items. */
	private boolean keepAllMatches = false;

	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
			parent, "com.zalnoren.mbs.mbprofiler.cpu_call_tree_view");

		super.createPartControl(parent);
		updateAllMenus();

		// Create and setup the tree table.
		treeTable = new TreeTable(className, parent, treeModel, this);

		this.addPreferenceListener();
		this.applyColumnPreferences(treeTable, 1, 2, 3);
		setTarget(ProfilerTarget.getInstance());
	}
	
	public void dispose() {
		treeTable.dispose();
		removePreferenceListener();
		super.dispose();
	}
	
	public void preferenceChanged(PropertyChangeEvent event) {
		this.handlePreferenceChange(
			event, treeTable, 1, 2, 3, -1);
		this.handleCpuPreferenceChange(event);		
	}

	/**
	 * Returns if the given view command number is enabled.
	 *
	 * @param command the command number.
	 * @return whether the command is enabled with a target and current state.
	 */
	public boolean canHandle(int command) {
		session = findSampleSession(currentSource);
		return super.canHandle(command);
	}

	private static SessionBase findSampleSession(ExportTarget target) {
		if (target == null) {
			return null;
		}
		ProfileSession info = target.getStatistics();
		return info != null ? info.getTable() : null;
	}

	/**
	 * Returns the current tree table.
	 *
	 * @return the tree table.
	 */
	public TreeTable getTreeTable() {
		return treeTable;
	}

	/**
	 * Returns the data represented by the current selection.
	 *
	 * @return current selection.
	 */
	public Object getSelection2() {
		return this.getSelectedData(treeTable);
	}

	/**
	 * Locates the given selection in the tree table.
	 *
	 * @param item selection (thread, hot-spot methods or stack frames).
	 * @return the result of locating the selection, or 1 for other items.
	 */
	public int indexOf(Object item) {
		if (item instanceof ThreadInfo) {
			return locateItems(treeTable, new Object[] { item });
		}
		if (item instanceof MethodSelection) {
			MethodSelection spot = (MethodSelection) item;
			// Element 0 is the thread trace, followed by the methods in top-down order. For
			// bottom-up selections the order is kept, otherwise it is reversed. For example,
			// methods {a,b,c} become {trace,c,b,a}.
			Object[] filter = new Object[spot.methods.length + 1];

			filter[0] = spot.trace;
			if (spot.bottomUp) {
				for (int j = 0; j < spot.methods.length; ++j) {
					filter[j + 1] = spot.methods[j];
				}
			} else {
				for (int j = spot.methods.length - 1; j >= 0; --j) {
					filter[spot.methods.length - j] = spot.methods[j];
				}
			}
			return locateItems(treeTable, filter);
		}
		if (item instanceof FrameSelection) {
			FrameSelection spot = (FrameSelection) item;
			Object[] filter = new Object[spot.frames.length + 1];

			filter[0] = spot.trace;
			if (spot.bottomUp) {
				for (int j = 0; j < spot.frames.length; ++j) {
					filter[j + 1] = spot.frames[j];
				}
			} else {
				for (int j = spot.frames.length - 1; j >= 0; --j) {
					filter[spot.frames.length - j] = spot.frames[j];
				}
			}
			return locateItems(treeTable, filter);
		}
		// Other selections are not located, and 1 is returned.
		return 1;
	}

	boolean isSameItem(Object element, Object target) {
		if (element instanceof ThreadNode) {
			if (((ThreadNode) element).thread == target) {
				return true;
			}
			return false;
		}

		if (element instanceof ThreadItem) {
			// Summary rows match by the thread of the node they wrap, just like the plain thread
			// rows.
			if (((ThreadItem) element).thread.thread == target) {
				return true;
			}
			return false;
		}

		if (element instanceof ThreadRecord) {
			if (((ThreadRecord) element).thread == target) {
				return true;
			}
			return false;
		}

		if (element instanceof ElementWrapper) {
			if (ElementWrapper.getElement((ElementWrapper) element).thread == target) {
				return true;
			}
			return false;
		}

		if (target instanceof MethodRef) {
			MethodRef frame = null;

			if (element instanceof MethodNode) {
				MethodNode call = (MethodNode) element;

				if (call.stats != null) {
					frame = call.stats.method;
				}
			} else if (element instanceof ObjectItem) {
				MethodNode call = ((ObjectItem) element).node;

				if (call.stats != null) {
					frame = call.stats.method;
				}
			} else if (element instanceof StackFrameNode) {
				frame = StackFrameNode.getFrameInfo((StackFrameNode) element);
			}

			if (frame != null) {
				return frame.equals(target);
			}
		} else if (element instanceof FrameNode
			&& target instanceof FrameInfo) {
			FrameNode entry = (FrameNode) element;

			if (FrameNode.getFrame(entry) != null) {
				return FrameNode.getFrame(entry).equals(target);
			}
		}
		// When no type-specific rule decided, the comparison falls back to identity.
		if (element == target) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the display flags according to the filter-sorter column to be
	 * applied.
	 *
	 * @param column filter-sorter column used by the viewer.
	 * @param down   whether sorting is reversed.
	 */
	void onColumnVisibilityChanged(int column, boolean down) {
		// Sorting downward by column 2 hides own time in short names, and by column 1 hides
		// parameter types.
		if (column == 2) {
			showOwnTime = !down;
		} else if (column == 1) {
			showInvocations = !down;
		}
	}

	/**
	 * Returns the inner tree control.
	 *
	 * @return the tree table tree control.
	 */
	Control getControl() {
		if (treeTable == null) {
			return null;
		}
		return treeTable.getTree();
	}

	public String getViewName() {
		return "CPU";
	}
	
	public boolean hasElements(Object[] path) {
		final Object[] children = this.fetchChildren(path, true);
		if (children == null || children.length == 0) {
			return false;
		}
		return true; 
	}

	public Object[] getElements(Object[] path) {
		return this.fetchChildren(path, false);
	}

	/**
	 * Builds and returns the children for the given tree item. Filters the
	 * results of the registered tree table model that returns all available
	 * children.
	 *
	 * @param path the current selection.
	 * @param empty whether only the existence of children is checked.
	 * @return item children.
	 */
	private Object[] fetchChildren(Object[] path, boolean empty) {
		// The view is marked clean on every fetch, including child fetches.
		dirty = false;
		// A null path asks for the root level. It refreshes the filter flags and returns a status
		// message row instead of data while no session can be shown.
		if (path == null) {
			filtered = treeTable.hasActiveFilter();
			keepAllMatches = treeTable.hasMatchingFilter();
			int notStarted = 0;
			String message = null;
			if (session == null) {
				if (ProfilerPreferencePage.getCpuMode()) {
					notStarted = 3;
					message = NLSMessages.cpuViewNotSupportedTiming;
				} else {
					notStarted = 2;
					message = NLSMessages.cpuViewNotSupportedSampling;
				}
				// The real CPU message replaces the mode message only when the source reports busy
				// for the mode code chosen above.
				if (ProfilerPreferencePage.getCpuUseRealTime()
						&& currentSource != null
						&& currentSource.isEventEnabled(notStarted)) {
					notStarted = 6;
					message = NLSMessages.cpuViewNotSupportedRealCpu;
				}
			}
			Object[] children = buildLabeledItems(
				notStarted, message, session,
				notStartedMessage, NLSMessages.cpuViewNotStopped);
			if (children != null) {
				return children;
			}
			// Root elements are built under the profiler lock so that session data does not change
			// while it is being read.
			synchronized (methodFilter.getLock()) {
				return rootElementsOf(methodFilter.getTable());
			}
		} else if (path[0] instanceof ThreadNode) {
			return threadChildren(
				(ThreadNode) path[0], getRootElements(), empty);
		} else if (path[0] instanceof ThreadItem) {
			ThreadItem sum = (ThreadItem) path[0];
			Object[] filter = getRootElements();
			return threadChildren(
				sum.thread, filter, empty);
		} else if (path[0] instanceof MethodNode) {
			return callChildren(
				(MethodNode) path[0], getRootElements(), empty);
		} else if (path[0] instanceof ObjectItem) {
			ObjectItem sum = (ObjectItem) path[0];
			Object[] filter = getRootElements();
			return callChildren(
				sum.node, filter, empty);
		} else if (path[0] instanceof ThreadRecord) {
			return statsChildren(
				(ThreadRecord) path[0], getRootElements(), empty);
		} else if (path[0] instanceof ElementWrapper) {
			ElementWrapper sum = (ElementWrapper) path[0];
			Object[] filter = getRootElements();
			return statsChildren(
				ElementWrapper.getElement(sum), filter, empty);
		} else if (path[0] instanceof FrameNode) {
			return frameChildren(
				(FrameNode) path[0], getRootElements(), empty);
		} else if (path[0] instanceof StackFrameNode) {
			return methodChildren(
				(StackFrameNode) path[0], getRootElements(), empty);
		}
		return null;
	}

	public Image getColumnImage(Object data, TreeItem item) {
		if (data instanceof ThreadNode) {
			return getNodeImage((RealTimeSession) session,
				((ThreadNode) data).runTime);
		} else if (data instanceof ThreadItem) {
			return getNodeImage((RealTimeSession) session,
				((ThreadItem) data).thread.runTime);
		}

		if (data instanceof MethodNode) {
			return callItemImage(item, (MethodNode) data);
		} else if (data instanceof ObjectItem) {
			return callItemImage(item, (ObjectItem) data);
		}

		if (data instanceof ThreadRecord) {
			return getNodeImage((RealTimeSession) session,
				((ThreadRecord) data).runTime);
		} else if (data instanceof ElementWrapper) {
			return getNodeImage((RealTimeSession) session,
				ElementWrapper.getElement((ElementWrapper) data).runTime);
		}

		if (data instanceof FrameNode) {
			return frameItemImage(item, (FrameNode) data);
		} else if (data instanceof StackFrameNode) {
			return methodItemImage(item, (StackFrameNode) data);
		}
		return ProfilerViewBase.getImage(data);
	}

	static Image getNodeImage(RealTimeSession trace, int weight) {
		if (trace.hasRealTime()) {
			return UIImage.getImage("icons/obj16/thread_obj.gif");
		}
		// Threads with a weight below 500 get the waiting icon. In real CPU mode every thread gets
		// the plain icon.
		if (weight < 500) {
			return UIImage.getImage("icons/obj16/thread_wait_obj.gif");
		}
		return UIImage.getImage("icons/obj16/thread_run_obj.gif");
	}

	/**
	 * Returns the text representation of the given object and column index.
	 *
	 * @param data current tree item.
	 * @param column column index.
	 * @return text representation.
	 */
	public String getColumnText(Object data, Object name, int column) {
		if (data instanceof ThreadNode) {
			return getText((ThreadNode) data, column,
				(RealTimeSession) session);
		} else if (data instanceof ThreadItem) {
			return getText((ThreadItem) data, column,
				(RealTimeSession) session);
		}
		if (data instanceof MethodNode) {
			return getText((MethodNode) data, column,
				showQualifiedNames && showOwnTime, showQualifiedNames, showInvocations);
		} else if (data instanceof ObjectItem) {
			return getText((ObjectItem) data, column,
				showQualifiedNames && showOwnTime, showQualifiedNames, showInvocations);
		}

		if (data instanceof ThreadRecord) {
			return getText((ThreadRecord) data, column,
				(RealTimeSession) session);
		} else if (data instanceof ElementWrapper) {
			return getText((ElementWrapper) data, column,
				(RealTimeSession) session);
		}
		if (data instanceof FrameNode) {
			return getText((FrameNode) data, column,
				showQualifiedNames && showOwnTime, showQualifiedNames, showInvocations);
		} else if (data instanceof StackFrameNode) {
			return getText((StackFrameNode) data, column,
				showQualifiedNames && showOwnTime, showQualifiedNames, showInvocations);
		}
		if (data instanceof ViewTotal) {
			return getText((ViewTotal) data, column,
				(RealTimeSession) session);
		}
		if (column == 0) {
			return data.toString();
		}
		return "";
	}
	
	public boolean isColumnSelected(Object data, Object name, int col) {
		if ((data instanceof ThreadNode
				|| data instanceof ThreadItem
				|| data instanceof ThreadRecord
				|| data instanceof ElementWrapper
				|| data instanceof FrameNode
				|| data instanceof StackFrameNode)
			&& (col == 6 || col == 7)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the value of the column corresponding to the given object.
	 *
	 * @param data current tree item.
	 * @param column column index.
	 * @return column value.
	 */
	public long getColumnValue(Object data, Object name, int column) {
		if (data instanceof ThreadNode) {
			return getValue((ThreadNode) data, column, (RealTimeSession) session);
		} else if (data instanceof ThreadItem) {
			return getValue((ThreadItem) data, column, (RealTimeSession) session);
		}
		if (data instanceof MethodNode) {
			return getValue((MethodNode) data, column);
		} else if (data instanceof ObjectItem) {
			return getValue((ObjectItem) data, column);
		}

		if (data instanceof ThreadRecord) {
			return getValue((ThreadRecord) data, column, (RealTimeSession) session);
		} else if (data instanceof ElementWrapper) {
			return getValue((ElementWrapper) data, column, (RealTimeSession) session);
		}
		if (data instanceof FrameNode) {
			return getValue((FrameNode) data, column);
		} else if (data instanceof StackFrameNode) {
			return getValue((StackFrameNode) data, column);
		}
		return 0;
	}

	public void fillContextMenu(IMenuManager menu) {
		// Initialize selected tree item.
		final TreeItem[] selection = treeTable.getTree().getSelection();
		if (selection.length != 1) {
			return;
		}
		Object object = selection[0].getData();

		// Models.
		ThreadInfo thread = null;
		MethodRef frame = null;
		MethodSelection spot = null;

		// Object context.
		if (object instanceof ThreadNode) {
			thread = ((ThreadNode) object).thread;
		} else if (object instanceof ThreadItem) {
			thread = ((ThreadItem) object).thread.thread;
		} else if (object instanceof ThreadRecord) {
			thread = ((ThreadRecord) object).thread;
		} else if (object instanceof ElementWrapper) {
			thread = ElementWrapper.getElement((ElementWrapper) object).thread;
		} else if (object instanceof MethodNode) {
			MethodNode call = (MethodNode) object;

			if (call.stats != null) {
				frame = call.stats.method;
			}
			spot = buildGoToTarget(call);
		} else if (object instanceof ObjectItem) {
			MethodNode call = ((ObjectItem) object).node;

			if (call.stats != null) {
				frame = call.stats.method;
			}
			spot = buildGoToTarget(call);
		} else if (object instanceof FrameNode
			|| object instanceof StackFrameNode) {
			ViewNode entry = (ViewNode) object;

			if (object instanceof FrameNode) {
				frame = FrameNode.getFrame((FrameNode) entry).method;

				// The unknown-location root entry offers no method filter.
				if (entry.parent == null && frame.owner == null
					&& frame.name == null) {
					frame = null;
				}
			} else {
				frame = StackFrameNode.getFrameInfo((StackFrameNode) entry);
				if (entry.parent == null && frame.owner == null
					&& frame.name == null) {
					frame = null;
				}
			}
			// The go-to target is the method chain from this entry up to the root, leaf first.
			MethodRef[] frames = collectHotspots(entry);
			spot = new MethodSelection(false, entry.owner, frames);
		}

		// Filtering.
		if (frame != null && frame.owner != null
			&& frame.name != null
			&& isMethodAllowed(frame, treeTable, 0)) {
			menu.add(new AddToMethodFiltersAction(frame, 1));
		}

		// Go to.
		if (spot != null) {
			IMenuManager goTo =
				new MenuManager(NLSMessages.treeTableGoToAction);
			menu.add(goTo);
			// ... hot spots.
			goTo.add(new FindInCpuHotSpotsAction(treeTable, spot));
			// ... bundle-CPU-tree.
			if (currentSource != null) {
				if (hasCpuEntries(currentSource.getStatistics())) {
					goTo.add(new FindInBundlesCpuCallTreeAction(treeTable, spot));
				}
				synchronized (methodFilter.getLock()) {
					MemorySession memSession = methodFilter.getBuffer();
					// The memory go-to is offered only when a memory session exists and is idle.
					if (memSession != null && !memSession.isRunning()
						&& (methodFilter.getTable() instanceof CpuSampleSession
							|| ProfilerPreferencePage.getShowMethodPrecision())) {
						Object trace = null;

						// For frame entries the memory tree is searched by exact frames rather
						// than methods.
						if (object instanceof FrameNode) {
							FrameNode entry = (FrameNode) object;

							trace = new FrameSelection(false, entry.owner,
								stackOf(entry));

						} else {
							trace = spot;
						}
						goTo.add(new FindInMemCallTreeAction(treeTable, trace));
					}
				}
			}
		}

		// Thread go to.
		if (currentSource == null
			|| currentSource.getStatistics().getCursor() == null
			|| thread == null) {
			return;
		}

		IMenuManager goTo =
			new MenuManager(NLSMessages.treeTableGoToAction);
		menu.add(goTo);
		// ... bundles-CPU-tree.
		if (hasCpuEntries(currentSource.getStatistics())) {
			goTo.add(new FindInBundlesCpuCallTreeAction(treeTable, thread));
		}
		// ... threads.
		goTo.add(new FindInThreadsAction(treeTable, thread));
	}

	/**
	 * Returns the list of stack frames from the given entry up to the top.
	 *
	 * @param entry an entry in the stack frames tree.
	 * @return stack frames of the entry and its parents.
	 */
	private static FrameInfo[] stackOf(FrameNode entry) {
		ArrayList list = new ArrayList();

		// The list runs from the given entry to the root, so the result is leaf first.
		for (FrameNode node = entry; node != null;
				node = (FrameNode) node.parent) {
			list.add(FrameNode.getFrame(node));
		}
		return (FrameInfo[]) list.toArray(new FrameInfo[list.size()]);
	}

	/**
	 * Shows the source code of the given object.
	 *
	 * @param data source model.
	 * @param col  column index.
	 */
	public void refreshItem(Object data, int col) {
		if (data instanceof MethodNode) {
			MethodStats site = ((MethodNode) data).stats;

			if (site == null) {
				return;
			}

			MethodRef frame = site.method;

			// Calls without a class or method name have no source to show.
			if (frame.owner == null || frame.name == null) {
				return;
			}
			ShowSourceUtils.showSource(1, data, null);

		} else if (data instanceof ObjectItem) {
			ShowSourceUtils.showSource(1,
				((ObjectItem) data).node, null);

		} else if (data instanceof FrameNode) {
			MethodRef frame = FrameNode.getFrame((FrameNode) data).method;

			if (frame == null
				|| frame.owner == null || frame.name == null) {
				return;
			}
			ShowSourceUtils.showSource(3, data, null);

		} else if (data instanceof StackFrameNode) {
			MethodRef frame = StackFrameNode.getFrameInfo((StackFrameNode) data);

			if (frame == null
				|| frame.owner == null || frame.name == null) {
				return;
			}
			ShowSourceUtils.showSource(1, data, null);
		}
	}

	/**
	 * Returns the tooltip of the name and class columns, or null when
	 * short names are shown.
	 *
	 * @param data   current tree item.
	 * @param column the tree item column.
	 * @return tooltip information.
	 */
	public String getToolTip(Object data, Object col, int column) {
		// Full names already appear in the cells when short names are off, so tooltips are given
		// only with short names. Columns 0 and 1 then show the full text.
		if (showQualifiedNames) {
			return null;
		}

		if (data instanceof MethodNode) {
			MethodNode call = (MethodNode) data;

			if (column == 0 || column == 1) {
				return getText(call, column, true, true, showInvocations);
			}
		} else if (data instanceof ObjectItem) {
			ObjectItem sum = (ObjectItem) data;

			if (column == 0 || column == 1) {
				return getText(sum, column, true, true, showInvocations);
			}
		} else if (data instanceof FrameNode) {
			FrameNode entry = (FrameNode) data;

			if (column == 0 || column == 1) {
				return getText(entry, column, true, true, showInvocations);
			}
		} else if (data instanceof StackFrameNode) {
			StackFrameNode entry = (StackFrameNode) data;

			if (column == 0 || column == 1) {
				return getText(entry, column, true, true, showInvocations);
			}
		}
		return null;
	}

	public boolean setSorted(int toggle, boolean checked) {
		// The sort flag is updated before the column command, for every toggle value.
		onColumnVisibilityChanged(toggle, checked);

		switch (toggle) {
			case 2:
			case 1:
			case 3:
				// Toggles 1 to 3 map to column commands 0 to 2.
				return handleColumnCommand(treeTable, toggle - 1);
		}
		return false;
	}

	public boolean isChildVisible(Object target, Object item, Object query, int column) {
		return true;
	}

	public ShowInContext getShowInContext() {
		Object element = getSelection2();
		ThreadInfo thread = null;
		MethodSelection spot = null;
		
		if (element instanceof ThreadNode) {
			thread = ((ThreadNode) element).thread;
		} else if (element instanceof ThreadItem) {
			thread = ((ThreadItem) element).thread.thread;
		} else if (element instanceof ThreadRecord) {
			thread = ((ThreadRecord) element).thread;
		} else if (element instanceof ElementWrapper) {
			thread = ElementWrapper.getElement((ElementWrapper) element).thread;
		} else if (element instanceof MethodNode) {
			spot = buildGoToTarget((MethodNode) element);
		} else if (element instanceof ObjectItem) {
			spot = buildGoToTarget(((ObjectItem) element).node);
		} else if (element instanceof FrameNode
			|| element instanceof StackFrameNode) {
			ViewNode entry = (ViewNode) element;
			MethodRef[] frames = collectHotspots(entry);
			spot = new MethodSelection(false, entry.owner, frames);
		}
		
		if (thread != null) {
			return new ShowInContext(thread, null);
		}
		if (spot != null) {
			return new ShowInContext(spot, null);
		}
		return null;
	}
	
	public String[] getShowInTargetIds() {
		Object element = getSelection2();
		ArrayList ids = new ArrayList();

		if (element instanceof ThreadNode || element instanceof ThreadItem
			|| element instanceof ThreadRecord || element instanceof ElementWrapper) {

			if (currentSource != null
				&& hasCpuEntries(currentSource.getStatistics())) {
				ids.add(BundlesCpuCallTreeView.className);
			}
			if (currentSource != null
				&& currentSource.getStatistics().getCursor() != null) {
				ids.add(ThreadsView.className);
			}
		} else if (element instanceof FrameNode
			|| element instanceof StackFrameNode
			|| element instanceof MethodNode || element instanceof ObjectItem) {
			ids.add(CpuHotSpotsView.viewId);
			if (currentSource != null
				&& hasCpuEntries(currentSource.getStatistics())) {
				ids.add(BundlesCpuCallTreeView.className);
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	private static MethodSelection buildGoToTarget(MethodNode node) {
		Object call = node;
		ArrayList list = new ArrayList();
		ThreadInfo thread = null;

		// The walk goes up through parent calls to the owning thread node and collects methods
		// leaf first. Call nodes without a site add nothing.
		while (call != null) {
			if (call instanceof MethodNode) {
				MethodNode tmpCall = (MethodNode) call;
				if (tmpCall.stats != null) {
					list.add(tmpCall.stats.method);
				}
				call = tmpCall.parent;
			} else if (call instanceof ThreadNode) {
				ThreadNode tmpCall = (ThreadNode) call;

				thread = tmpCall.thread;
				break;
			}
		}
		// No target exists unless both a thread and at least one method were found.
		if (thread == null || list.isEmpty()) {
			return null;
		}
		MethodRef[] frames =
			(MethodRef[]) list.toArray(new MethodRef[list.size()]);
		return new MethodSelection(false, thread, frames);
	}

	/**
	 * Returns the list of methods represented by the given entry and its
	 * parents.
	 *
	 * @param entry an entry in the stack frames tree.
	 * @return methods represented by the node.
	 */
	private static MethodRef[] collectHotspots(ViewNode entry) {
		List list = new ArrayList();
		ViewNode node = entry;

		// The walk goes from the entry to the root, so the methods are leaf first.
		while (node != null) {
			if (node instanceof StackFrameNode) {
				list.add(StackFrameNode.getFrameInfo((StackFrameNode) node));
			} else if (node instanceof FrameNode) {
				list.add(FrameNode.getFrame((FrameNode) node).method);
			}
			node = node.parent;
		}
		return (MethodRef[]) list.toArray(new MethodRef[list.size()]);
	}

	/**
	 * Returns array of root elements used for thread filtering,
	 * or null if no filtering is needed.
	 * 
	 * @return array of root elements used for thread filtering,
	 *         or null if no filtering is needed.
	 */
	private Object[] getRootElements() {
		return buildFilterItems(
			treeTable, 1, 3, 0);
	}

	/**
	 * Returns the tree model.
	 *
	 * @param session the profile session to build tree model from.
	 * @return model showing free items list.
	 */
	private Object[] rootElementsOf(RealTimeSession session) {
		if (session instanceof SessionCpuTime) {
			return timingRootElements((SessionCpuTime) session);
		} else {
			return cpuRootElements((CpuSampleSession) session);
		}
	}

	/**
	 * Creates and returns the root elements of the CPU call tree,
	 * preceded by the total row.
	 *
	 * @param session currently profiled CPU session.
	 * @return model showing profiled threads.
	 */
	private Object[] timingRootElements(SessionCpuTime session) {
		// Clearing sampleTree marks a timing session, and the invocation and average columns are
		// shown.
		sampleTree = null;
		treeTable.setColumnHidden(6, false);
		treeTable.setColumnHidden(7, false);

		// Create thread node collection.
		int[] threadCount = new int[1];
		List result = collectTimingRoots(session, threadCount);

		// Add total row node.
		result.add(0, new ViewTotal(threadCount[0]));
		return result.toArray();
	}

	private List collectTimingRoots(
			SessionCpuTime session, int[] threadCount) {
		threadCount[0] = 0;
		List result = new ArrayList(session.getThreadCount());

		// Check for filter.
		Object[] filter = getRootElements();
		// The tree counts as filtered when there are thread filter roots or when the table has an
		// active filter of its own.
		filtered = filter != null || treeTable.hasActiveFilter();

		// Get a list of all threads.
		for (Enumeration threads = session.getThreadEntries();
				threads.hasMoreElements();) {
			// ... get thread node.
			ThreadNode theThread = (ThreadNode) threads.nextElement();

			// ... check system threads.
			if (!showSystemThreads && theThread.thread.isSystem()) {
				continue;
			}

			// ... check if thread has calls.
			MethodNode[] calls = theThread.getNodes();
			// Threads without root calls are skipped and are not counted in the total row.
			if (calls == null) {
				continue;
			}
			// The count includes threads that are later removed by the filter, so the total row
			// reflects every non-skipped thread.
			++threadCount[0];

			// Filter not empty.
			if (filter != null) {
				// Get thread children (filtered).
				Object[] children = trimResults(
					mapChildren(calls, theThread, filter, false)
						.values().toArray());
				// Update and add thread summary.
				if (children != null) {
					ThreadItem summary = new ThreadItem(theThread);

					for (int index = 0; index < children.length; ++index) {
						ObjectItem call = (ObjectItem) children[index];

						summary.timeTotal =
							summary.timeTotal
								+ call.countFirst;
					}
					if (!filtered || treeTable.matchesAll(summary, null)) {
						// The own time of a filtered thread summary is set to its filtered total.
						summary.countFirst = (int)
							summary.timeTotal;
						result.add(summary);
					}
				}

			// Filter empty.
			} else {
				// Check if there are calls.
				if (filtered && trimResults(calls) == null) {
					continue;
				}
				if (filtered && !treeTable.matchesAll(theThread, null)) {
					continue;
				}
				result.add(theThread);
			}
		}
		return result;
	}

	/**
	 * Returns the filtered root calls of the given thread.
	 *
	 * @param node thread node to get call tree for.
	 * @param filter array of filter elements, or null if empty.
	 * @return thread child nodes.
	 */
	private Object[] threadChildren(
			ThreadNode node, Object[] filter, boolean empty) {
		// Get all available calls of the thread.
		synchronized (methodFilter.getLock()) {
			return filterChildren(
				node.getNodes(), node, filter, empty);
		}
	}

	/**
	 * Returns the filtered child calls of the given call.
	 *
	 * @param node call node to get call tree for.
	 * @param filter array of filter elements, or null if empty.
	 * @return call child nodes.
	 */
	private Object[] callChildren(
			MethodNode node, Object[] filter, boolean empty) {
		// Get all children of the call.
		synchronized (methodFilter.getLock()) {
			return filterChildren(
				node.getChildren(), node, filter, empty);
		}
	}

	private Object[] filterChildren(
			Object[] children, Object parent,
			Object[] filter, boolean empty) {
		// Check for filter.
		if (filter != null) {
			// Collect filtered items.
			children = mapChildren(children, parent, filter, empty)
				.values().toArray();
		}
		// Check for non-empty results.
		return trimResults(children);
	}

	/**
	 * Returns the map of call summaries for the given children of the
	 * given parent with the user's filter applied.
	 *
	 * @param children array of children to collect filter data from.
	 * @param parent parent of the children to be processed.
	 * @param filter user filter array.
	 * @return map of call site to filtered call summaries.
	 */
	private static IdentityHashMap mapChildren(
			Object[] children, Object parent,
			Object[] filter, boolean empty) {
		IdentityHashMap result = new IdentityHashMap();

		accumulateChildren(result, children, parent, filter, empty);
		return result;
	}

	/**
	 * Adds a summary for each of the given call nodes that has matching
	 * time to the result map.
	 *
	 * @param result result map to add summaries into.
	 * @param nodes call nodes to be processed.
	 * @param parent parent of the call nodes.
	 * @param filter list of filter items to test.
	 * @param empty whether to stop after the first summary.
	 */
	private static void accumulateChildren(
			IdentityHashMap result,
			Object[] nodes, Object parent, Object[] filter,
			boolean empty) {
		if (nodes == null) {
			return;
		}

		// Check for a call tree item in the filter.
		CallTrace item = null;
		List path = null;

		if ((item = findClassNode(filter)) != null) {
			ThreadInfo thread = null;

			if (parent instanceof ThreadNode) {
				thread = ((ThreadNode) parent).thread;
			} else {
				// A call's thread is taken from its thread node.
				thread = ((MethodNode) parent).getThread().thread;
			}

			// The call-tree item must belong to the parent's thread.
			if (!thread.equals(item.thread)) {
				return;
			}

			// Collect the path of methods above the children.
			path = collectPath(item, parent);
		}

		// Check for a class filter and a custom filter.
		LimitedList classFilter = findFilterNode(filter);
		EntryList custom = findMethodNode(filter);

		// Process all children of the parent call node.
		for (int index = 0; index < nodes.length; ++index) {
			MethodNode call = (MethodNode) nodes[index];

			MethodStats site = call.stats;
			if (site != null) {
				int[] counters = new int[2];
				int totalCount = countMatches(
					call, classFilter, custom, item, path, counters, true);

				totalCount = restrictCount(parent, call, custom, totalCount);

				// The summary total is the matching time plus the restricted own time. Own time is
				// that total minus the part found below the children. For example, with counters
				// {40, 30} and a restricted count of 5, the total is 45 and own time is 15.
				int totalTime = counters[0] 
					+ totalCount;

				// Calls with no matching time get no summary, so filtered-out branches disappear.
				// In existence-check mode the first hit is enough.
				if (totalTime > 0) {
					putSummary(result, site, call, totalTime,
						totalTime - counters[1]);
					if (empty) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Adds a summary of the given call node to the result map keyed by its
	 * call site.
	 *
	 * @param result result map to add the given call to.
	 * @param site call site to be used as a map key.
	 * @param call call node to be summarized.
	 * @param totalCount total count of the summary.
	 * @param ownCount own count of the summary.
	 */
	private static void putSummary(
			IdentityHashMap result, MethodStats site, MethodNode call,
			int totalCount, int ownCount) {
		ObjectItem summary = new ObjectItem(call);

		summary.countFirst = totalCount;
		summary.countSecond = ownCount;
		summary.countThird = call.invCount;
		// The map is keyed by call site identity, so a later node with the same site replaces the
		// earlier summary rather than adding to it.
		result.put(site, summary);
	}

	/**
	 * Returns the method keys on the path from the top call to the given
	 * node, repeated successive keys collapsed.
	 *
	 * @param item call tree item of the filter.
	 * @param node node at the end of the path.
	 * @return path from top to the given node.
	 */
	private static List collectPath(
			CallTrace item, Object node) {
		List result = new ArrayList();
		MethodNode call = null;

		while (node instanceof MethodNode
			&& (call = (MethodNode) node).stats != null) {
			// Add key at the beginning of the path.
			LoaderInfo entry = LoaderInfo.loaderOf(call.stats.method);
			// Keys are compared by identity, so this collapsing depends on MethodKey.of returning
			// the same instance for the same method.
			if (result.isEmpty() || result.get(0) != entry) {
				result.add(0, entry);
			}
			node = call.parent;
		}

		return result;
	}

	/**
	 * Recursively computes the time of the given call node matching the
	 * given filters.
	 *
	 * @param call current cpu trace node.
	 * @param classFilter class filter, or null.
	 * @param custom custom filter, or null.
	 * @param item call tree item to filter against, or null.
	 * @param path method keys of the current path.
	 * @param counts an array of 2 elements: [0] accumulates matching time,
	 *               [1] the part of it that is not own time.
	 * @param first true for the top-level invocation.
	 * @return the time of the node accounted for.
	 */
	private static int countMatches(
			MethodNode call, LimitedList classFilter, EntryList custom,
			CallTrace item, List path, int[] counts,
			boolean first) {

		// Check filters.
		MethodStats site = call.stats;
		LoaderInfo entry = null;
		if (site != null) {
			if (classFilter != null && matchesFilter(classFilter, site.method)) {
				// A method excluded by the class filter hides its entire subtree, and its full
				// total is returned as accounted for without adding any matching time.
				return call.totalTime;
			}
			entry = LoaderInfo.loaderOf(site.method);
		}

		// Descend the tree.
		int childrenTime = 0;
		int pathCount = 0;
		MethodNode child = call.firstChild;

		// Follow the path of the call-tree item.
		if (item != null) {
			int pathLength = path.size();

			// The current call's method key is pushed onto the path only when it differs from the
			// last key, so consecutive recursive calls of the same method count as a single path
			// step, matching the collapsing done in collectPath.
			if (pathLength == 0 || path.get(pathLength - 1) != entry) {
				// The node is shallower than the item path still needs and has no children to
				// continue it, so the whole subtree is reported as accounted for without adding
				// any matching time.
				if (pathLength < item.entries.length - 1
					&& child == null) {
					return call.totalTime;
				}
				// A node that leaves the item's path at this depth has its full total time
				// reported as accounted for, but none of it is added to counts[0], so it
				// contributes no matching time.
				if (!(pathLength > item.entries.length - 1
					|| entry == item.entries[pathLength])) {
					return call.totalTime;
				}
				pathCount = 1;
				path.add(entry);
			}
		}
		while (child != null) {
			int time = counts[0];
			int thisTime = countMatches(
				child, classFilter, custom, item, path, counts, false);
			// When a custom filter is set, counts[1] gathers, for top-level children only, the
			// matching time found below each child plus its restricted own part. Callers subtract
			// counts[1] to derive own time.
			if (custom != null && first) {
				counts[1] +=
					(counts[0] - time)
					+ restrictCount(call, child, custom, thisTime);
			}
			childrenTime += thisTime;
			child = child.nextSibling;
		}

		if (site != null) {
			if (custom != null) {
				if (entry != null) {
					// Collect own time for matching methods.
					if (custom.contains(entry)) {
						counts[0] += call.totalTime - childrenTime;
					}
					// With a custom filter, time that does not match is still reported as
					// consumed, so a parent's own time is never its total minus only the matching
					// children.
					childrenTime = call.totalTime;
				}
			} else {
				if (first) {
					// Without a custom filter, the matching time gathered below the top-level
					// call, which is not its own time, is saved before this call adds its own
					// share.
					counts[1] = counts[0];
				}

				// Own time counts when the whole item path has been matched.
				if (item == null
					|| path.size()
						>= item.entries.length) {
					counts[0] +=
						call.totalTime - childrenTime;
				}
				childrenTime = call.totalTime;
			}
		}

		// Restore current path modifications.
		if (item != null && pathCount != 0) {
			path.remove(path.size() - 1);
		}

		return childrenTime;
	}

	private static int restrictCount(
			Object parent, MethodNode currCall,
			EntryList custom, int totalCount) {
		if (custom == null) {
			return 0;
		}

		// This is the part of the call's time not accounted for by countMatches. It counts only
		// when the nearest keyed ancestor matches the custom filter, or, at the thread root, when
		// the filter matches null.
		int realOwnCount = currCall.totalTime
			- totalCount;

		if (realOwnCount > 0) {
			// Check whether the parent matches the custom filter.
			if (parent instanceof MethodNode) {
				if (!matchesCustom((MethodNode) parent, custom)) {
					return 0;
				}
			} else {
				if (!custom.contains(null)) {
					return 0;
				}
			}
		}

		return realOwnCount;
	}

	private static boolean matchesCustom(
			MethodNode parent, EntryList custom) {
		if (parent.stats == null) return false;

		LoaderInfo entry = LoaderInfo.loaderOf(parent.stats.method);
		if (custom.contains(entry)) {
			return true;
		}

		// Only a parent with a null key defers to its own parent. A parent with a non-null key
		// that does not match stops the search.
		if (entry == null && parent.parent instanceof MethodNode) {
			return matchesCustom((MethodNode) parent.parent, custom);
		}
		return false;
	}

	/**
	 * Returns the root elements of the CPU sampling tree, preceded by the
	 * total row.
	 *
	 * @param session currently profiled CPU sampling session.
	 * @return model showing sample tree items.
	 */
	private Object[] cpuRootElements(CpuSampleSession session) {
		// The sampling session is kept for later child fetches, which read its traces. Invocation
		// and average columns are hidden because samples have no counts.
		sampleTree = session;
		treeTable.setColumnHidden(6, true);
		treeTable.setColumnHidden(7, true);

		// Create thread node collection.
		int[] threadCount = new int[1];
		List result = collectCpuRoots(session, threadCount);

		// Add total row node.
		result.add(0, new ViewTotal(threadCount[0]));
		return result.toArray();
	}

	private List collectCpuRoots(
			CpuSampleSession session, int[] threadCount) {
		threadCount[0] = 0;
		List result = new ArrayList(session.getThreadCount());

		// Check for filter.
		Object[] filter = getRootElements();
		filtered = filter != null || treeTable.hasActiveFilter();

		// Get thread list.
		for (Enumeration threads = session.getThreads();
				threads.hasMoreElements();) {
			ThreadRecord theThread = (ThreadRecord) threads.nextElement();

			// Check system threads.
			if (!showSystemThreads && theThread.thread.isSystem()) {
				continue;
			}
			// Threads are counted before filtering, as in the timing tree.
			++threadCount[0];

			Object[] children = null;

			// Children are computed only when filtering is on. A thread with no matching children
			// is dropped.
			if (filtered) {
				// Get thread children (filtered).
				children = statsChildren(
					theThread, filter, false);
			}

			// Check for match among the children.
			if (filtered && children == null) {
				continue;
			}

			// Filter not empty.
			if (filter != null && children != null) {
				ElementWrapper sum = new ElementWrapper(theThread);

				// Update the thread time summary.
				for (int index = 0; index < children.length; ++index) {
					// The thread summary total is the sum of its filtered top-level entries.
					ViewNode call = (ViewNode) children[index];

					sum.first =
						sum.first
							+ call.countFirst;
				}

				if (!filtered || treeTable.matchesAll(sum, null)) {
					sum.second =
						sum.first;
					result.add(sum);
				}

			// Filter empty.
			} else {
				if (!filtered || treeTable.matchesAll(theThread, null)) {
					result.add(theThread);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the filtered top stack entries of the given thread.
	 *
	 * @param element thread to get the stack tree for.
	 * @param filter array of filter elements, or null if empty.
	 * @return thread child nodes.
	 */
	private Object[] statsChildren(
			ThreadRecord element, Object[] filter, boolean empty) {
		// Create node collection.
		IdentityHashMap result = new IdentityHashMap();

		synchronized (methodFilter.getLock()) {
			// sampleTree must be set by cpuRootElements first, because stats children exist only
			// for sampling sessions.
			accumulateStats(element, result,
				sampleTree.getTraces(), filter, empty);
		}

		return trimResults(result.values().toArray());
	}

	private void accumulateStats(
			ThreadRecord thread, IdentityHashMap result, Enumeration traces,
			Object[] filter, boolean empty) {
		for (; traces.hasMoreElements();) {
			// Get trace entry.
			CpuSampleTrace entry = (CpuSampleTrace) traces.nextElement();

			// Check for thread.
			if (thread.thread != entry.thread) {
				continue;
			}

			// Check for filter.
			if (!isVisible(entry.thread, entry.frames, filter)) {
				continue;
			}

			// Add frame sample.
			if (showMethodPrecision) {
				// With method precision, entries merge by method, otherwise by stack frame.
				addMethodEntry(result, entry, (StackFrameNode) null, 0, empty);
			} else {
				addFrameEntry(result, entry, (FrameNode) null, 0, empty);
			}

			// Check for empty filter.
			if (empty && !keepAllMatches && result.size() > 0) {
				break;
			}
		}
	}

	/**
	 * Returns the filtered child entries of the given stack frame entry.
	 *
	 * @param entry stack frame node to get child entries for.
	 * @param filter array of filter elements, or null if empty.
	 * @return frame child nodes.
	 */
	private Object[] frameChildren(
			FrameNode entry, Object[] filter, boolean empty) {
		// Create a collection to hold the children.
		IdentityHashMap children = new IdentityHashMap();

		// Append all filter compatible trace entries.
		synchronized (methodFilter.getLock()) {
			accumulateFrames(entry, children,
				sampleTree.getTraces(), filter, empty);
		}

		return trimResults(children.values().toArray());
	}

	private void accumulateFrames(
			FrameNode entry, IdentityHashMap result, Enumeration traces,
			Object[] filter, boolean empty) {
		for (; traces.hasMoreElements();) {
			// Get trace entry.
			CpuSampleTrace theEntry = (CpuSampleTrace) traces.nextElement();

			// Check the trace passes through the given entry and the filter.
			if (matchesFrameParent(theEntry, entry)
				&& isVisible(theEntry.thread, theEntry.frames, filter)) {
				// Add to the map of filtered children.
				addFrameEntry(result, theEntry, entry,
					entry.index + 1, empty);
			}

			// If children were found and empty filter used.
			if (empty && !keepAllMatches && result.size() > 0) {
				break;
			}
		}
	}

	private static boolean matchesFrameParent(
			CpuSampleTrace theEntry, FrameNode entry) {
		// Check thread.
		if (theEntry.thread != entry.owner) {
			return false;
		}

		// The trace must be deeper than the entry.
		int firstIndex = theEntry.frames.length - 1;
		// A trace no deeper than the entry has no child at the next depth.
		if (firstIndex <= entry.index) {
			return false;
		}
		int index = firstIndex - entry.index;

		// Compare trace frames to the frames of the entry and its parents.
		for (FrameNode parent = entry; parent != null;
				parent = (FrameNode) parent.parent) {
			if (theEntry.frames[index] != FrameNode.getFrame(parent)) {
				return false;
			}
			++index;
		}
		return true;
	}

	private static void addFrameEntry(
			IdentityHashMap sum, CpuSampleTrace entry,
			FrameNode parent, int depth, boolean empty) {
		FrameNode theEntry = null;
		int len = entry.frames.length; 
		
		if (len > 0) {
			// This picks the frame at the given depth, counted from the root at the last index.
			// For example, with 5 frames at depth 1, thisIndex is 3. Index 0 is the sampled leaf,
			// so only there does the weight also count as own time.
			int thisIndex = len - depth - 1;
			FrameInfo frame = entry.frames[thisIndex];

			// Get/create frame element.
			if ((theEntry = (FrameNode) sum.get(frame)) == null) {
				ThreadInfo ti = entry.thread;
				
				theEntry = new FrameNode(ti, parent, frame, depth);
				sum.put(frame, theEntry);
			}

			// Set total time.
			int cpuTime = entry.duration;
						
			theEntry.countFirst += cpuTime;
			
			// Set own time.
			if (thisIndex == 0) {
				theEntry.countSecond += cpuTime;
			}
		}
	}

	/**
	 * Returns the filtered child entries of the given method entry.
	 *
	 * @param entry method node to get child entries for.
	 * @param filter array of filter elements, or null if empty.
	 * @return method child nodes.
	 */
	private Object[] methodChildren(
			StackFrameNode entry, Object[] filter, boolean empty) {
		// Create a collection to hold the children.
		IdentityHashMap children = new IdentityHashMap();

		// Append all filter compatible trace entries.
		synchronized (methodFilter.getLock()) {
			accumulateMethods(entry, children,
				sampleTree.getTraces(), filter, empty);
		}

		return trimResults(children.values().toArray());
	}

	private void accumulateMethods(
			StackFrameNode entry, IdentityHashMap result, Enumeration traces,
			Object[] filter, boolean empty) {
		for (; traces.hasMoreElements();) {
			// Get trace entry.
			CpuSampleTrace theEntry = (CpuSampleTrace) traces.nextElement();

			// Check the trace passes through the given entry and the filter.
			if (matchesMethod(theEntry, entry)
				&& isVisible(theEntry.thread, theEntry.frames, filter)) {
				// Add to the map of filtered children.
				addMethodEntry(result, theEntry, entry,
					entry.index + 1, empty);
			}

			// If children were found and empty filter used.
			if (empty && !keepAllMatches && result.size() > 0) {
				break;
			}
		}
	}

	private static boolean matchesMethod(
			CpuSampleTrace theEntry, StackFrameNode entry) {
		// Check thread.
		if (theEntry.thread != entry.owner) {
			return false;
		}

		// The trace must be deeper than the entry.
		int firstIndex = theEntry.frames.length - 1;
		if (firstIndex <= entry.index) {
			return false;
		}
		int index = firstIndex - entry.index;

		// Compare trace methods to the methods of the entry and its parents.
		for (StackFrameNode parent = entry; parent != null;
				parent = (StackFrameNode) parent.parent) {
			if (theEntry.frames[index].method
				!= StackFrameNode.getFrameInfo(parent)) {
				return false;
			}
			++index;
		}
		return true;
	}

	private static void addMethodEntry(
			IdentityHashMap sum, CpuSampleTrace entry,
			StackFrameNode parent, int depth, boolean empty) {
		StackFrameNode theEntry = null;
		int len = entry.frames.length;

		if (len > 0) {
			int thisIndex = len - depth - 1;
			FrameInfo frame = entry.frames[thisIndex];

			// Get/create method element.
			if ((theEntry =
					(StackFrameNode) sum.get(frame.method)) == null) {
				ThreadInfo ti = entry.thread;

				theEntry = new StackFrameNode(ti, parent, frame.method, depth);
				sum.put(frame.method, theEntry);
			}

			// Set total time.
			int cpuTime = entry.duration;

			theEntry.countFirst += cpuTime;

			// Set own time.
			if (thisIndex == 0) {
				theEntry.countSecond += cpuTime;
			}
		}
	}

	private Object[] trimResults(Object[] children) {
		// Check for elements.
		if (children == null || children.length == 0) {
			return null;
		}

		// Check for filter matched elements.
		int filtered = treeTable.filterItems(children, null, 0);
		if (filtered == children.length) {
			return children;
		}
		if (filtered == 0) {
			return null;
		}

		// Copy filtered results.
		Object[] result = new Object[filtered];
		System.arraycopy(children, 0, result, 0, filtered);
		return result;
	}

	private static Image callItemImage(TreeItem item, MethodNode call) {
		if (call.getLabel().length() > 0) {
			item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif"));
		item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		// Positive own time, meaning total minus the children's total, gets the consuming icon,
		// and a pass-through call gets the arrow icon.
		if (call.totalTime - call.getTotalTime() > 0) {
			return UIImage.getImage("icons/obj16/consume.gif");
		} else {
			return UIImage.getImage("icons/obj16/arrow_se.gif");
		}
	}

	private static Image callItemImage(TreeItem item, ObjectItem sum) {
		if (sum.node.getLabel().length() > 0) {
			item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif"));
		item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		if (sum.countSecond > 0) {
			return UIImage.getImage("icons/obj16/consume.gif");
		} else {
			return UIImage.getImage("icons/obj16/arrow_se.gif");
		}
	}

	private static Image frameItemImage(TreeItem item, FrameNode entry) {
		// A root entry with neither class nor method is the unknown-method row, and it gets no
		// class, package or bundle icons.
		if (entry.parent != null
			|| FrameNode.getFrame(entry).method.owner != null
			|| FrameNode.getFrame(entry).method.name != null) {
			item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif"));
			item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
			item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		return UIImage.getImage(entry.countSecond > 0 ? "icons/obj16/consume.gif" : "icons/obj16/arrow_se.gif");
	}

	private static Image methodItemImage(TreeItem item, StackFrameNode entry) {
		if (entry.parent != null
			|| StackFrameNode.getFrameInfo(entry).owner != null
			|| StackFrameNode.getFrameInfo(entry).name != null) {
			item.setImage(1, UIImage.getImage("icons/obj16/class_obj.gif"));
			item.setImage(2, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
			item.setImage(3, UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		return UIImage.getImage(entry.countSecond > 0 ? "icons/obj16/consume.gif" : "icons/obj16/arrow_se.gif");
	}

	private static String getText(ViewTotal data, int column,
			RealTimeSession session) {
		switch (column) {
			case 0: // Method name with parameters.
				return data.toString();

			case 1: // Class.
			case 2: // Package.
			case 3: // Loader.
			case 6: // Invocation count.
			case 7: // Average.
				return "";

			case 4: // Total time.
				return numberFormat.format(session.totalTicks);
			case 5: // Own time.
				return session.hasRealTime()
					? numberFormat.format(session.realTimeTicks)
					: NLSMessages.abstractViewNA;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(ThreadNode thread, int column,
			RealTimeSession session) {
		switch (column) {
			case 0: // Method name with parameters.
				return thread.toString();

			case 1: // Class.
			case 2: // Package.
			case 3: // Loader.
			case 6: // Invocation count.
			case 7: // Average.
				return "";

			case 4: // Total time.
				return numberFormat.format(thread.totalTime);
			case 5: // Own time.
				// With real CPU time, a thread's own column shows its total time.
				return numberFormat.format(
					session.hasRealTime() ? thread.totalTime : thread.runTime);
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(ThreadItem data, int column,
			RealTimeSession session) {
		switch (column) {
			case 0: // Method name with parameters.
				return data.thread.toString();

			case 1: // Class.
			case 2: // Package.
			case 3: // Loader.
			case 6: // Invocation count.
			case 7: // Average.
				return "";

			case 4: // Total time.
				return numberFormat.format(data.timeTotal);
			case 5: // Own time.
				return numberFormat.format(data.countFirst);
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(MethodNode call, int column,
			boolean showClassSimpleName, boolean showPackageName,
			boolean showParamTypes) {
		switch (column) {
			case 0: // Method name with parameters.
				return call.getFullName(showClassSimpleName, showPackageName, showParamTypes, true);

			case 1: // Class.
				return showClassSimpleName
					? call.getQualifiedName() : call.getSimpleName();
			case 2: // Package.
				return call.getDisplayName();
			case 3: // Symbolic name.
				return call.getLabel();
			case 4: // Total time.
				return numberFormat.format(call.totalTime);
			case 5: // Own time.
				return numberFormat.format(
					call.totalTime - call.getTotalTime());
			case 6: // Invocations count.
				return numberFormat.format(call.invCount);
			case 7: // Average time
				// invocationCount is used as a divisor, so a node with zero invocations would fail
				// here.
				return numberFormat.format(
					call.totalTime / call.invCount);
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(ObjectItem data, int column,
			boolean showClassSimpleName, boolean showPackageName, boolean showParamTypes) {
		switch (column) {
			case 0: // Method name with parameters.
				return data.node
					.getFullName(showClassSimpleName, showPackageName, showParamTypes, true);

			case 1: // Class.
				return showClassSimpleName
					? data.node.getQualifiedName()
					: data.node.getSimpleName();
			case 2: // Package.
				return data.node.getDisplayName();
			case 3: // Symbolic name.
				return data.node.getLabel();
			case 4: // Total time.
				return numberFormat.format(data.countFirst);
			case 5: // Own time.
				return numberFormat.format(data.countSecond);
			case 6: // Invocations count.
				return numberFormat.format(data.countThird);
			case 7: // Average time
				// The stored count is used as a divisor in the same way as for call nodes.
				return numberFormat.format(data.countFirst
					/ data.countThird);
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(ThreadRecord theThread, int column,
			RealTimeSession session) {
		switch (column) {
			case 0: // Method name with parameters.
				return theThread.toString();

			case 1: // Class.
			case 2: // Package.
			case 3: // Loader.
			case 6: // Invocation count.
			case 7: // Average.
				return "";

			case 4: // Total indirect time.
				return numberFormat.format(theThread.totalTime);
			case 5: // Own time.
				return numberFormat.format(
					session.hasRealTime()
						? theThread.count : theThread.runTime);
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(ElementWrapper data, int column,
			RealTimeSession session) {
		switch (column) {
			case 0: // Method name with parameters.
				return ElementWrapper.getElement(data).toString();

			case 1: // Class.
			case 2: // Package.
			case 3: // Loader.
			case 6: // Invocation count.
			case 7: // Average.
				return "";

			case 4: // Total indirect time.
				return numberFormat.format(data.first);
			case 5: // Own time.
				return numberFormat.format(data.second);
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(FrameNode entry, int column,
			boolean showClassSimpleName, boolean showPackageName, boolean showParamTypes) {
		switch (column) {
			case 0: // Method name with parameters.
				// The root entry with neither class nor method stands for samples with an unknown
				// location. It shows a fixed label and empty class, package and loader cells.
				if (entry.parent == null && FrameNode.getFrame(entry)
					.method.owner == null && FrameNode.getFrame(entry).method.name == null) {
					return NLSMessages.cpuCallTreeViewUnknownClassMethod;
				}
				return FrameNode.getFrame(entry)
					.format(showClassSimpleName, showPackageName, showParamTypes, false);

			case 1: // Class.
				if (entry.parent == null && FrameNode.getFrame(entry)
					.method.owner == null && FrameNode.getFrame(entry).method.name == null) {
					return "";
				}
				return showClassSimpleName
					? FrameNode.getFrame(entry).method.getClassSimpleName()
					: FrameNode.getFrame(entry).method.getClassFullName();

			case 2: // Package.
				if (entry.parent == null && FrameNode.getFrame(entry)
					.method.owner == null && FrameNode.getFrame(entry).method.name == null) {
					return "";
				}
				return MethodRef.packageOf(FrameNode.getFrame(entry).method);

			case 3: // Loader.
				if (entry.parent == null && FrameNode.getFrame(entry)
					.method.owner == null && FrameNode.getFrame(entry).method.name == null) {
					return "";
				}
				return MethodRef.loaderOf(FrameNode.getFrame(entry).method);

			case 4: // Indirect count.
				return numberFormat.format(entry.countFirst);
			case 5: // Own count.
				return numberFormat.format(entry.countSecond);
			case 6: // Unused.
			case 7: // Unused.
				return "Unused";
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static String getText(StackFrameNode entry, int column,
			boolean showClassSimpleName, boolean showPackageName, boolean showParamTypes) {
		switch (column) {
			case 0: // Method name with parameters.
				if (entry.parent == null && StackFrameNode.getFrameInfo(entry)
						.owner == null
						&& StackFrameNode.getFrameInfo(entry).name == null) {
					return NLSMessages.cpuCallTreeViewUnknownClassMethod;
				}
				return StackFrameNode.getFrameInfo(entry).format(
						showClassSimpleName, showPackageName, showParamTypes, true);
	
			case 1: // Class.
				if (entry.parent == null
						&& StackFrameNode.getFrameInfo(entry).owner == null
						&& StackFrameNode.getFrameInfo(entry).name == null) {
					return "";
				}
				return (showClassSimpleName)
						? StackFrameNode.getFrameInfo(entry).getClassSimpleName()
						: StackFrameNode.getFrameInfo(entry).getClassFullName();
	
			case 2: // Package.
				if (entry.parent == null
						&& StackFrameNode.getFrameInfo(entry).owner == null
						&& StackFrameNode.getFrameInfo(entry).name == null) {
					return "";
				}
				return MethodRef.packageOf(StackFrameNode.getFrameInfo(entry));
	
			case 3: // Loader.
				if (entry.parent == null
						&& StackFrameNode.getFrameInfo(entry).owner == null
						&& StackFrameNode.getFrameInfo(entry).name == null) {
					return "";
				}
				return MethodRef.loaderOf(StackFrameNode.getFrameInfo(entry));
	
			case 4: // Total entry weight.
				return numberFormat.format(entry.countFirst);
			case 5: // Own entry weight.
				return numberFormat.format(entry.countSecond);
			case 6: // Unused.
			case 7: // Unused.
				return "Unused";
		}
		throw new IllegalArgumentException(
				"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(ThreadNode node, int column,
			RealTimeSession session) {
		switch (column) {
			case 4: // Total time.
				return node.totalTime;
			case 5: // Own time.
				return session.hasRealTime()
					? node.totalTime : node.runTime;
			case 6: // Invocations count.
			case 7: // Average time
				return 0;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(ThreadItem data, int column,
			RealTimeSession session) {
		switch (column) {
			case 4: // Total time.
				return data.timeTotal;
			case 5: // Own time.
				return data.countFirst;
			case 6: // Invocations count.
			case 7: // Average time
				return 0;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(MethodNode node, int column) {
		switch (column) {
			case 4: // Total time.
				return node.totalTime;
			case 5: // Own time.
				return node.totalTime - node.getTotalTime();
			case 6: // Invocations count.
				return node.invCount;
			case 7: // Average time
				return node.totalTime / node.invCount;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(ObjectItem data, int column) {
		switch (column) {
			case 4: // Total time.
				return data.countFirst;
			case 5: // Own time.
				return data.countSecond;
			case 6: // Invocations count.
				return data.countThird;
			case 7: // Average time
				return data.countFirst
					/ data.countThird;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(ThreadRecord theThread, int column,
			RealTimeSession session) {
		switch (column) {
			case 4: // Total indirect time.
				return theThread.totalTime;
			case 5: // Own time.
				return session.hasRealTime()
					? theThread.count : theThread.thread.cpuTicks;
			case 6: // Invocations count.
			case 7: // Average time
				return 0;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(ElementWrapper data, int column,
			RealTimeSession session) {
		switch (column) {
			case 4: // Total indirect time.
				return data.first;
			case 5: // Own time.
				return data.second;
			case 6: // Invocations count.
			case 7: // Average time
				return 0;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(FrameNode entry, int column) {
		switch (column) {
			case 4: // Indirect count.
				return entry.countFirst;
			case 5: // Own count.
				return entry.countSecond;
			case 6: // Unused.
			case 7: // Unused.
				return 0;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}

	private static long getValue(StackFrameNode entry, int column) {
		switch (column) {
			case 4: // Total entry weight.
				return entry.countFirst;
			case 5: // Own entry weight.
				return entry.countSecond;
			case 6: // Unused.
			case 7: // Unused.
				return 0;
		}
		throw new IllegalArgumentException(
			"Unknown CPU call tree view column index: " + column);
	}
}
