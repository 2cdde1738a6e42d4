/*
 * Shows CPU hot spots in a tree table. The top level lists the methods of the current CPU table,
 * with a summary row first. Expanding a row reveals, level by level, the callers through which
 * that method's time was reached, ending at thread rows. Timing tables (SessionCpuTime) are read
 * from per-method call nodes, while sampling tables (CpuSampleSession) are rebuilt from stack
 * traces; there, a sample adds own time only when the method sits at frame 0. The table pulls rows
 * through getElements and asks for images, text, values and tooltips per cell, with the element's
 * runtime class picking the formatter. Class and loader filters narrow every level, model reads
 * take methodFilter's lock, and state captured at each root request governs later child requests.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleTrace;
import com.zalnoren.profiler.cpu.sampling.MethodRecord;
import com.zalnoren.profiler.cpu.sampling.ThreadRecord;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.calltree.MethodNode;
import com.zalnoren.profiler.calltree.MethodStats;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.AddToMethodFiltersAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInBundlesCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInCpuCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInMemCallTreeAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInThreadsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
import com.zalnoren.profiler.ui.table.MethodSelection;
import com.zalnoren.profiler.ui.table.ViewTotal;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.memory.SortedIntSet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;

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
 * Acts as its own content and label handler: the TreeTable is given this object and calls back for
 * rows and cells. Row kinds are MethodStats, ProfileTreeNode and ThreadNode for timing data;
 * MethodRecord, PackageItem and ElementWrapper for sampling data; ViewTotal for the summary row;
 * and status labels when there is nothing to show.
 */
