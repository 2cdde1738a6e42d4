package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.Profile;
import com.zalnoren.profiler.model.data.SessionData;
import com.zalnoren.profiler.model.data.cpu.CpuData;
import com.zalnoren.profiler.model.data.cpu.sampling.SampleTrace;
import com.zalnoren.profiler.model.data.cpu.sampling.SampledMethod;
import com.zalnoren.profiler.model.data.cpu.sampling.SampledThread;
import com.zalnoren.profiler.model.data.cpu.sampling.SamplingData;
import com.zalnoren.profiler.calltree.CallNode;
import com.zalnoren.profiler.model.data.cpu.timing.MethodEntry;
import com.zalnoren.profiler.model.data.cpu.timing.ThreadRoot;
import com.zalnoren.profiler.model.data.cpu.timing.TimingData;
import com.zalnoren.profiler.model.data.filter.FilterSet;
import com.zalnoren.profiler.model.stack.ClassLoaderRef;
import com.zalnoren.profiler.model.stack.MethodRef;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.model.stack.ThreadRef;
import com.zalnoren.profiler.ui.ProfilingTarget;
import com.zalnoren.profiler.ui.TargetRegistry;
import com.zalnoren.profiler.ui.actions.navigation.FilterMethodAction;
import com.zalnoren.profiler.ui.actions.navigation.GoToBundlesAction;
import com.zalnoren.profiler.ui.actions.navigation.GoToCallTreeAction;
import com.zalnoren.profiler.ui.actions.navigation.GoToFilterAction;
import com.zalnoren.profiler.ui.actions.navigation.GoToThreadsAction;
import com.zalnoren.profiler.ui.actions.navigation.OpenSourceAction;
import com.zalnoren.profiler.ui.actions.navigation.SourceLookup;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.ClassFilter;
import com.zalnoren.profiler.ui.table.ColumnSorter;
import com.zalnoren.profiler.ui.table.CustomFilter;
import com.zalnoren.profiler.ui.tree.MessageElement;
import com.zalnoren.profiler.ui.tree.MethodPath;
import com.zalnoren.profiler.ui.tree.TotalElement;
import com.zalnoren.profiler.ui.tree.TreeColumn;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.tree.TreeTableModel;
import com.zalnoren.profiler.ui.tree.TreeTableProvider;
import com.zalnoren.profiler.util.IntList;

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