public final class CpuHotSpotsView extends AbstractSessionView implements TreeContentHandler,
		IShowInSource, IShowInTargetList {
	/**
	 * The class's full name, also passed as the TreeTable's id.
	 */
	public static final String viewId = CpuHotSpotsView.class.getName();
	/**
	 * A single title row handed to buildLabeledItems as the not-started rows, next to the
	 * not-stopped message.
	 */
	private static final Object[] notStartedMessages = new Object[] { new TitleLabel(
			NLSMessages.cpuViewNotStarted) };

	/**
	 * The order fixes the index every col switch below uses: 0 name, 1 class, 2 package, 3 loader,
	 * 4 total time, 5 own time, 6 invocations, 7 average time. The text columns are built with 0
	 * as third argument and the numeric ones with 1. Reordering means changing every switch, the
	 * 1/2/3 column preference calls and the 6/7 hiding in the build methods.
	 */
	private static final ColumnDef[] columns = {
			new ColumnDef(NLSMessages.cpuCallTreeViewColName, 600,
					0, true),
			new ColumnDef(NLSMessages.cpuCallTreeViewColClass, 150,
					0, false),
			new ColumnDef(NLSMessages.cpuCallTreeViewColPackage, 150,
					0, false),
			new ColumnDef(NLSMessages.cpuCallTreeViewColLoader, 150,
					0, false),
			new ColumnDef(NLSMessages.cpuCallTreeViewColTime, 80, 1,
					true),
			new ColumnDef(NLSMessages.cpuCallTreeViewColOwnTime, 100,
					1, true),
			new ColumnDef(NLSMessages.cpuCallTreeViewColInv, 80, 1,
					true),
			new ColumnDef(NLSMessages.cpuCallTreeViewColAvgTime, 100,
					1, false) };
	/**
	 * Both entries are built with 5, which is the index of the own-time column in columns.
	 */
	private static final ColumnInfo[] columnSorters = new ColumnInfo[] { new ColumnInfo(5),
			new ColumnInfo(5) };
	/**
	 * One static configuration shared by every instance of the view.
	 */
	private static final TreeTableConfig tableModel = new TreeTableConfig(columns,
			columnSorters, true, false);

	/**
	 * Created in createPartControl and null before that, which getControl checks.
	 */
	private TreeTable treeTable;

	/**
	 * True while the package column (2) is hidden; the name formatters get qualified=true only
	 * when the qualified-names preference is on and this is true. Updated by
	 * onColumnVisibilityChanged.
	 */
	private boolean columnTwoHidden = true;
	/**
	 * True while the class column (1) is hidden; passed to the name formatters in their
	 * ignoreLines position.
	 */
	private boolean columnOneHidden = true;
	/**
	 * When true, top-level rows must pass treeTable.matchesAll to be listed. Set from
	 * hasActiveFilter at each root request, and forced true by the build methods whenever filter
	 * items exist.
	 */
	private boolean hasRootElements = false;
	/**
	 * Copied from hasMatchingFilter at each root request; when false, a first-level-only child
	 * query stops at its first result, which is all hasElements needs.
	 */
	private boolean expandAllPaths = false;

	@Override
	public void createPartControl(Composite parent) {
		// Registers the context help id on the parent composite before the view's own parts are
		// built.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				"com.zalnoren.mbs.mbprofiler.cpu_hot_sports_view");

		// init superclass
		super.createPartControl(parent);
		updateAllMenus();

		// init instance variables
		treeTable = new TreeTable(viewId, parent, CpuHotSpotsView.tableModel, this);

		// init properties and preferences
		addPreferenceListener();
		// Applies saved visibility to the class, package and loader columns (1, 2, 3), the same
		// set preferenceChanged handles.
		applyColumnPreferences(treeTable, 1, 2, 3);

		// Attaches the view to the shared profiler target only after the table and the preference
		// listener exist, because collectElements and the cell callbacks dereference treeTable.
		setTarget(ProfilerTarget.getInstance());
	}

	@Override
	public void dispose() {
		treeTable.dispose();
		removePreferenceListener();
		super.dispose();
	}

	@Override
	public void preferenceChanged(PropertyChangeEvent e) {
		// Column preferences for the class, package and loader columns go through the shared
		// handler first; CPU-specific preferences are handled afterwards.
		handlePreferenceChange(e, treeTable, 1, 2, 3, -1);
		handleCpuPreferenceChange(e);
	}

	@Override
	public boolean canHandle(int property) {
		// Refreshes session from the current source on every check, so the superclass decision and
		// later element requests see the current target's CPU table, or null when there is none.
		session = sessionOf(currentSource);
		return super.canHandle(property);
	}

	/**
	 * A null target and a target without statistics both yield null, which collectElements treats
	 * as having no session.
	 */
	private static RealTimeSession sessionOf(ExportTarget target) {
		if (target == null) {
			return null;
		}
		final ProfileSession profile = target.getStatistics();
		return profile != null ? profile.getTable() : null;
	}

	// -----------------------------------------------------------------------
	// TreeContentHandler implementation
	// -----------------------------------------------------------------------
	public TreeTable getTreeTable() {
		return treeTable;
	}

	/**
	 * Reads the data of the current selection; getShowInContext and getShowInTargetIds decide from
	 * this object.
	 */
	public Object getSelectedObject() {
		return getSelectedData(treeTable);
	}

	/**
	 * Finds a MethodSelection in the tree through a one-element path: its last method when
	 * bottomUp is set, otherwise its first. For methods [m0, m1, m2], bottomUp searches [m2] and
	 * top-down [m0]. Any other object returns 1 without a search.
	 */
	public int indexOf(Object object) {
		if (object instanceof MethodSelection) {
			MethodSelection trace = (MethodSelection) object;
			// splitter
			int splitIndex = trace.bottomUp ? trace.methods.length - 1 : 0;
			// method
			Object elem = trace.methods[splitIndex];
			// build path
			Object[] path = { elem };
			// return result
			return locateItems(treeTable, path);
		}
		return 1;
	}

	/**
	 * Tells whether a tree row stands for the given method reference or call node. Sampling rows
	 * compare their method with element2 directly; timing rows compare with a MethodNode's method
	 * or with a MethodRef. Every comparison is by identity, so equal but distinct MethodRef
	 * objects do not match.
	 */
	boolean isSameItem(Object element1, Object element2){
		if(element1 instanceof MethodRecord){
			if(((MethodRecord)element1).method == element2){
				return true;
			}else{
				return false;
			}
		}else if(element1 instanceof PackageItem){
			// A PackageItem is compared through the method of the record it wraps.
			if((((PackageItem) element1).pkg).method == element2){
				   return true;	
				}else{
					return false;
				}
		}else if(element1 instanceof MethodStats){
			MethodStats e = (MethodStats)element1;
			if(element2 instanceof MethodNode){
				if(e.method == ((MethodNode)element2).stats.method){
					return true;
				}else{
					return false;
				}
			}else if(element2 instanceof MethodRef){
				if(e.method == element2){
					return true;
				}else{
					return false;
				}
			}
		}else if(element1 instanceof ProfileTreeNode){
			ProfileTreeNode mn = (ProfileTreeNode)element1;
			if(element2 instanceof MethodNode){
				// A ProfileTreeNode is compared through getRecord's method, not through its own
				// frame from getNode.
				if(ProfileTreeNode.getRecord(mn).method == ((MethodNode)element2).stats.method){
					return true;
				}else{
					return false;
				}
			}else if(element2 instanceof MethodRef){
				if(ProfileTreeNode.getRecord(mn).method == element2){
					return true;
				}else{
					return false;
				}
			}
		}
		// Every other pairing, including timing rows paired with an unexpected type, falls back to
		// element identity.
		if(element1 == element2){
			return true;
		}else{
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// View implementation
	// -----------------------------------------------------------------------
	@Override
	void onColumnVisibilityChanged(int col, boolean visible) {
		// Only the class and package columns affect label formatting, so no other column is
		// tracked.
		if (col == 2) {
			columnTwoHidden = !visible;
		} else if (col == 1) {
			columnOneHidden = !visible;
		}
	}

	@Override
	Control getControl() {
		// No control exists before createPartControl has built the table.
		if (treeTable == null) {
			return null;
		}
		return treeTable.getTree();
	}

	@Override
	public String getViewName() {
		return "CPU";
	}

	@Override
	public boolean hasElements(Object[] elems) {
		// Runs the same collection with hasCheckOnly set, which lets child queries stop at the
		// first result; a root request still builds the full list.
		Object[] result = collectElements(elems, true);
		return result != null && result.length != 0;
	}

	@Override
	public Object[] getElements(Object[] elems) {
		return collectElements(elems, false);
	}

	/**
	 * Answers root and child requests. A null elems means the root: filter state is captured,
	 * status rows replace the data when there is no usable session, and otherwise the top-level
	 * list is built. Otherwise elems is the path of the expanded row, with that row at index 0 and
	 * the top-level row last. The type of elems[0] picks the timing or sampling child builder.
	 */
	private Object[] collectElements(Object[] elems, boolean hasCheckOnly) {
		// Cleared on every request, root or child.
		dirty = false;
		if (elems == null) {
			// read tree table state
			hasRootElements = treeTable.hasActiveFilter();
			expandAllPaths = treeTable.hasMatchingFilter();

			// handle not started/stopped
			int code = 0;
			String message = null;
			// Without a session, the status code says why: 3 with the timing message when the CPU
			// mode preference is set, otherwise 2 with the sampling message.
			if (session == null) {
				if (ProfilerPreferencePage.getCpuMode()) {
					code = 3;
					message = NLSMessages.cpuViewNotSupportedTiming;
				} else {
					code = 2;
					message = NLSMessages.cpuViewNotSupportedSampling;
				}
				// With the real-time preference on, a source whose event for that code is enabled
				// gets code 6 and the real-CPU message instead; for example, CPU mode on with
				// event 3 enabled gives 6.
				if (ProfilerPreferencePage.getCpuUseRealTime()) {
					if (currentSource != null
							&& currentSource.isEventEnabled(code)) {
						code = 6;
						message = NLSMessages.cpuViewNotSupportedRealCpu;
					}
				}
			}
			// A non-null result replaces the data with status rows; when a session exists, the
			// code stays 0 and the message null.
			Object[] result = buildLabeledItems(code, message,
					session, notStartedMessages,
					NLSMessages.cpuViewNotStopped);
			if (result != null) {
				return result;
			}

			// build elements
			synchronized (methodFilter.getLock()) {
				// Built from methodFilter's table rather than from session, under the same lock
				// the child builders take.
				return buildElements(methodFilter
						.getTable());
			}
		}

		// get children
		if (elems[0] instanceof MethodStats) {
			// A top-level MethodStats searches its own call nodes.
			return filterNodeChildren((MethodStats) elems[0],
					elems, getTopLevelItems(), hasCheckOnly);
		} else if (elems[0] instanceof ProfileTreeNode) {
			// A ProfileTreeNode passes on the MethodStats it was created with, so the search runs
			// over that method's call nodes and the full path narrows it.
			ProfileTreeNode node = (ProfileTreeNode) elems[0];
			Object[] filterElems = getTopLevelItems();
			return filterNodeChildren(ProfileTreeNode.getRecord(node),
					elems, filterElems, hasCheckOnly);
		} else if (elems[0] instanceof MethodRecord) {
			// A top-level MethodRecord has no parent item; a PackageItem is both the parent of the
			// new rows and the deepest path element.
			return collectSamples(null, (MethodRecord) elems[0],
					elems, getTopLevelItems(), hasCheckOnly);
		} else if (elems[0] instanceof PackageItem) {
			return collectSamples((PackageItem) elems[0], null,
					elems, getTopLevelItems(), hasCheckOnly);
		}

		// Thread rows, the summary row and status labels have no children.
		return null;
	}

	/**
	 * Sets icons on the class, package and loader cells as a side effect and returns the
	 * name-column icon: the consume icon when the row has own time, otherwise the arrow icon.
	 * Thread rows take their icon from CpuCallTreeView, based on the thread's runTime.
	 */
	public Image getColumnImage(Object elem, TreeItem item) {
		if (elem instanceof MethodStats) {
			return CpuHotSpotsView.createNodeImage(item, (MethodStats) elem,
					showSystemThreads);
		} else if (elem instanceof ProfileTreeNode) {
			return CpuHotSpotsView.createBranchImage(item,
					(ProfileTreeNode) elem, showSystemThreads);
		} else if (elem instanceof ThreadNode) {
			return CpuCallTreeView.getNodeImage(
					(RealTimeSession) session, ThreadNode.node(
							(ThreadNode) elem).runTime);
		} else if (elem instanceof MethodRecord) {
			return CpuHotSpotsView.createCallImage(item, (MethodRecord) elem,
					showSystemThreads);
		} else if (elem instanceof PackageItem) {
			return CpuHotSpotsView.createRootImage(item,
					(PackageItem) elem, showSystemThreads);
		} else if (elem instanceof ElementWrapper) {
			return CpuCallTreeView.getNodeImage((RealTimeSession) session,
					(ElementWrapper.getElement((ElementWrapper) elem)).runTime);
		}
		// Status labels and the summary row use the shared image lookup.
		return ProfilerViewBase.getImage(elem);
	}

	/**
	 * Picks the formatter by element type. Names are qualified only when the preference is on and
	 * the package column is hidden, while parameters follow the preference alone. For example,
	 * with the preference on and the package column visible, the formatters get qualified=false
	 * and showParams=true.
	 */
	public String getColumnText(Object elem, Object propertyId, int col) {
		if (elem instanceof MethodStats) {
			return getNodeColumnText((MethodStats) elem, col,
					showQualifiedNames && columnTwoHidden,
					showQualifiedNames, columnOneHidden, showSystemThreads);
		} else if (elem instanceof ProfileTreeNode) {
			return CpuHotSpotsView.getBranchColumnText(
					(ProfileTreeNode) elem, col, showQualifiedNames
							&& columnTwoHidden,
					showQualifiedNames, columnOneHidden);
		} else if (elem instanceof ThreadNode) {
			return CpuHotSpotsView.getClassColumnText(
					(ThreadNode) elem, col);
		} else if (elem instanceof MethodRecord) {
			return CpuHotSpotsView.getCallColumnText((MethodRecord) elem,
					col, showQualifiedNames && columnTwoHidden,
					showQualifiedNames, columnOneHidden, showSystemThreads);
		} else if (elem instanceof PackageItem) {
			return CpuHotSpotsView.getRootColumnText(
					(PackageItem) elem, col, showQualifiedNames
							&& columnTwoHidden,
					showQualifiedNames, columnOneHidden);
		} else if (elem instanceof ElementWrapper) {
			return CpuHotSpotsView.getPackageColumnText(
					(ElementWrapper) elem, col);
		}
		// The summary row's figures come from the whole table, not from the rows listed.
		if (elem instanceof ViewTotal) {
			return CpuHotSpotsView.getSummaryText(
					(ViewTotal) elem, col, methodFilter
							.getTable());
		}
		// Status labels show their text in the name column only.
		if (col == 0) {
			return elem.toString();
		}
		return ""; //$NON-NLS-1$
	}

	public boolean isColumnSelected(Object element, Object prop, int col) {
		return true;
	}

	/**
	 * Numeric cell values; each per-type helper accepts only columns 4 to 7 and throws
	 * IllegalArgumentException for any other index. Rows of other types yield 0.
	 */
	public long getColumnValue(Object elem, Object propertyId, int col) {
		if (elem instanceof MethodStats) {
			return getNodeColumnValue(
					(MethodStats) elem, col, showSystemThreads);
		} else if (elem instanceof ProfileTreeNode) {
			return getBranchColumnValue((ProfileTreeNode) elem,
					col);
		} else if (elem instanceof ThreadNode) {
			return CpuHotSpotsView.getClassColumnValue(
					(ThreadNode) elem, col);
		} else if (elem instanceof MethodRecord) {
			return CpuHotSpotsView.getCallColumnValue((MethodRecord) elem,
					col, showSystemThreads);
		} else if (elem instanceof PackageItem) {
			return getRootColumnValue(
					(PackageItem) elem, col, showSystemThreads);
		} else if (elem instanceof ElementWrapper) {
			return CpuHotSpotsView.getPackageColumnValue(
					(ElementWrapper) elem, col);
		}
		return 0;
	}

	// -----------------------------------------------------------------------
	// Handlers
	// -----------------------------------------------------------------------
	@Override
	public void fillContextMenu(IMenuManager manager) {
		// Actions are offered only when exactly one row is selected.
		if (treeTable.getTree().getSelection().length != 1) {
			return;
		}

		Object data = treeTable.getTree().getSelection()[0]
				.getData();
		MethodRef handle = null;
		// Thread rows get the Go To submenu for their thread, while method rows only record their
		// MethodRef here.
		if (data instanceof ElementWrapper) {
			addGoToActions(manager, ElementWrapper.getElement((ElementWrapper) data).thread);
		} else if (data instanceof ThreadNode) {
			addGoToActions(manager, ThreadNode.node((ThreadNode) data).thread);
		} else if (data instanceof MethodStats) {
			handle = ((MethodStats) data).method;
		} else if (data instanceof ProfileTreeNode) {
			// Caller rows use their own frame from getNode, so the actions target the caller shown
			// rather than the hot spot above it.
			handle = ProfileTreeNode.getNode((ProfileTreeNode) data);
		} else if (data instanceof MethodRecord) {
			handle = ((MethodRecord) data).method;
		} else if (data instanceof PackageItem) {
			handle = ((PackageItem) data).pkg.method;
		}

		// methods without class and package names get no actions
		if (handle != null && handle.owner == null
				&& handle.name == null) {
			handle = null;
		}

		if (handle != null) {
			addGoToMethodActions(manager, handle);
			// The add-to-filters action appears only when isMethodAllowed accepts the method for
			// column 0.
			if (isMethodAllowed(
					handle, treeTable, 0)) {
				manager.add(new AddToMethodFiltersAction(
						handle, 1));
			}
		}
	}

	/**
	 * Builds the Go To submenu for a thread. The CPU call tree entry is always added, the bundles
	 * entry only when the source's statistics have CPU entries, and the threads entry only when
	 * those statistics have a cursor. A null thread adds nothing.
	 */
	private void addGoToActions(IMenuManager manager,
			ThreadInfo thread) {
		if (thread != null) {
			MenuManager subMenu = new MenuManager(
					NLSMessages.treeTableGoToAction);
			manager.add(subMenu);

			subMenu.add(new FindInCpuCallTreeAction(
					treeTable, thread));
			if (currentSource != null
					&& hasCpuEntries(currentSource.getStatistics())) {
				subMenu.add(new FindInBundlesCpuCallTreeAction(
						treeTable, thread));
			}
			if (currentSource != null
					&& currentSource.getStatistics().getCursor() != null) {
				subMenu.add(new FindInThreadsAction(
						treeTable, thread));
			}
		}
	}

	/**
	 * Adds a Go To entry for the memory call tree, holding a selection of just this method.
	 * Nothing is added when the filter has no buffer or its buffer is running. The check holds the
	 * filter lock, but the menu is built after the lock is released.
	 */
	private void addGoToMethodActions(IMenuManager manager,
			MethodRef handle) {
		// Add GoTo Filter action
		synchronized (methodFilter.getLock()) {
			MemorySession filterSet = methodFilter.getBuffer();
			if (filterSet == null || filterSet.isRunning()) {
				return;
			}
		}
		MenuManager subMenu = new MenuManager(
				NLSMessages.treeTableGoToAction);
		manager.add(subMenu);

		// add goto filter
		subMenu.add(new FindInMemCallTreeAction(treeTable,
				new MethodSelection(false, null, new MethodRef[] { handle })));
	}

	/**
	 * Resolves the row's method and, unless its class name is the unknown placeholder, passes the
	 * element to ShowSourceUtils.showSource. Thread and summary rows resolve no method and are
	 * ignored.
	 */
	@Override
	public void refreshItem(Object element, int column) {
		// determine the method of the element
		MethodRef frame = null;
		if (element instanceof MethodStats) {
			frame = ((MethodStats) element).method;
		} else if (element instanceof MethodRecord) {
			frame = ((MethodRecord) element).method;
		} else if (element instanceof ProfileTreeNode) {
			frame = ProfileTreeNode.getRecord((ProfileTreeNode) element).method;
		} else if (element instanceof PackageItem) {
			frame = ((PackageItem) element).pkg.method;
		}

		if (frame != null
				&& !TreeTableActions.isUnknownPlaceholder(frame.getClassFullName())) {
			ShowSourceUtils.showSource(1, element, null);
		}
	}

	/**
	 * Tooltips exist only for the name and class columns and only while names are shown short;
	 * they carry the fully qualified text. For sampling rows, an empty text means no tooltip.
	 */
	@Override
	public String getToolTip(Object element, Object prop, int col) {
		if (showQualifiedNames) {
			return null; // names are already shown in full
		}
		if (element instanceof MethodStats) {
			MethodStats node = (MethodStats) element;
			if (col == 0 || col == 1) {
				return getNodeColumnText(node, col, true, true,
						columnOneHidden, showSystemThreads);
			}
		} else if (element instanceof ProfileTreeNode) {
			ProfileTreeNode node = (ProfileTreeNode) element;
			if (col == 0 || col == 1) {
				return CpuHotSpotsView.getBranchColumnText(node, col, true, true,
						columnOneHidden);
			}
		} else if (element instanceof MethodRecord) {
			MethodRecord node = (MethodRecord) element;
			if (col == 0 || col == 1) {
				String text = CpuHotSpotsView.getCallColumnText(node, col, true,
						true, columnOneHidden, showSystemThreads);
				return "".equals(text) ? null : text;
			}
		} else if (element instanceof PackageItem) {
			PackageItem node = (PackageItem) element;
			if (col == 0 || col == 1) {
				String text = getRootColumnText(node, col, true, true,
						columnOneHidden);
				return "".equals(text) ? null : text;
			}
		}
		return null;
	}

	/**
	 * Records the new visibility, then forwards the class, package and loader columns (1, 2, 3) to
	 * handleColumnCommand as 0, 1 and 2; other columns report false.
	 */
	public boolean setSorted(int col, boolean visible) {
		onColumnVisibilityChanged(col, visible);
		if (col == 2 || col == 1 || col == 3) {
			return handleColumnCommand(treeTable, col - 1);
		}
		return false;
	}

	public boolean isChildVisible(Object dragData, Object targetData, Object opData,
			int opCode) {
		return true;
	}

	// -----------------------------------------------------------------------
	// IShowInSource/IShowInTarget implementation
	// -----------------------------------------------------------------------
	public ShowInContext getShowInContext() {
		// Uses the thread behind a selected thread row as Show In input; a model ThreadNode, a
		// view ThreadNode, a ThreadRecord and an ElementWrapper all qualify, and any other
		// selection gives no context.
		Object elem = getSelectedObject();
		Object input = null;
		if (elem instanceof com.zalnoren.profiler.calltree.ThreadNode) {
			input = ((com.zalnoren.profiler.calltree.ThreadNode) elem).thread;
		} else if (elem instanceof ThreadNode) {
			ThreadNode node = (ThreadNode) elem;
			input = ThreadNode.node(node).thread;
		} else if (elem instanceof ThreadRecord) {
			input = ((ThreadRecord) elem).thread;
		} else if (elem instanceof ElementWrapper) {
			ElementWrapper node = (ElementWrapper) elem;
			input = (ElementWrapper.getElement(node)).thread;
		}
		if (input != null) {
			return new ShowInContext(input, null);
		}
		return null;
	}

	/**
	 * Offers Show In targets only for thread rows, with the same conditions as addGoToActions: CPU
	 * call tree always, bundles view with CPU entries, threads view with a cursor. Any other
	 * selection gets an empty array.
	 */
	public String[] getShowInTargetIds() {
		Object elem = getSelectedObject();
		ArrayList ids = new ArrayList();
		if (elem instanceof com.zalnoren.profiler.calltree.ThreadNode
				|| elem instanceof ThreadNode
				|| (elem instanceof ThreadRecord)
				|| (elem instanceof ElementWrapper)) {
			ids.add(CpuCallTreeView.className);
			if (currentSource != null
					&& hasCpuEntries(currentSource.getStatistics())) {
				ids.add(BundlesCpuCallTreeView.className);
			}
			if (currentSource != null
					&& currentSource.getStatistics().getCursor() != null) {
				ids.add(ThreadsView.className);
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	// -----------------------------------------------------------------------
	// Tree element building helper methods.
	// -----------------------------------------------------------------------
	private Object[] buildElements(RealTimeSession data) {
		// Timing tables are read as SessionCpuTime; every other table is cast to CpuSampleSession.
		if (data instanceof SessionCpuTime) {
			return buildTimingElements((SessionCpuTime) data);
		} else {
			return buildSamplingElements((CpuSampleSession) data);
		}
	}

	/**
	 * Filter items read from the table; findFilterNode and findMethodNode turn them into the class
	 * filter and the set of loaders to keep. The build methods treat a null result as having no
	 * filter items.
	 */
	private Object[] getTopLevelItems() {
		return buildFilterItems(treeTable, 1, 3, 0);
	}

	/**
	 * Builds the timing top level: a ViewTotal row first, then one row per method, with the
	 * invocation and average columns shown. Without filters, each MethodStats is listed as is.
	 * With a class or loader filter, each method is replaced by a ProfileTreeNode that sums only
	 * the call nodes that pass.
	 */
	private Object[] buildTimingElements(SessionCpuTime data) {
		treeTable.setColumnHidden(6, false);
		treeTable.setColumnHidden(7, false);

		// Counts the methods that survive the system-thread check, before any filter; this count
		// goes into the ViewTotal.
		int total = 0;
		Object[] elems = getTopLevelItems();
		// When filter items exist, every listed row must pass matchesAll.
		hasRootElements = elems != null ? true : treeTable
				.hasActiveFilter();
		LimitedList classFilter = findFilterNode(elems);
		EntryList customFilter = findMethodNode(elems);
		int size = data.getMethodCount();
		ArrayList result = new ArrayList(size + 1);
		final Enumeration roots = data.getMethodEntries();
		while (roots.hasMoreElements()) {
			MethodStats entry = (MethodStats) roots.nextElement();
			// With system threads hidden, a method whose non-system total time is 0 is dropped.
			if (!showSystemThreads && entry.totalTime == 0) {
				continue;
			}
			total++;
			if (classFilter != null || customFilter != null) {
				boolean matches = false;
				// The aggregated row starts from the method and its stats, then sums only the kept
				// call nodes.
				ProfileTreeNode rootNode = new ProfileTreeNode(
						entry.method, entry);
				MethodNode[] calls = entry
						.getVisibleNodes(showSystemThreads);
				if (calls == null) {
					// A method without visible call nodes is skipped, though it was already
					// counted in total.
					continue;
				}
				for (int j = 0; j < calls.length; j++) {
					MethodNode node = calls[j];
					// A call is dropped when the class filter excludes it or any of its callers;
					// with a loader filter, it must also have a loader, taken from its own frame
					// or the nearest caller with one, in the set.
					if (classFilter != null
							&& (isExcludedNode(classFilter,
									node) || hasExcludedAncestor(
									classFilter, node))) {
						continue;
					}
					if (customFilter == null
							|| matchesFilter(
									node, customFilter)) {
						matches = true;
						ProfileTreeNode.accumulate(rootNode,
								node);
					}
				}
				// The aggregated row needs at least one kept call, a match when row filtering is
				// active, and non-zero own time under a class filter.
				if (matches
						&& (!hasRootElements || treeTable
								.matchesAll(rootNode, null))
						&& (classFilter == null || ProfileTreeNode
								.getSelfCount(rootNode) != 0)) {
					result.add(rootNode);
				}
			} else {
				if (!hasRootElements || treeTable.matchesAll(entry, null)) {
					result.add(entry);
				}
			}
		}
		// Index 0 is reserved for the summary row.
		result.add(0, new ViewTotal(total));
		return result.toArray();

	}

	/**
	 * Builds caller rows for a timing row. For each call node of data, findMatchingNode climbs
	 * from the call to the node matching path[0]; that node's caller becomes the grouping key,
	 * giving one ProfileTreeNode per caller method or one ThreadNode per thread root. Each group
	 * sums the hot spot's own call nodes, so the figures stay those of the hot spot along that
	 * path.
	 */
	private Object[] filterNodeChildren(MethodStats data, Object[] path,
			Object[] filterElems, boolean firstLevelOnly) {
		synchronized (methodFilter.getLock()) {
			// determine filters
			LimitedList classFilter = findFilterNode(filterElems);
			EntryList customFilter = findMethodNode(filterElems);

			// process children
			Object[] elems = null;
			MethodNode[] children = data
					.getVisibleNodes(showSystemThreads);
			if (children == null) {
				return null;
			}
			// iterate children
			IdentityHashMap result = new IdentityHashMap();
			for (int i = 0; i < children.length; i++) {
				MethodNode call = children[i];
				MethodNode lastCall = call;
				// A one-element path is the top-level row itself, which every call node matches.
				if (path.length > 1) {
					// check whether current node corresponds to the path
					lastCall = findMatchingNode(call, path);
					if (lastCall == null) {
						continue;
					}
				}
				// check whether current node corresponds to the filter
				if (classFilter != null
						&& hasExcludedAncestor(classFilter,
								lastCall)) {
					// An excluded caller sits above the matched node, so this call is dropped.
					continue;
				}
				// The loader test uses the hot spot's call node, not the matched caller.
				if (customFilter == null
						|| matchesFilter(call, customFilter)) {
					accumulateNode(result, call, lastCall, data);
				}
				// One group is enough for a has-children check unless the table wants all paths
				// expanded.
				if (firstLevelOnly && !expandAllPaths
						&& result.size() > 0) {
					break;
				}
			}

			// return result
			elems = result.values().toArray();
			// IdentityHashMap values come out in no defined order before trimResults limits them.
			return trimResults(elems);
		}
	}

	/**
	 * Walks the caller chain starting above start; reaching a non-call element such as a thread
	 * root ends the walk with false. For the chain thread root -> a -> b -> start, with only b
	 * excluded, the walk returns true at b.
	 */
	private static boolean hasExcludedAncestor(LimitedList filter,
			MethodNode start) {
		Object element = start.parent;
		while (element != null) {
			// the chain of callers ends at a non-call element
			if (!(element instanceof MethodNode)) {
				return false;
			}
			// Process call node
			MethodNode call = (MethodNode) element;
			// Check whether it's filtered
			if (isExcludedNode(filter, call)) {
				return true;
			}
			element = call.parent;
		}
		return false;
	}

	/**
	 * A call without stats is excluded unless it sits directly under a thread root; otherwise the
	 * class filter decides on its method.
	 */
	private static boolean isExcludedNode(LimitedList filter,
			MethodNode call) {
		if (call.stats == null) {
			return !(call.parent instanceof com.zalnoren.profiler.calltree.ThreadNode);
		}
		return matchesFilter(filter, call.stats.method);
	}

	/**
	 * Matches path against the caller chain of lastNode: path[length-1] against lastNode itself,
	 * then each earlier element against the next caller up. It returns the node matched to
	 * path[0], or null on a mismatch or when the chain ends early. For path [c, b, a], with a
	 * called by b and b called by c, the node for c is returned.
	 */
	private static MethodNode findMatchingNode(
			MethodNode lastNode, Object[] path) {
		MethodRef matchFrame;
		MethodNode matchNode = lastNode;
		for (int i = path.length - 1; i >= 0; i--) {
			// extract path data
			matchFrame = null;
			if (path[i] instanceof ProfileTreeNode) {
				ProfileTreeNode branch = (ProfileTreeNode) path[i];
				matchFrame = ProfileTreeNode.getNode(branch);
			} else if (path[i] instanceof MethodStats) {
				MethodStats node = (MethodStats) path[i];
				matchFrame = node.method;
			}

			// check whether data match
			if ((matchNode.stats == null && matchFrame != null)
					|| matchFrame != matchNode.stats.method) {
				matchNode = null;
				break;
			} else if (i > 0) {
				// goto next node
				if (!(matchNode.parent instanceof MethodNode)) {
					matchNode = null;
					break;
				}
				matchNode = (MethodNode) matchNode.parent;
			}
		}
		return matchNode;
	}

	/**
	 * Calls without stats never match; others match when the loader found by loaderOf is in the
	 * set.
	 */
	private static boolean matchesFilter(
			MethodNode call, EntryList customFilter) {
		if (call.stats == null) {
			return false;
		}
		return customFilter.contains(loaderOf(call));
	}

	// calls without a usable frame take the loader of their caller
	private static LoaderInfo loaderOf(Object element) {
		// Recursion climbs parents until a frame has a loader; reaching a non-call element such as
		// a thread root yields null, which is then passed to contains as is.
		if (element instanceof MethodNode) {
			MethodNode call = (MethodNode) element;
			if (call.stats == null) {
				return loaderOf(call.parent);
			}
			LoaderInfo loader = LoaderInfo.loaderOf(call.stats.method);
			if (loader == null) {
				return loaderOf(call.parent);
			}
			return loader;
		}
		return null;
	}

	/**
	 * Adds one hot-spot call to the group chosen by the caller of match. A caller without stats
	 * counts toward its thread when it sits directly under a thread root, and is dropped
	 * otherwise. A caller with stats is grouped by method identity, and each new ProfileTreeNode
	 * carries root as its record. A parent that is not a call node is taken as a thread root.
	 */
	private static void accumulateNode(IdentityHashMap result,
			MethodNode call,
			MethodNode match, MethodStats root) {
		Object node = match.parent;
		if (node instanceof MethodNode) {
			MethodNode caller = (MethodNode) node;
			if (caller.stats == null) {
				if (caller.parent instanceof com.zalnoren.profiler.calltree.ThreadNode) {
					accumulateLeaf(result, call, caller.parent);
				}
				return;
			}
			MethodRef frame = caller.stats.method;
			ProfileTreeNode methodNode = (ProfileTreeNode) result
					.get(frame);
			if (methodNode == null) {
				methodNode = new ProfileTreeNode(frame, root);
				result.put(frame, methodNode);
			}
			ProfileTreeNode.accumulate(methodNode, call);
		} else {
			accumulateLeaf(result, call, node);
		}
	}

	/**
	 * The node must be a model ThreadNode. The map key is that model node and the value is the
	 * view ThreadNode wrapping it; sharing the identity map with MethodRef keys works because the
	 * keys are different objects.
	 */
	private static void accumulateLeaf(IdentityHashMap result,
			MethodNode call, Object node) {
		com.zalnoren.profiler.calltree.ThreadNode thread = (com.zalnoren.profiler.calltree.ThreadNode) node;
		ThreadNode threadNode = (ThreadNode) result
				.get(thread);
		if (threadNode == null) {
			threadNode = new ThreadNode(thread);
			result.put(thread, threadNode);
		}
		ThreadNode.addCall(threadNode, call);
	}

	/**
	 * Sampling counterpart of buildTimingElements, which hides the invocation and average columns
	 * that sampling rows fill with 0 or a fixed text. Without filters, each MethodRecord is
	 * listed. With filters, each method found at frame 0 of some passing trace becomes a
	 * PackageItem whose totals are the sums of its first-level children.
	 */
	private Object[] buildSamplingElements(CpuSampleSession data) {
		treeTable.setColumnHidden(6, true);
		treeTable.setColumnHidden(7, true);

		int total = 0;
		Object[] elems = getTopLevelItems();
		hasRootElements = elems != null ? true : treeTable
				.hasActiveFilter();
		LimitedList classFilter = findFilterNode(elems);
		EntryList customFilter = findMethodNode(elems);
		int size = data.getMethodCount();
		ArrayList result = new ArrayList(size + 1);

		IdentityHashMap roots = null;
		Enumeration calls = data.getMethods();
		while (calls.hasMoreElements()) {
			MethodRecord node = (MethodRecord) calls
					.nextElement();
			// With system threads hidden, sampled methods with no non-system time are skipped.
			if (!showSystemThreads && node.totalTime == 0) {
				continue;
			}
			total++;
			// The root map is built once, when the first method passes the system check, and
			// reused for the rest of the loop.
			if (roots == null) {
				roots = new IdentityHashMap();
				collectRoots(data.getTraces(), roots, classFilter,
						customFilter);
			}
			if (classFilter != null || customFilter != null) {
				// Only methods found at frame 0 of a trace that passes both filters get an
				// aggregated row.
				if (isMappedRoot(node, roots)) {
					PackageItem data2 = new PackageItem(
							node, null);
					// Children are computed with firstLevelOnly false, so every matching trace is
					// counted in the sums.
					Object[] calls2 = collectSamples(data2, null,
							new Object[] { data2 }, elems, false);
					if (calls2 != null) {
						for (int j = 0; j < calls2.length; j++) {
							// first holds total time and second own time, as getRootColumnText
							// shows them.
							ViewItem calc = (ViewItem) calls2[j];
							data2.second += calc.second;
							data2.first += calc.first;
						}
						if (!hasRootElements
								|| treeTable.matchesAll(data2, null)) {
							// Under a class filter, a row without own time is dropped.
							if (classFilter == null || data2.second != 0) {
								result.add(data2);
							}
						}
					}
				}
			} else {
				if (!hasRootElements || treeTable.matchesAll(node, null)) {
					result.add(node);
				}
			}
		}
		result.add(0, new ViewTotal(total));

		return result.toArray();
	}

	/**
	 * Maps the frame-0 method of each trace that passes the class filter and the loader set to
	 * itself. Empty traces are skipped, and once a method is mapped, later traces starting with it
	 * are not checked again.
	 */
	private static void collectRoots(Enumeration entries,
			IdentityHashMap result, LimitedList classes, EntryList custom) {
		while (entries.hasMoreElements()) {
			CpuSampleTrace entry = (CpuSampleTrace) entries.nextElement();
			FrameInfo[] seq = entry.frames;
			if (seq == null || seq.length == 0) {
				continue;
			}
			MethodRef frame = seq[0].method;
			if (result.get(frame) != null) {
				continue;
			}
			if (!matchesAnyFilter(classes, seq)
					&& matchesMethod(custom, LoaderInfo
							.fromFrames(seq))) {
				result.put(frame, frame);
			}
		}
	}

	/**
	 * True only for a method present in the roots map; a null method is never a root.
	 */
	private static boolean isMappedRoot(MethodRecord node, IdentityHashMap roots) {
		MethodRef frame = node.method;
		if (frame != null && roots.get(frame) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds sampling child rows by scanning every trace of methodFilter's table under its lock.
	 * parent is the expanded PackageItem, or null for a top-level MethodRecord, which is passed as
	 * node. Tables other than CpuSampleSession give no rows.
	 */
	private Object[] collectSamples(PackageItem parent,
			MethodRecord node, Object[] path, Object[] filterElems,
			boolean firstLevelOnly) {
		Object[] elems = null;
		synchronized (methodFilter.getLock()) {
			IdentityHashMap result = new IdentityHashMap();
			RealTimeSession data2 = methodFilter
					.getTable();
			if (data2 instanceof CpuSampleSession) {
				CpuSampleSession data = (CpuSampleSession) data2;
				LimitedList classFilter = findFilterNode(filterElems);
				EntryList customFilter = findMethodNode(filterElems);
				Enumeration traces = data.getTraces();
				while (traces.hasMoreElements()) {
					CpuSampleTrace trace = (CpuSampleTrace) traces
							.nextElement();
					// With system threads hidden, their traces are ignored.
					if (!showSystemThreads && trace.thread.isSystemThread()) {
						continue;
					}
					accumulateSample(result, data, trace,
							parent, node, path, classFilter, customFilter);
					// As in filterNodeChildren, a has-children check stops after the first row
					// unless all paths are to be expanded.
					if (firstLevelOnly && !expandAllPaths
							&& result.size() > 0) {
						break;
					}
				}
			}
			elems = result.values().toArray();
			return trimResults(elems);
		}
	}

	/**
	 * Finds each offset at which path occurs in the trace and counts the frame just past it.
	 * Offset 0 is tried directly; further offsets come from the children positions of the record
	 * behind path[0], each idx giving a root offset of idx - path.length + 1. For example, path
	 * length 2 and idx 3 give offset 2, so frames 2 and 3 are checked and frame 4 is counted.
	 */
	private static void accumulateSample(IdentityHashMap result, CpuSampleSession data,
			CpuSampleTrace trace,
			PackageItem parent, MethodRecord node, Object[] path, LimitedList classFilter,
			EntryList customFilter) {
		FrameInfo[] seq = trace.frames;
		int seqLen = seq.length;
		// can process only non-empty traces
		if (seqLen <= 0) {
			return;
		}
		// add roots
		if (path.length <= seqLen) {
			// Offset 0 only fits when the whole path lies within the trace; later offsets fit
			// because their idx is below the trace length.
			accumulateFrames(data, result, trace, parent, seq, path,
					0, classFilter, customFilter);
		}
		// lookup for the path suffixes
		SortedIntSet data2 = parent == null ? node.children
				: parent.pkg.children;
		if (data2 == null) {
			return;
		}
		int dataLen = data2.size();
		for (int i = 0; i < dataLen; i++) {
			int idx = data2.get(i);
			// Positions in the list are taken to be ascending, so the first one at or past the
			// trace length ends the scan.
			if (idx >= seqLen) {
				break;
			}
			// idx is where path[0] would sit, so the top-level method would be path.length - 1
			// frames earlier; offset 0 was already tried above, and negative offsets do not fit.
			int seqOff = idx - path.length + 1;
			if (seqOff >= seqLen) {
				break;
			} else if (seqOff <= 0) {
				continue;
			}
			accumulateFrames(data, result, trace, parent, seq, path,
					seqOff, classFilter, customFilter);
		}
	}

	/**
	 * Checks that path sits in the trace from seqOff: the top-level method at seq[seqOff] and each
	 * deeper path element at the next index. The filters then decide on the trace, and the frame
	 * past the path is counted. Own time is counted only when the path starts at frame 0.
	 */
	private static void accumulateFrames(CpuSampleSession data, IdentityHashMap result,
			CpuSampleTrace trace,
			PackageItem parent, FrameInfo[] seq, Object[] path, int seqOff,
			LimitedList classFilter, EntryList customFilter) {
		// extract and check last node in path
		Object lastNode = path[path.length - 1];
		MethodRef lastFrame = null;
		if (lastNode instanceof MethodRecord) {
			lastFrame = ((MethodRecord) lastNode).method;
		} else if (lastNode instanceof PackageItem) {
			lastFrame = ((PackageItem) lastNode).pkg.method;
		}
		if (lastFrame == null || seq[seqOff].method != lastFrame) {
			return;
		}

		// check other nodes in path
		for (int i = 1; i < path.length; i++) {
			// Every path element except the top-level one is a PackageItem created by
			// getOrCreateSample.
			PackageItem pathNode = (PackageItem) path[path.length
					- i - 1];
			if (seq[seqOff + i].method != pathNode
					.pkg.method) {
				return;
			}
		}

		// check filters
		if (matchesAnyFilter(classFilter, seq)) {
			return;
		}
		// Both filters look at the whole trace, not only at the matched frames.
		if (!matchesMethod(customFilter, LoaderInfo
				.fromFrames(seq))) {
			return;
		}

		// accumulate data
		accumulateCounts(data, result, trace, parent, seq,
				path.length + seqOff, seqOff == 0 ? true : false);
	}

	/**
	 * Adds the trace's duration to the row for the frame at seqIdx or, when the path reaches the
	 * end of the trace, to a row for its thread. first always grows; second grows only when
	 * isLeaf. For trace [a, b] of duration 10, path [a] at offset 0 adds 10 to both figures of b's
	 * row; expanding b (path [b, a]) reaches the end, so the thread row gets both 10s.
	 */
	private static void accumulateCounts(CpuSampleSession data, IdentityHashMap result,
			CpuSampleTrace trace,
			PackageItem parent, FrameInfo[] seq, int seqIdx, boolean isLeaf) {
		if (seqIdx < seq.length) {
			MethodRecord sample = data.getOrCreateMethod(seq[seqIdx].method);
			PackageItem node = getOrCreateSample(
					result, sample, parent);
			node.first += trace.duration;
			if (isLeaf) {
				node.second += trace.duration;
			}
		} else {
			ThreadRecord sample = data
					.getOrCreateThread(trace.thread);
			ElementWrapper node = getOrCreateCount(result,
					sample);
			node.first += trace.duration;
			if (isLeaf) {
				node.second += trace.duration;
			}
		}
	}

	/**
	 * One PackageItem per MethodRecord per request, found by identity and linked to the expanded
	 * item.
	 */
	private static PackageItem getOrCreateSample(IdentityHashMap result, MethodRecord sample, PackageItem parent) {
		PackageItem node = (PackageItem) result.get(sample);
		if (node == null) {
			node = new PackageItem(sample, parent);
			result.put(sample, node);
		}
		return node;
	}

	/**
	 * One ElementWrapper per ThreadRecord per request, found by identity.
	 */
	private static ElementWrapper getOrCreateCount(IdentityHashMap result, ThreadRecord thread) {
		ElementWrapper node = (ElementWrapper) result
				.get(thread);
		if (node == null) {
			node = new ElementWrapper(thread);
			result.put(thread, node);
		}
		return node;
	}

	/**
	 * The table decides how many leading rows to keep. With 10 rows, a result of 4 returns a new
	 * array of the first 4, 10 returns the same array, and 0 returns null, as does an empty input,
	 * so an empty level reports no children.
	 */
	private Object[] trimResults(Object[] results) {
		if (results == null || results.length == 0) {
			return null;
		}

		int limitIdx = treeTable.filterItems(results, null, 0);
		if (limitIdx == results.length) {
			return results;
		} else if (limitIdx == 0) {
			return null;
		} else {
			Object[] newResults = new Object[limitIdx];
			System.arraycopy(results, 0, newResults, 0, limitIdx);
			return newResults;
		}
	}

	// -----------------------------------------------------------------------
	// Label provider helper methods.
	// -----------------------------------------------------------------------
	private static Image createNodeImage(TreeItem item, MethodStats node, boolean showAllCalls) {
		// The class, package and loader cells always get their icons here.
		item.setImage(1,
				UIImage.getImage("icons/obj16/class_obj.gif"));
		item.setImage(2,
				UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		item.setImage(3,
				UIImage.getImage("icons/obj16/bundle_obj.gif"));
		// System own time counts only when showAllCalls is set; ownTime 0 and sysOwnTime 5 give
		// the arrow icon with system threads hidden and the consume icon when they are shown.
		int invs = node.ownTime;
		if (showAllCalls) {
			invs += node.sysOwnTime;
		}
		return UIImage.getImage(invs > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	/**
	 * Aggregated timing rows pick the icon from their summed own count.
	 */
	private static Image createBranchImage(TreeItem item,
			ProfileTreeNode methodNode, boolean showAllCalls) {
		item.setImage(1,
				UIImage.getImage("icons/obj16/class_obj.gif"));
		item.setImage(2,
				UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		item.setImage(3,
				UIImage.getImage("icons/obj16/bundle_obj.gif"));
		return UIImage.getImage((ProfileTreeNode.getSelfCount(methodNode)) > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	private static Image createCallImage(TreeItem item, MethodRecord node,
			boolean showAllCalls) {
		// Methods with neither owner nor name leave the class, package and loader cells without
		// icons.
		if (node.method.owner != null
				|| node.method.name != null) {
			item.setImage(1,
					UIImage.getImage("icons/obj16/class_obj.gif"));
			item.setImage(2,
					UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
			item.setImage(3,
					UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		int invs = node.ownTime;
		if (showAllCalls) {
			invs += node.sysOwnTime;
		}
		return UIImage.getImage(invs > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	private static Image createRootImage(TreeItem item,
			PackageItem node, boolean showAllCalls) {
		if (node.pkg.method.owner != null
				|| node.pkg.method.name != null) {
			item.setImage(1,
					UIImage.getImage("icons/obj16/class_obj.gif"));
			item.setImage(2,
					UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
			item.setImage(3,
					UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		// Own time here is the summed second figure, which already reflects the traces admitted
		// when the row was built.
		int invs = node.second;
		return UIImage.getImage(invs > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	// -----------------------------------------------------------------------
	// Label provider implementation
	// -----------------------------------------------------------------------
	private static String getSummaryText(ViewTotal value, int col, RealTimeSession data) {
		// The total-time column shows the table's callCount; the own-time column shows
		// realTimeTicks when real time is available and a not-available text otherwise. Other
		// cells are blank, and an unknown index throws.
		switch (col) {
		case 0: // name
			return value.toString();
		case 1: // class
			return "";
		case 2: // package
			return "";
		case 3: // loader
			return "";
		case 4: // total time
			return ProfilerUtils.numberFormat.format(data.callCount);
		case 5: // own time
			if (data.hasRealTime()) {
				return ProfilerUtils.numberFormat.format(data.realTimeTicks);
			}
			return NLSMessages.abstractViewNA;
		case 6: // invocations
			return "";
		case 7: // average time
			return "";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Time columns add the system figures when showAllCalls is set, and the average uses integer
	 * division. For example, totalTime 900, sysTotalTime 100, invCount 3 and sysInvCount 1 give
	 * 300 with system threads hidden and 250 with them shown.
	 */
	private static String getNodeColumnText(MethodStats node, int col, boolean qualified,
			boolean showParams, boolean ignoreLines, boolean showAllCalls) {
		switch (col) {
		case 0: // name
			return node.method.format(qualified, showParams,
					ignoreLines, true);
		case 1: // class
			return (qualified ? node.method.getClassFullName() : node
					.method.getClassSimpleName());
		case 2: // package
			return MethodRef.packageOf(node.method);
		case 3: // loader
			return MethodRef.loaderOf(node.method);
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.totalTime
					+ (showAllCalls ? node.sysTotalTime : 0));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.ownTime
					+ (showAllCalls ? node.sysOwnTime : 0));
		case 6: // invocations
			return ProfilerUtils.numberFormat
					.format((node.invCount + (showAllCalls ? node.sysInvCount
							: 0)));
		case 7: // average time
			return ProfilerUtils.numberFormat
					.format((node.totalTime + (showAllCalls ? node.sysTotalTime
							: 0))
							/ (node.invCount + (showAllCalls ? node.sysInvCount : 0)));
		}

		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Text for an aggregated timing row, taken from its own frame and summed counts; the average
	 * is the total count divided by the call count in integer arithmetic.
	 */
	private static String getBranchColumnText(ProfileTreeNode node, int col,
			boolean qualified, boolean showParams, boolean ignoreLines) {
		switch (col) {
		case 0: // name
			return ProfileTreeNode.getNode(node).format(qualified,
					showParams, ignoreLines, true);
		case 1: // class
			return (qualified ? ProfileTreeNode.getNode(node)
					.getClassFullName() : ProfileTreeNode.getNode(node).getClassSimpleName());
		case 2: // package
			return MethodRef.packageOf(ProfileTreeNode.getNode(node));
		case 3: // loader
			return MethodRef.loaderOf(ProfileTreeNode.getNode(node));
		case 4: // total time
			return ProfilerUtils.numberFormat.format(ProfileTreeNode
					.getTotalCount(node));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(ProfileTreeNode
					.getSelfCount(node));
		case 6: // invocations
			return ProfilerUtils.numberFormat.format(ProfileTreeNode
					.getCallCount(node));
		case 7: // average time
			return ProfilerUtils.numberFormat.format(ProfileTreeNode
					.getTotalCount(node)
					/ ProfileTreeNode.getCallCount(node));
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Thread rows fill only the name and numeric columns; the average is 0 when the count is 0,
	 * and total 50 with count 4 gives 12.
	 */
	private static String getClassColumnText(ThreadNode node, int col) {
		switch (col) {
		case 0: // name
			return (ThreadNode.node(node)).toString();
		case 1: // class
			return "";
		case 2: // package
			return "";
		case 3: // loader
			return "";
		case 4: // total time
			return ProfilerUtils.numberFormat.format(ThreadNode.totalTime(node));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(ThreadNode.selfTime(node));
		case 6: // invocations
			return ProfilerUtils.numberFormat.format(ThreadNode.count(node));
		case 7: // average time
			return ProfilerUtils.numberFormat
					.format(ThreadNode.count(node) == 0 ? 0
							: ThreadNode.totalTime(node)
									/ ThreadNode.count(node));
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Text for a top-level sampling row. A method with neither owner nor name shows the
	 * unknown-method message and blank class, package and loader cells. Samples carry no
	 * invocation data, so columns 6 and 7 show a fixed text.
	 */
	private static String getCallColumnText(MethodRecord node, int col,
			boolean qualified, boolean showParams, boolean ignoreLines,
			boolean showAllCalls) {
		switch (col) {
		case 0: // name
			if (node.method.owner == null
					&& node.method.name == null) {
				return NLSMessages.cpuCallTreeViewUnknownClassMethod;
			}
			return node.method.format(qualified, showParams,
					ignoreLines, true);
		case 1: // class
			if (node.method.owner == null
					&& node.method.name == null) {
				return "";
			}
			return (qualified ? node.method.getClassFullName() : node
					.method.getClassSimpleName());
		case 2: // package
			if (node.method.owner == null
					&& node.method.name == null) {
				return "";
			}
			return MethodRef.packageOf(node.method);
		case 3: // loader
			if (node.method.owner == null
					&& node.method.name == null) {
				return "";
			}
			return MethodRef.loaderOf(node.method);
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.totalTime
					+ (showAllCalls ? node.sysTotalTime : 0));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.ownTime
					+ (showAllCalls ? node.sysOwnTime : 0));
		case 6: // invocations
		case 7: // average time
			return "Unused";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Same layout for aggregated sampling rows, with total and own time taken from first and
	 * second.
	 */
	private static String getRootColumnText(PackageItem node, int col,
			boolean qualified, boolean showParams, boolean ignoreLines) {
		switch (col) {
		case 0: // name
			if (node.pkg.method.owner == null
					&& node.pkg.method.name == null) {
				return NLSMessages.cpuCallTreeViewUnknownClassMethod;
			}
			return node.pkg.method.format(qualified,
					showParams, ignoreLines, true);
		case 1: // class
			if (node.pkg.method.owner == null
					&& node.pkg.method.name == null) {
				return "";
			}
			return (qualified ? node.pkg.method
					.getClassFullName() : node.pkg.method.getClassSimpleName());
		case 2: // package
			if (node.pkg.method.owner == null
					&& node.pkg.method.name == null) {
				return "";
			}
			return MethodRef.packageOf(node.pkg.method);
		case 3: // loader
			if (node.pkg.method.owner == null
					&& node.pkg.method.name == null) {
				return "";
			}
			return MethodRef.loaderOf(node.pkg.method);
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.first);
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.second);
		case 6: // invocations
		case 7: // average time
			return "Unused";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Sampling thread rows show the thread record's text and their summed times; the invocation
	 * and average cells stay blank.
	 */
	private static String getPackageColumnText(ElementWrapper node, int col) {
		switch (col) {
		case 0: // name
			return (ElementWrapper.getElement(node)).toString();
		case 1: // class
			return "";
		case 2: // package
			return "";
		case 3: // loader
			return "";
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.first);
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.second);
		case 6: // invocations
		case 7: // average time
			return "";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Numeric counterpart of getNodeColumnText, with the same system-figure rule and integer
	 * average.
	 */
	private static long getNodeColumnValue(MethodStats node, int col, boolean showAllCalls) {
		switch (col) {
		case 4: // total time
			return node.totalTime
					+ (showAllCalls ? node.sysTotalTime : 0);
		case 5: // own time
			return node.ownTime
					+ (showAllCalls ? node.sysOwnTime : 0);
		case 6: // invocations
			return (node.invCount + (showAllCalls ? node.sysInvCount : 0));
		case 7: // average time
			return (node.totalTime + (showAllCalls ? node.sysTotalTime : 0))
					/ (node.invCount + (showAllCalls ? node.sysInvCount : 0));
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Numeric counterpart of getBranchColumnText.
	 */
	private static long getBranchColumnValue(ProfileTreeNode node, int col) {
		switch (col) {
		case 4: // total time
			return ProfileTreeNode.getTotalCount(node);
		case 5: // own time
			return ProfileTreeNode.getSelfCount(node);
		case 6: // invocations
			return ProfileTreeNode.getCallCount(node);
		case 7: // average time
			return ProfileTreeNode.getTotalCount(node)
					/ ProfileTreeNode.getCallCount(node);
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Numeric counterpart of getClassColumnText, with the same zero-count guard.
	 */
	private static long getClassColumnValue(ThreadNode node, int col) {
		switch (col) {
		case 4: // total time
			return ThreadNode.totalTime(node);
		case 5: // own time
			return ThreadNode.selfTime(node);
		case 6: // invocations
			return ThreadNode.count(node);
		case 7: // average time
			return ThreadNode.count(node) == 0 ? 0
					: ThreadNode.totalTime(node)
							/ ThreadNode.count(node);
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Sampling rows have no invocation data, so columns 6 and 7 yield 0.
	 */
	private static long getCallColumnValue(MethodRecord node, int col, boolean showAllCalls) {
		switch (col) {
		case 4: // total time
			return node.totalTime
					+ (showAllCalls ? node.sysTotalTime : 0);
		case 5: // own time
			return node.ownTime
					+ (showAllCalls ? node.sysOwnTime : 0);
		case 6: // invocations
		case 7: // average time
			return 0;
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Reads first and second, which already contain only the traces admitted when the row was
	 * built.
	 */
	private static long getRootColumnValue(PackageItem node, int col, boolean showAllCalls) {
		switch (col) {
		case 4: // total time
			return node.first;
		case 5: // own time
			return node.second;
		case 6: // invocations
		case 7: // average time
			return 0;
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	/**
	 * Thread totals from sampling traces; columns 6 and 7 yield 0.
	 */
	private static long getPackageColumnValue(ElementWrapper node, int col) {
		switch (col) {
		case 4: // total time
			return node.first;
		case 5: // own time
			return node.second;
		case 6: // invocations
		case 7: // average time
			return 0;
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}
}