public final class CpuHotSpotsView extends AbstractSessionView implements TreeTableProvider,
		IShowInSource, IShowInTargetList {
	public static final String viewId = CpuHotSpotsView.class.getName();
	private static final Object[] notStartedMessages = new Object[] { new MessageElement(
			NLSMessages.cpuViewNotStarted) };

	private static final TreeColumn[] columns = {
			new TreeColumn(NLSMessages.cpuCallTreeViewColName, 600,
					0, true),
			new TreeColumn(NLSMessages.cpuCallTreeViewColClass, 150,
					0, false),
			new TreeColumn(NLSMessages.cpuCallTreeViewColPackage, 150,
					0, false),
			new TreeColumn(NLSMessages.cpuCallTreeViewColLoader, 150,
					0, false),
			new TreeColumn(NLSMessages.cpuCallTreeViewColTime, 80, 1,
					true),
			new TreeColumn(NLSMessages.cpuCallTreeViewColOwnTime, 100,
					1, true),
			new TreeColumn(NLSMessages.cpuCallTreeViewColInv, 80, 1,
					true),
			new TreeColumn(NLSMessages.cpuCallTreeViewColAvgTime, 100,
					1, false) };
	private static final ColumnSorter[] columnSorters = new ColumnSorter[] { new ColumnSorter(5),
			new ColumnSorter(5) };
	private static final TreeTableModel tableModel = new TreeTableModel(columns,
			columnSorters, true, false);

	private TreeTable treeTable;

	private boolean columnTwoHidden = true;
	private boolean columnOneHidden = true;
	private boolean hasRootElements = false;
	private boolean expandAllPaths = false;

	@Override
	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				"com.zalnoren.mbs.mbprofiler.cpu_hot_sports_view");

		// init superclass
		super.createPartControl(parent);
		updateAllMenus();

		// init instance variables
		treeTable = new TreeTable(viewId, parent, CpuHotSpotsView.tableModel, this);

		// init properties and preferences
		addPreferenceListener();
		applyColumnPreferences(treeTable, 1, 2, 3);

		setSource(TargetRegistry.getSelectedTarget());
	}

	@Override
	public void dispose() {
		treeTable.dispose();
		removePreferenceListener();
		super.dispose();
	}

	@Override
	public void onPropertyChanged(PropertyChangeEvent e) {
		handlePreferenceChange(e, treeTable, 1, 2, 3, -1);
		handleCpuPreferenceChange(e);
	}

	@Override
	public boolean handleOptionChange(int property) {
		// The session is looked up again before the base class handles the option, so it sees the
		// current data.
		currentSession = sessionOf(currentSource);
		return super.handleOptionChange(property);
	}

	/**
	 * Returns null when there is no target or the target has no profile.
	 */
	private static SessionData sessionOf(ProfilingTarget target) {
		if (target == null) {
			return null;
		}
		final Profile profile = target.getProfile();
		return profile != null ? profile.getSessionData() : null;
	}

	// -----------------------------------------------------------------------
	// TreeTableProvider implementation
	// -----------------------------------------------------------------------
	public TreeTable getTreeViewer() {
		return treeTable;
	}

	public Object getSelectedObject() {
		return getSelectedData(treeTable);
	}

	public int findRowIndex(Object object) {
		if (object instanceof MethodPath) {
			MethodPath trace = (MethodPath) object;
			// splitter
			int splitIndex = trace.fromEnd ? trace.methods.length - 1 : 0;
			// method
			Object elem = trace.methods[splitIndex];
			// build path
			Object[] path = { elem };
			// return result
			return getRowIndex(treeTable, path);
		}
		// Objects that are not paths always map to row 1.
		return 1;
	}

	/**
	 * Tree rows are matched by method identity against the method held in the element, not by
	 * equals; other types fall back to reference equality.
	 */
	boolean matchesElement(Object element1, Object element2){
		if(element1 instanceof SampledMethod){
			if(((SampledMethod)element1).method == element2){
				return true;
			}else{
				return false;
			}
		}else if(element1 instanceof SampleNode){
			if((SampleNode.stats((SampleNode) element1)).method == element2){
				   return true;	
				}else{
					return false;
				}
		}else if(element1 instanceof MethodEntry){
			MethodEntry e = (MethodEntry)element1;
			if(element2 instanceof CallNode){
				if(e.method == ((CallNode)element2).frame.method){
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
		}else if(element1 instanceof MethodNode){
			MethodNode mn = (MethodNode)element1;
			if(element2 instanceof CallNode){
				if(MethodNode.method(mn).method == ((CallNode)element2).frame.method){
					return true;
				}else{
					return false;
				}
			}else if(element2 instanceof MethodRef){
				if(MethodNode.method(mn).method == element2){
					return true;
				}else{
					return false;
				}
			}
		}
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
	void setColumnVisible(int col, boolean visible) {
		// Column visibility is tracked only for columns 1 and 2, because the name text depends on
		// whether they are hidden.
		if (col == 2) {
			columnTwoHidden = !visible;
		} else if (col == 1) {
			columnOneHidden = !visible;
		}
	}

	@Override
	Control getControl() {
		if (treeTable == null) {
			return null;
		}
		return treeTable.getTree();
	}

	@Override
	public String getViewLabel() {
		return "CPU";
	}

	@Override
	public boolean hasContents(Object[] elems) {
		Object[] result = collectElements(elems, true);
		return result != null && result.length != 0;
	}

	@Override
	public Object[] getChildren(Object[] elems) {
		return collectElements(elems, false);
	}

	private Object[] collectElements(Object[] elems, boolean hasCheckOnly) {
		// Building or querying elements clears the dirty flag first.
		dirty = false;
		if (elems == null) {
			// read tree table state
			hasRootElements = treeTable.isFiltered();
			expandAllPaths = treeTable.isExpandAll();

			// handle not started/stopped
			int code = 0;
			String message = null;
			if (currentSession == null) {
				if (ProfilerPreferencePage.isTimingMode()) {
					code = 3;
					message = NLSMessages.cpuViewNotSupportedTiming;
				} else {
					code = 2;
					message = NLSMessages.cpuViewNotSupportedSampling;
				}
				// Real CPU time gets its own message only when the source supports the mode picked
				// above.
				if (ProfilerPreferencePage.isRealCpuTime()) {
					if (currentSource != null
							&& currentSource.hasMode(code)) {
						code = 6;
						message = NLSMessages.cpuViewNotSupportedRealCpu;
					}
				}
			}
			// A non-null result is a state message, such as not started or not stopped, shown in
			// place of data.
			Object[] result = getStateMessages(code, message,
					currentSession, notStartedMessages,
					NLSMessages.cpuViewNotStopped);
			if (result != null) {
				return result;
			}

			// build elements
			synchronized (profileData.getLock()) {
				return buildElements(profileData
						.getCpuData());
			}
		}

		// get children
		if (elems[0] instanceof MethodEntry) {
			return filterNodeChildren((MethodEntry) elems[0],
					elems, getTopLevelItems(), hasCheckOnly);
		} else if (elems[0] instanceof MethodNode) {
			MethodNode node = (MethodNode) elems[0];
			Object[] filterElems = getTopLevelItems();
			return filterNodeChildren(MethodNode.method(node),
					elems, filterElems, hasCheckOnly);
		} else if (elems[0] instanceof SampledMethod) {
			return collectSamples(null, (SampledMethod) elems[0],
					elems, getTopLevelItems(), hasCheckOnly);
		} else if (elems[0] instanceof SampleNode) {
			return collectSamples((SampleNode) elems[0], null,
					elems, getTopLevelItems(), hasCheckOnly);
		}

		return null;
	}

	public Image getImage(Object elem, TreeItem item) {
		if (elem instanceof MethodEntry) {
			return CpuHotSpotsView.createNodeImage(item, (MethodEntry) elem,
					showSystemThreads);
		} else if (elem instanceof MethodNode) {
			return CpuHotSpotsView.createBranchImage(item,
					(MethodNode) elem, showSystemThreads);
		} else if (elem instanceof ThreadNode) {
			return CpuCallTreeView.getThreadImage(
					(CpuData) currentSession, ThreadNode.node(
							(ThreadNode) elem).state);
		} else if (elem instanceof SampledMethod) {
			return CpuHotSpotsView.createCallImage(item, (SampledMethod) elem,
					showSystemThreads);
		} else if (elem instanceof SampleNode) {
			return CpuHotSpotsView.createRootImage(item,
					(SampleNode) elem, showSystemThreads);
		} else if (elem instanceof ThreadStatsNode) {
			return CpuCallTreeView.getThreadImage((CpuData) currentSession,
					(ThreadStatsNode.stats((ThreadStatsNode) elem)).state);
		}
		return ProfilerViewBase.getImage(elem);
	}

	public String getColumnText(Object elem, Object propertyId, int col) {
		if (elem instanceof MethodEntry) {
			// Names are qualified only when qualified names are on and the package column is
			// hidden.
			return getNodeColumnText((MethodEntry) elem, col,
					showQualifiedNames && columnTwoHidden,
					showQualifiedNames, columnOneHidden, showSystemThreads);
		} else if (elem instanceof MethodNode) {
			return CpuHotSpotsView.getBranchColumnText(
					(MethodNode) elem, col, showQualifiedNames
							&& columnTwoHidden,
					showQualifiedNames, columnOneHidden);
		} else if (elem instanceof ThreadNode) {
			return CpuHotSpotsView.getClassColumnText(
					(ThreadNode) elem, col);
		} else if (elem instanceof SampledMethod) {
			return CpuHotSpotsView.getCallColumnText((SampledMethod) elem,
					col, showQualifiedNames && columnTwoHidden,
					showQualifiedNames, columnOneHidden, showSystemThreads);
		} else if (elem instanceof SampleNode) {
			return CpuHotSpotsView.getRootColumnText(
					(SampleNode) elem, col, showQualifiedNames
							&& columnTwoHidden,
					showQualifiedNames, columnOneHidden);
		} else if (elem instanceof ThreadStatsNode) {
			return CpuHotSpotsView.getPackageColumnText(
					(ThreadStatsNode) elem, col);
		}
		if (elem instanceof TotalElement) {
			return CpuHotSpotsView.getSummaryText(
					(TotalElement) elem, col, profileData
							.getCpuSummary());
		}
		if (col == 0) {
			return elem.toString();
		}
		return ""; //$NON-NLS-1$
	}

	public boolean isEditable(Object element, Object prop, int col) {
		return true;
	}

	public long getColumnValue(Object elem, Object propertyId, int col) {
		if (elem instanceof MethodEntry) {
			return getNodeColumnValue(
					(MethodEntry) elem, col, showSystemThreads);
		} else if (elem instanceof MethodNode) {
			return getBranchColumnValue((MethodNode) elem,
					col);
		} else if (elem instanceof ThreadNode) {
			return CpuHotSpotsView.getClassColumnValue(
					(ThreadNode) elem, col);
		} else if (elem instanceof SampledMethod) {
			return CpuHotSpotsView.getCallColumnValue((SampledMethod) elem,
					col, showSystemThreads);
		} else if (elem instanceof SampleNode) {
			return getRootColumnValue(
					(SampleNode) elem, col, showSystemThreads);
		} else if (elem instanceof ThreadStatsNode) {
			return CpuHotSpotsView.getPackageColumnValue(
					(ThreadStatsNode) elem, col);
		}
		return 0;
	}

	// -----------------------------------------------------------------------
	// Handlers
	// -----------------------------------------------------------------------
	@Override
	public void fillContextMenu(IMenuManager manager) {
		if (treeTable.getTree().getSelection().length != 1) {
			return;
		}

		Object data = treeTable.getTree().getSelection()[0]
				.getData();
		MethodRef handle = null;
		if (data instanceof ThreadStatsNode) {
			addGoToActions(manager, ThreadStatsNode.stats((ThreadStatsNode) data).thread);
		} else if (data instanceof ThreadNode) {
			addGoToActions(manager, ThreadNode.node((ThreadNode) data).thread);
		} else if (data instanceof MethodEntry) {
			handle = ((MethodEntry) data).method;
		} else if (data instanceof MethodNode) {
			handle = MethodNode.frameOf((MethodNode) data);
		} else if (data instanceof SampledMethod) {
			handle = ((SampledMethod) data).method;
		} else if (data instanceof SampleNode) {
			handle = SampleNode.stats((SampleNode) data).method;
		}

		// methods without class and package names get no actions
		if (handle != null && handle.className == null
				&& handle.packageName == null) {
			handle = null;
		}

		if (handle != null) {
			addGoToMethodActions(manager, handle);
			if (isFilterable(
					handle, treeTable, 0)) {
				manager.add(new FilterMethodAction(
						handle, 1));
			}
		}
	}

	private void addGoToActions(IMenuManager manager,
			ThreadRef thread) {
		if (thread != null) {
			MenuManager subMenu = new MenuManager(
					NLSMessages.treeTableGoToAction);
			manager.add(subMenu);

			subMenu.add(new GoToCallTreeAction(
					treeTable, thread));
			if (currentSource != null
					&& currentSource.getProfile().hasBundles()) {
				subMenu.add(new GoToBundlesAction(
						treeTable, thread));
			}
			if (currentSource != null
					&& currentSource.getProfile().getThreads() != null) {
				subMenu.add(new GoToThreadsAction(
						treeTable, thread));
			}
		}
	}

	private void addGoToMethodActions(IMenuManager manager,
			MethodRef handle) {
		// Add GoTo Filter action
		synchronized (profileData.getLock()) {
			FilterSet filterSet = profileData.getFilterSet();
			// The go-to submenu is added only when a filter set with entries exists.
			if (filterSet == null || filterSet.isEmpty()) {
				return;
			}
		}
		MenuManager subMenu = new MenuManager(
				NLSMessages.treeTableGoToAction);
		manager.add(subMenu);

		// add goto filter
		subMenu.add(new GoToFilterAction(treeTable,
				new MethodPath(false, null, new MethodRef[] { handle })));
	}

	@Override
	public void openSource(Object element, int column) {
		// determine the method of the element
		MethodRef frame = null;
		if (element instanceof MethodEntry) {
			frame = ((MethodEntry) element).method;
		} else if (element instanceof SampledMethod) {
			frame = ((SampledMethod) element).method;
		} else if (element instanceof MethodNode) {
			frame = MethodNode.method((MethodNode) element).method;
		} else if (element instanceof SampleNode) {
			frame = SampleNode.stats((SampleNode) element).method;
		}

		// The source action runs only when lookup reports that the class source does not exist.
		if (frame != null
				&& !SourceLookup.exists(frame.getQualifiedClassName())) {
			OpenSourceAction.run(1, element, null);
		}
	}

	@Override
	public String getColumnTooltip(Object element, Object prop, int col) {
		// Tooltips show the full names only when the cells show short ones.
		if (showQualifiedNames) {
			return null; // names are already shown in full
		}
		if (element instanceof MethodEntry) {
			MethodEntry node = (MethodEntry) element;
			if (col == 0 || col == 1) {
				return getNodeColumnText(node, col, true, true,
						columnOneHidden, showSystemThreads);
			}
		} else if (element instanceof MethodNode) {
			MethodNode node = (MethodNode) element;
			if (col == 0 || col == 1) {
				return CpuHotSpotsView.getBranchColumnText(node, col, true, true,
						columnOneHidden);
			}
		} else if (element instanceof SampledMethod) {
			SampledMethod node = (SampledMethod) element;
			if (col == 0 || col == 1) {
				String text = CpuHotSpotsView.getCallColumnText(node, col, true,
						true, columnOneHidden, showSystemThreads);
				// An empty text becomes null so that no empty tooltip appears.
				return "".equals(text) ? null : text;
			}
		} else if (element instanceof SampleNode) {
			SampleNode node = (SampleNode) element;
			if (col == 0 || col == 1) {
				String text = getRootColumnText(node, col, true, true,
						columnOneHidden);
				return "".equals(text) ? null : text;
			}
		}
		return null;
	}

	public boolean applyColumnChange(int col, boolean visible) {
		setColumnVisible(col, visible);
		if (col == 2 || col == 1 || col == 3) {
			// Column indexes are shifted down by one for refreshColumn.
			return refreshColumn(treeTable, col - 1);
		}
		return false;
	}

	public boolean canDrop(Object dragData, Object targetData, Object opData,
			int opCode) {
		return true;
	}

	// -----------------------------------------------------------------------
	// IShowInSource/IShowInTarget implementation
	// -----------------------------------------------------------------------
	public ShowInContext getShowInContext() {
		Object elem = getSelectedObject();
		Object input = null;
		if (elem instanceof ThreadRoot) {
			input = ((ThreadRoot) elem).thread;
		} else if (elem instanceof ThreadNode) {
			ThreadNode node = (ThreadNode) elem;
			input = ThreadNode.node(node).thread;
		} else if (elem instanceof SampledThread) {
			input = ((SampledThread) elem).thread;
		} else if (elem instanceof ThreadStatsNode) {
			ThreadStatsNode node = (ThreadStatsNode) elem;
			input = (ThreadStatsNode.stats(node)).thread;
		}
		if (input != null) {
			return new ShowInContext(input, null);
		}
		return null;
	}

	public String[] getShowInTargetIds() {
		Object elem = getSelectedObject();
		ArrayList ids = new ArrayList();
		// Thread elements of both modes can be shown in the call tree, and in the bundles and
		// threads views when the profile provides them.
		if (elem instanceof ThreadRoot
				|| elem instanceof ThreadNode
				|| (elem instanceof SampledThread)
				|| (elem instanceof ThreadStatsNode)) {
			ids.add(CpuCallTreeView.viewId);
			if (currentSource != null
					&& currentSource.getProfile().hasBundles()) {
				ids.add(BundlesCpuCallTreeView.viewId);
			}
			if (currentSource != null
					&& currentSource.getProfile().getThreads() != null) {
				ids.add(ThreadsView.viewId);
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	// -----------------------------------------------------------------------
	// Tree element building helper methods.
	// -----------------------------------------------------------------------
	private Object[] buildElements(CpuData data) {
		// Anything that is not timing data is treated as sampling data, so other CpuData types
		// fail the cast.
		if (data instanceof TimingData) {
			return buildTimingElements((TimingData) data);
		} else {
			return buildSamplingElements((SamplingData) data);
		}
	}

	private Object[] getTopLevelItems() {
		return getFilterItems(treeTable, 1, 3, 0);
	}

	private Object[] buildTimingElements(TimingData data) {
		// Invocation and average columns are used only in timing mode, and sampling mode marks
		// them as unused.
		treeTable.setColumnUnused(6, false);
		treeTable.setColumnUnused(7, false);

		int total = 0;
		Object[] elems = getTopLevelItems();
		hasRootElements = elems != null ? true : treeTable
				.isFiltered();
		ClassFilter classFilter = getClassFilter(elems);
		CustomFilter customFilter = getCustomFilter(elems);
		int size = data.getMethodCount();
		ArrayList result = new ArrayList(size + 1);
		final Enumeration roots = data.methods();
		while (roots.hasMoreElements()) {
			MethodEntry entry = (MethodEntry) roots.nextElement();
			// When system threads are hidden, methods with no time from non-system threads are
			// skipped and are not counted in the total.
			if (!showSystemThreads && entry.time == 0) {
				continue;
			}
			total++;
			if (classFilter != null || customFilter != null) {
				boolean matches = false;
				MethodNode rootNode = new MethodNode(
						entry.method, entry);
				CallNode[] calls = entry
						.getCalls(showSystemThreads);
				// With a filter active, a method that has no calls is skipped but has already been
				// counted in the total.
				if (calls == null) {
					continue;
				}
				for (int j = 0; j < calls.length; j++) {
					CallNode node = calls[j];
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
						MethodNode.addCall(rootNode,
								node);
					}
				}
				// With a class filter, roots whose kept calls add up to no self time are left out.
				if (matches
						&& (!hasRootElements || treeTable
								.matches(rootNode, null))
						&& (classFilter == null || MethodNode
								.selfTime(rootNode) != 0)) {
					result.add(rootNode);
				}
			} else {
				if (!hasRootElements || treeTable.matches(entry, null)) {
					result.add(entry);
				}
			}
		}
		// The total row always comes first, even when no method passes the filters.
		result.add(0, new TotalElement(total));
		return result.toArray();

	}

	private Object[] filterNodeChildren(MethodEntry data, Object[] path,
			Object[] filterElems, boolean firstLevelOnly) {
		synchronized (profileData.getLock()) {
			// determine filters
			ClassFilter classFilter = getClassFilter(filterElems);
			CustomFilter customFilter = getCustomFilter(filterElems);

			// process children
			Object[] elems = null;
			CallNode[] children = data
					.getCalls(showSystemThreads);
			if (children == null) {
				return null;
			}
			// iterate children
			IdentityHashMap result = new IdentityHashMap();
			for (int i = 0; i < children.length; i++) {
				CallNode call = children[i];
				CallNode lastCall = call;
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
					continue;
				}
				if (customFilter == null
						|| matchesFilter(call, customFilter)) {
					accumulateNode(result, call, lastCall, data);
				}
				// In check-only mode one result is enough to show an expand arrow, unless every
				// path is expanded.
				if (firstLevelOnly && !expandAllPaths
						&& result.size() > 0) {
					break;
				}
			}

			// return result
			elems = result.values().toArray();
			return trimResults(elems);
		}
	}

	private static boolean hasExcludedAncestor(ClassFilter filter,
			CallNode start) {
		Object element = start.parent;
		while (element != null) {
			// the chain of callers ends at a non-call element
			if (!(element instanceof CallNode)) {
				return false;
			}
			// Process call node
			CallNode call = (CallNode) element;
			// Check whether it's filtered
			if (isExcludedNode(filter, call)) {
				return true;
			}
			element = call.parent;
		}
		return false;
	}

	private static boolean isExcludedNode(ClassFilter filter,
			CallNode call) {
		// A frameless call hanging directly under a thread root is kept; any other frameless call
		// counts as excluded.
		if (call.frame == null) {
			return !(call.parent instanceof ThreadRoot);
		}
		return isExcludedMethod(filter, call.frame.method);
	}

	private static CallNode findMatchingNode(
			CallNode lastNode, Object[] path) {
		MethodRef matchFrame;
		CallNode matchNode = lastNode;
		// The path is walked from its last element back to its first while the call chain is
		// walked up through parents, so the last path element is tested against the call itself.
		for (int i = path.length - 1; i >= 0; i--) {
			// extract path data
			matchFrame = null;
			if (path[i] instanceof MethodNode) {
				MethodNode branch = (MethodNode) path[i];
				matchFrame = MethodNode.frameOf(branch);
			} else if (path[i] instanceof MethodEntry) {
				MethodEntry node = (MethodEntry) path[i];
				matchFrame = node.method;
			}

			// check whether data match
			if ((matchNode.frame == null && matchFrame != null)
					|| matchFrame != matchNode.frame.method) {
				matchNode = null;
				break;
			} else if (i > 0) {
				// goto next node
				if (!(matchNode.parent instanceof CallNode)) {
					matchNode = null;
					break;
				}
				matchNode = (CallNode) matchNode.parent;
			}
		}
		return matchNode;
	}

	private static boolean matchesFilter(
			CallNode call, CustomFilter customFilter) {
		if (call.frame == null) {
			return false;
		}
		// Frameless calls never match a custom filter.
		return customFilter.accepts(loaderOf(call));
	}

	// calls without a usable frame take the loader of their caller
	private static ClassLoaderRef loaderOf(Object element) {
		if (element instanceof CallNode) {
			CallNode call = (CallNode) element;
			if (call.frame == null) {
				return loaderOf(call.parent);
			}
			ClassLoaderRef loader = ClassLoaderRef.fromMethod(call.frame.method);
			if (loader == null) {
				return loaderOf(call.parent);
			}
			// A non-null loader from the call's own frame is used without looking at its callers.
			return loader;
		}
		return null;
	}

	private static void accumulateNode(IdentityHashMap result,
			CallNode call,
			CallNode match, MethodEntry root) {
		// Results are grouped by the caller of the matched node. A frameless caller directly under
		// a thread root is grouped under that thread, and any other frameless caller is dropped.
		Object node = match.parent;
		if (node instanceof CallNode) {
			CallNode caller = (CallNode) node;
			if (caller.frame == null) {
				if (caller.parent instanceof ThreadRoot) {
					accumulateLeaf(result, call, caller.parent);
				}
				return;
			}
			MethodRef frame = caller.frame.method;
			// Entries are keyed by MethodRef identity, so all calls from the same caller method
			// collect into one MethodNode.
			MethodNode methodNode = (MethodNode) result
					.get(frame);
			if (methodNode == null) {
				methodNode = new MethodNode(frame, root);
				result.put(frame, methodNode);
			}
			MethodNode.addCall(methodNode, call);
		} else {
			// With no calling CallNode, the parent is cast to ThreadRoot in accumulateLeaf, so it
			// must be a thread root.
			accumulateLeaf(result, call, node);
		}
	}

	private static void accumulateLeaf(IdentityHashMap result,
			CallNode call, Object node) {
		ThreadRoot thread = (ThreadRoot) node;
		ThreadNode threadNode = (ThreadNode) result
				.get(thread);
		if (threadNode == null) {
			threadNode = new ThreadNode(thread);
			result.put(thread, threadNode);
		}
		ThreadNode.addCall(threadNode, call);
	}

	private Object[] buildSamplingElements(SamplingData data) {
		treeTable.setColumnUnused(6, true);
		treeTable.setColumnUnused(7, true);

		int total = 0;
		Object[] elems = getTopLevelItems();
		hasRootElements = elems != null ? true : treeTable
				.isFiltered();
		ClassFilter classFilter = getClassFilter(elems);
		CustomFilter customFilter = getCustomFilter(elems);
		int size = data.getMethodCount();
		ArrayList result = new ArrayList(size + 1);

		IdentityHashMap roots = null;
		Enumeration calls = data.methods();
		while (calls.hasMoreElements()) {
			SampledMethod node = (SampledMethod) calls
					.nextElement();
			if (!showSystemThreads && node.time == 0) {
				continue;
			}
			total++;
			// Roots are collected lazily, once per build, and only when at least one method passes
			// the system-thread check.
			if (roots == null) {
				roots = new IdentityHashMap();
				collectRoots(data.traces(), roots, classFilter,
						customFilter);
			}
			if (classFilter != null || customFilter != null) {
				if (isMappedRoot(node, roots)) {
					SampleNode data2 = new SampleNode(
							node, null);
					Object[] calls2 = collectSamples(data2, null,
							new Object[] { data2 }, elems, false);
					// Own and total of the synthetic root are the sums over its children as the
					// filtered samples give them.
					if (calls2 != null) {
						for (int j = 0; j < calls2.length; j++) {
							AccumulatedCount calc = (AccumulatedCount) calls2[j];
							data2.own += calc.own;
							data2.total += calc.total;
						}
						if (!hasRootElements
								|| treeTable.matches(data2, null)) {
							// With a class filter, roots with no own samples are dropped.
							if (classFilter == null || data2.own != 0) {
								result.add(data2);
							}
						}
					}
				}
			} else {
				if (!hasRootElements || treeTable.matches(node, null)) {
					result.add(node);
				}
			}
		}
		result.add(0, new TotalElement(total));

		return result.toArray();
	}

	private static void collectRoots(Enumeration entries,
			IdentityHashMap result, ClassFilter classes, CustomFilter custom) {
		while (entries.hasMoreElements()) {
			SampleTrace entry = (SampleTrace) entries.nextElement();
			StackFrame[] seq = entry.frames;
			// Null or empty traces have no leaf frame and cannot mark a root.
			if (seq == null || seq.length == 0) {
				continue;
			}
			MethodRef frame = seq[0].method;
			// Only the first accepted trace for a leaf frame is needed, since the map marks that
			// frame as a root.
			if (result.get(frame) != null) {
				continue;
			}
			if (!isExcludedStack(classes, seq)
					&& acceptsLoader(custom, ClassLoaderRef
							.fromFrames(seq))) {
				result.put(frame, frame);
			}
		}
	}

	private static boolean isMappedRoot(SampledMethod node, IdentityHashMap roots) {
		MethodRef frame = node.method;
		if (frame != null && roots.get(frame) != null) {
			return true;
		}
		return false;
	}

	private Object[] collectSamples(SampleNode parent,
			SampledMethod node, Object[] path, Object[] filterElems,
			boolean firstLevelOnly) {
		Object[] elems = null;
		synchronized (profileData.getLock()) {
			IdentityHashMap result = new IdentityHashMap();
			CpuData data2 = profileData
					.getCpuData();
			if (data2 instanceof SamplingData) {
				SamplingData data = (SamplingData) data2;
				ClassFilter classFilter = getClassFilter(filterElems);
				CustomFilter customFilter = getCustomFilter(filterElems);
				Enumeration traces = data.traces();
				while (traces.hasMoreElements()) {
					SampleTrace trace = (SampleTrace) traces
							.nextElement();
					// Traces from system threads are ignored when they are hidden.
					if (!showSystemThreads && trace.thread.isSystem()) {
						continue;
					}
					accumulateSample(result, data, trace,
							parent, node, path, classFilter, customFilter);
					// Stops after the first hit in check-only mode, unless every path is expanded.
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

	private static void accumulateSample(IdentityHashMap result, SamplingData data,
			SampleTrace trace,
			SampleNode parent, SampledMethod node, Object[] path, ClassFilter classFilter,
			CustomFilter customFilter) {
		StackFrame[] seq = trace.frames;
		int seqLen = seq.length;
		// can process only non-empty traces
		if (seqLen <= 0) {
			return;
		}
		// add roots
		if (path.length <= seqLen) {
			accumulateFrames(data, result, trace, parent, seq, path,
					0, classFilter, customFilter);
		}
		// lookup for the path suffixes
		IntList data2 = parent == null ? node.positions
				: SampleNode.stats(parent).positions;
		if (data2 == null) {
			return;
		}
		int dataLen = data2.size();
		for (int i = 0; i < dataLen; i++) {
			int idx = data2.get(i);
			// Positions in the list are taken to be ascending, so the first one past the trace
			// length ends the scan.
			if (idx > seqLen) {
				break;
			}
			// The window of matched frames ends at idx and reaches back path.length-1 frames, so
			// seqOff is where that window starts. Example: idx 5 with a path of 3 gives seqOff 3,
			// covering frames 3 to 5. Offsets of 0 or below are skipped because offset 0 is
			// already handled by the root pass, and offsets at or past the trace length end the
			// loop.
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

	private static void accumulateFrames(SamplingData data, IdentityHashMap result,
			SampleTrace trace,
			SampleNode parent, StackFrame[] seq, Object[] path, int seqOff,
			ClassFilter classFilter, CustomFilter customFilter) {
		// extract and check last node in path
		Object lastNode = path[path.length - 1];
		MethodRef lastFrame = null;
		if (lastNode instanceof SampledMethod) {
			lastFrame = ((SampledMethod) lastNode).method;
		} else if (lastNode instanceof SampleNode) {
			lastFrame = SampleNode.stats((SampleNode) lastNode).method;
		}
		if (lastFrame == null || seq[seqOff].method != lastFrame) {
			return;
		}

		// check other nodes in path
		for (int i = 1; i < path.length; i++) {
			// Path elements past the last one are checked from the back of the path against frames
			// further along the trace; every element except the last must be a SampleNode, or this
			// cast fails.
			SampleNode pathNode = (SampleNode) path[path.length
					- i - 1];
			if (seq[seqOff + i].method != SampleNode.stats(
					pathNode).method) {
				return;
			}
		}

		// check filters
		if (isExcludedStack(classFilter, seq)) {
			return;
		}
		if (!acceptsLoader(customFilter, ClassLoaderRef
				.fromFrames(seq))) {
			return;
		}

		// accumulate data
		accumulateCounts(data, result, trace, parent, seq,
				path.length + seqOff, seqOff == 0 ? true : false);
	}

	private static void accumulateCounts(SamplingData data, IdentityHashMap result,
			SampleTrace trace,
			SampleNode parent, StackFrame[] seq, int seqIdx, boolean isLeaf) {
		// When the window reaches the end of the stack, there is no further frame, so the count
		// goes to the sampled thread.
		if (seqIdx < seq.length) {
			SampledMethod sample = data.getMethod(seq[seqIdx].method);
			SampleNode node = getOrCreateSample(
					result, sample, parent);
			node.total += trace.count;
			if (isLeaf) {
				node.own += trace.count;
			}
		} else {
			SampledThread sample = data
					.getThread(trace.thread);
			ThreadStatsNode node = getOrCreateCount(result,
					sample);
			node.total += trace.count;
			if (isLeaf) {
				node.own += trace.count;
			}
		}
	}

	private static SampleNode getOrCreateSample(IdentityHashMap result, SampledMethod sample, SampleNode parent) {
		SampleNode node = (SampleNode) result.get(sample);
		if (node == null) {
			node = new SampleNode(sample, parent);
			result.put(sample, node);
		}
		return node;
	}

	private static ThreadStatsNode getOrCreateCount(IdentityHashMap result, SampledThread thread) {
		ThreadStatsNode node = (ThreadStatsNode) result
				.get(thread);
		if (node == null) {
			node = new ThreadStatsNode(thread);
			result.put(thread, node);
		}
		return node;
	}

	private Object[] trimResults(Object[] results) {
		// Empty results come back as null, which hasContents reads as no children.
		if (results == null || results.length == 0) {
			return null;
		}

		// The tree table decides how many leading results are shown; the tail beyond that count is
		// cut off, and a count of zero gives null instead of an empty array.
		int limitIdx = treeTable.getVisibleCount(results, null, 0);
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
	private static Image createNodeImage(TreeItem item, MethodEntry node, boolean showAllCalls) {
		item.setImage(1,
				UIImage.getImage("icons/obj16/class_obj.gif"));
		item.setImage(2,
				UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		item.setImage(3,
				UIImage.getImage("icons/obj16/bundle_obj.gif"));
		// The consume icon marks methods with their own time, and system own time counts only when
		// system threads are shown.
		int invs = node.ownTime;
		if (showAllCalls) {
			invs += node.systemOwnTime;
		}
		return UIImage.getImage(invs > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	private static Image createBranchImage(TreeItem item,
			MethodNode methodNode, boolean showAllCalls) {
		item.setImage(1,
				UIImage.getImage("icons/obj16/class_obj.gif"));
		item.setImage(2,
				UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		item.setImage(3,
				UIImage.getImage("icons/obj16/bundle_obj.gif"));
		return UIImage.getImage((MethodNode.selfTime(methodNode)) > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	private static Image createCallImage(TreeItem item, SampledMethod node,
			boolean showAllCalls) {
		// Methods with no class and no package get no icons in the class, package and loader
		// columns.
		if (node.method.className != null
				|| node.method.packageName != null) {
			item.setImage(1,
					UIImage.getImage("icons/obj16/class_obj.gif"));
			item.setImage(2,
					UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
			item.setImage(3,
					UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		int invs = node.ownTime;
		if (showAllCalls) {
			invs += node.systemOwnTime;
		}
		return UIImage.getImage(invs > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	private static Image createRootImage(TreeItem item,
			SampleNode node, boolean showAllCalls) {
		if (SampleNode.stats(node).method.className != null
				|| SampleNode.stats(node).method.packageName != null) {
			item.setImage(1,
					UIImage.getImage("icons/obj16/class_obj.gif"));
			item.setImage(2,
					UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
			item.setImage(3,
					UIImage.getImage("icons/obj16/bundle_obj.gif"));
		}
		int invs = node.own;
		return UIImage.getImage(invs > 0 ? "icons/obj16/consume.gif"
				: "icons/obj16/arrow_nw.gif");
	}

	// -----------------------------------------------------------------------
	// Label provider implementation
	// -----------------------------------------------------------------------
	private static String getSummaryText(TotalElement value, int col, CpuData data) {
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
			return ProfilerUtils.numberFormat.format(data.totalTime);
		case 5: // own time
			if (data.hasOwnTime()) {
				return ProfilerUtils.numberFormat.format(data.ownTime);
			}
			return NLSMessages.abstractViewNA;
		case 6: // invocations
			return "";
		case 7: // average time
			return "";
		}
		// Only columns 0 to 7 exist, and any other index is rejected.
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static String getNodeColumnText(MethodEntry node, int col, boolean qualified,
			boolean showParams, boolean ignoreLines, boolean showAllCalls) {
		switch (col) {
		case 0: // name
			return node.method.getDisplayName(qualified, showParams,
					ignoreLines, true);
		case 1: // class
			return (qualified ? node.method.getQualifiedClassName() : node
					.method.getClassName());
		case 2: // package
			return MethodRef.getPackage(node.method);
		case 3: // loader
			return MethodRef.getLoader(node.method);
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.time
					+ (showAllCalls ? node.systemTime : 0));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.ownTime
					+ (showAllCalls ? node.systemOwnTime : 0));
		case 6: // invocations
			return ProfilerUtils.numberFormat
					.format((node.invocations + (showAllCalls ? node.systemInvocations
							: 0)));
		case 7: // average time
			return ProfilerUtils.numberFormat
					.format((node.time + (showAllCalls ? node.systemTime
							: 0))
							/ (node.invocations + (showAllCalls ? node.systemInvocations : 0)));
		}

		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static String getBranchColumnText(MethodNode node, int col,
			boolean qualified, boolean showParams, boolean ignoreLines) {
		switch (col) {
		case 0: // name
			return MethodNode.frameOf(node).getDisplayName(qualified,
					showParams, ignoreLines, true);
		case 1: // class
			return (qualified ? MethodNode.frameOf(node)
					.getQualifiedClassName() : MethodNode.frameOf(node).getClassName());
		case 2: // package
			return MethodRef.getPackage(MethodNode.frameOf(node));
		case 3: // loader
			return MethodRef.getLoader(MethodNode.frameOf(node));
		case 4: // total time
			return ProfilerUtils.numberFormat.format(MethodNode
					.totalTime(node));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(MethodNode
					.selfTime(node));
		case 6: // invocations
			return ProfilerUtils.numberFormat.format(MethodNode
					.totalCount(node));
		case 7: // average time
			return ProfilerUtils.numberFormat.format(MethodNode
					.totalTime(node)
					/ MethodNode.totalCount(node));
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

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
			// Threads with no calls show an average of 0 instead of dividing by zero.
			return ProfilerUtils.numberFormat
					.format(ThreadNode.count(node) == 0 ? 0
							: ThreadNode.totalTime(node)
									/ ThreadNode.count(node));
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static String getCallColumnText(SampledMethod node, int col,
			boolean qualified, boolean showParams, boolean ignoreLines,
			boolean showAllCalls) {
		switch (col) {
		case 0: // name
			if (node.method.className == null
					&& node.method.packageName == null) {
				return NLSMessages.cpuCallTreeViewUnknownClassMethod;
			}
			return node.method.getDisplayName(qualified, showParams,
					ignoreLines, true);
		case 1: // class
			if (node.method.className == null
					&& node.method.packageName == null) {
				return "";
			}
			return (qualified ? node.method.getQualifiedClassName() : node
					.method.getClassName());
		case 2: // package
			if (node.method.className == null
					&& node.method.packageName == null) {
				return "";
			}
			return MethodRef.getPackage(node.method);
		case 3: // loader
			if (node.method.className == null
					&& node.method.packageName == null) {
				return "";
			}
			return MethodRef.getLoader(node.method);
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.time
					+ (showAllCalls ? node.systemTime : 0));
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.ownTime
					+ (showAllCalls ? node.systemOwnTime : 0));
		case 6: // invocations
		case 7: // average time
			// Sampling rows show a placeholder text for invocations and average, because samples
			// carry no call counts.
			return "Unused";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static String getRootColumnText(SampleNode node, int col,
			boolean qualified, boolean showParams, boolean ignoreLines) {
		switch (col) {
		case 0: // name
			if (SampleNode.stats(node).method.className == null
					&& SampleNode.stats(node).method.packageName == null) {
				return NLSMessages.cpuCallTreeViewUnknownClassMethod;
			}
			return SampleNode.stats(node).method.getDisplayName(qualified,
					showParams, ignoreLines, true);
		case 1: // class
			if (SampleNode.stats(node).method.className == null
					&& SampleNode.stats(node).method.packageName == null) {
				return "";
			}
			return (qualified ? SampleNode.stats(node).method
					.getQualifiedClassName() : SampleNode.stats(node).method.getClassName());
		case 2: // package
			if (SampleNode.stats(node).method.className == null
					&& SampleNode.stats(node).method.packageName == null) {
				return "";
			}
			return MethodRef.getPackage(SampleNode.stats(node).method);
		case 3: // loader
			if (SampleNode.stats(node).method.className == null
					&& SampleNode.stats(node).method.packageName == null) {
				return "";
			}
			return MethodRef.getLoader(SampleNode.stats(node).method);
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.total);
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.own);
		case 6: // invocations
		case 7: // average time
			return "Unused";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static String getPackageColumnText(ThreadStatsNode node, int col) {
		switch (col) {
		case 0: // name
			return (ThreadStatsNode.stats(node)).toString();
		case 1: // class
			return "";
		case 2: // package
			return "";
		case 3: // loader
			return "";
		case 4: // total time
			return ProfilerUtils.numberFormat.format(node.total);
		case 5: // own time
			return ProfilerUtils.numberFormat.format(node.own);
		case 6: // invocations
		case 7: // average time
			return "";
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static long getNodeColumnValue(MethodEntry node, int col, boolean showAllCalls) {
		// Sort values exist only for the numeric columns 4 to 7; the text columns throw.
		switch (col) {
		case 4: // total time
			return node.time
					+ (showAllCalls ? node.systemTime : 0);
		case 5: // own time
			return node.ownTime
					+ (showAllCalls ? node.systemOwnTime : 0);
		case 6: // invocations
			return (node.invocations + (showAllCalls ? node.systemInvocations : 0));
		case 7: // average time
			return (node.time + (showAllCalls ? node.systemTime : 0))
					/ (node.invocations + (showAllCalls ? node.systemInvocations : 0));
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static long getBranchColumnValue(MethodNode node, int col) {
		switch (col) {
		case 4: // total time
			return MethodNode.totalTime(node);
		case 5: // own time
			return MethodNode.selfTime(node);
		case 6: // invocations
			return MethodNode.totalCount(node);
		case 7: // average time
			return MethodNode.totalTime(node)
					/ MethodNode.totalCount(node);
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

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

	private static long getCallColumnValue(SampledMethod node, int col, boolean showAllCalls) {
		switch (col) {
		case 4: // total time
			return node.time
					+ (showAllCalls ? node.systemTime : 0);
		case 5: // own time
			return node.ownTime
					+ (showAllCalls ? node.systemOwnTime : 0);
		case 6: // invocations
		case 7: // average time
			return 0;
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static long getRootColumnValue(SampleNode node, int col, boolean showAllCalls) {
		switch (col) {
		case 4: // total time
			return node.total;
		case 5: // own time
			return node.own;
		case 6: // invocations
		case 7: // average time
			return 0;
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}

	private static long getPackageColumnValue(ThreadStatsNode node, int col) {
		switch (col) {
		case 4: // total time
			return node.total;
		case 5: // own time
			return node.own;
		case 6: // invocations
		case 7: // average time
			return 0;
		}
		throw new IllegalArgumentException("Unknown CPU hot spots view "
				+ "column index: " + col);
	}
}
