/*
 * Shows the per-class memory statistics of the current allocation marker as a flat tree table. The
 * view is its own TreeContentHandler, so the table calls back into getElements, getColumnText,
 * getColumnValue and setSorted. createPartControl builds the table, registers with
 * ViewUpdateScheduler and loads the current ProfileDocument. After that, refreshOnEvent re-reads
 * currentMarker before each rebuild, and dispose unregisters the view. getElements returns a
 * totals row followed by the ClassStats entries that have a positive counter, and the static
 * formatters turn one ClassStats, TotalCounter or DetailedTotals into cell text for columns 0 to
 * 10. The context menu and Show In support turn selected class rows into ClassRef values for the
 * object and heap dump views.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.heap.AllocationMarker;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ProfileDocument;
import com.zalnoren.profiler.ui.actions.find.FindInHeapAction;
import com.zalnoren.profiler.ui.actions.find.FindInObjectsAction;
import com.zalnoren.profiler.ui.actions.find.FindInSelectionAction;
import com.zalnoren.profiler.ui.actions.find.FindInUtils;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.TotalCounter;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import java.util.ArrayList;
import java.util.Enumeration;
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

public final class ClassView extends MemView implements TreeContentHandler,
		IShowInSource, IShowInTargetList {

	/** The id of the view class. */
	public static final String className = ClassView.class.getName();

	/** The table columns. */
	private static final ColumnDef[] columns = {
		new ColumnDef(NLSMessages.classViewColClass, 400, 0, true),
		new ColumnDef(NLSMessages.classViewColPackage, 150, 0, false),
		new ColumnDef(NLSMessages.classViewColLoader, 150, 0, false)
		,
		new ColumnDef(NLSMessages.classViewColSize, 70, 1, true),
		new ColumnDef(NLSMessages.classViewColInsts, 70, 1, true),
		new ColumnDef(NLSMessages.classViewColFreedSize, 80, 1, false),
		new ColumnDef(NLSMessages.classViewColFreedInsts, 90, 1, false),
		new ColumnDef(NLSMessages.classViewColDiffSize, 80, 1, false),
		new ColumnDef(NLSMessages.classViewColDiffInsts, 80, 1, false),
		new ColumnDef(NLSMessages.classViewColDiffFreedSize, 100, 1, false),
		new ColumnDef(NLSMessages.classViewColDiffFreedInsts, 110, 1, false),
	};

	/** The table sort orders. */
	private final static ColumnInfo[] sortOrders = { new ColumnInfo(3),
			new ColumnInfo(3) };

	/** The table model. */
	private final static TreeTableConfig tableModel = 
                            new TreeTableConfig(columns, sortOrders, false, false);

	/** The view table. */
	private TreeTableView treeTable;

    /**
     * showDiff is set by setShowDiff whenever column 1 is sorted, and is ANDed with showFullNames
     * when labelling column 0. retainedMode is re-read from the table filter on each root fetch
     * and decides which totals row the view fills.
     */
    private boolean showDiff = true, retainedMode = false;

	@Override
	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.zalnoren.profiler.class_view"); //NON-NLS
		super.createPartControl(parent);
		// The table must exist before the scheduler, actions and column setup run, since those
		// steps use treeTable. setDocument comes last so the first load fills a fully configured
		// table.
		treeTable = new TreeTableView(className, parent, tableModel, this);
		ViewUpdateScheduler.addView(this);
		createActions();
		initColumns(treeTable, -1, 1, 2);
		setSortColumn(treeTable, 3, false);
		setDocument(ProfileDocument.getCurrent());
	}

	@Override
	public void dispose() {
		// Unregistering first keeps the scheduler from refreshing the table after it is disposed
		// below.
		ViewUpdateScheduler.removeView(this);
		treeTable.dispose();
		disposeActions();
		super.dispose();
	}

	@Override
	public void propertyChanged(PropertyChangeEvent event) {
		// Property events can arrive after the table widget is gone; they are ignored then.
		if (!treeTable.isDisposed()) {
			handlePropertyChange(event, treeTable, -1, 1, 2, 3);
		}
	}
    
    @Override
    public boolean refreshOnEvent(final int type) {
    	// Re-reads the current marker on every event, or sets it to null when there is no memory
    	// data, and mirrors it into session before the superclass handles the event.
    	currentMarker = memoryData == null ? null : memoryData.getCurrentMarker();
    	session = currentMarker;
        super.refreshOnEvent(type);
        // For event type 2, returns false when the target is suspended or the marker is missing or
        // not live. Every other case returns true.
        if (type == 2 && target != null && 
                (target.isSuspended() || currentMarker == null || !currentMarker.isLive()))
        	return false;
        return true;
    }

	public TreeTableView getTreeTable() {
		return treeTable;
	}

	/**
	 * Returns the selected element itself, not a boolean; callers test its type, as
	 * getShowInContext does.
	 */
	public Object isPrimaryEnabled() {
		return getSelectedElement(treeTable);
	}

	public int getChildCount(final Object element) {
		// HeapObject and ClassRef elements count their children through the path helper; any other
		// element reports 1.
		return element instanceof HeapObject || element instanceof ClassRef ? 
                       countPathChildren(treeTable, new Object[]{element}) : 1;
	}

	boolean isSameElement(Object oldElement, Object newElement) {
		// A ClassStats row matches a HeapObject or ClassRef of the same class: method and
		// classInfo must be the same reference and the array flags must agree. All other pairs
		// match only by identity.
		if(oldElement instanceof ClassStats)
		{
			final ClassStats type = (ClassStats)oldElement;
			if(newElement instanceof HeapObject)
			{
				final HeapObject obj = (HeapObject)newElement;
				return (type.method == obj.classInfo && type.isArray == obj.isArray);
			}
			if(newElement instanceof ClassRef)
			{
				final ClassRef obj = (ClassRef)newElement;
				return (type.method == obj.classInfo && type.isArray == obj.isArray);
			}
		}
		return oldElement == newElement;
	}

	void setShowDiff(final int column, final boolean sortOrder) {
		// Only column 1 affects showDiff. Sorting it with order true sets showDiff false, which
		// makes column 0 use short labels even when showFullNames is on.
		if (column == 1) {
			showDiff = !sortOrder;
		}
	}

	Control getControl() {
		// Returns null until createPartControl has built the table.
		if (treeTable == null) return null;
		return treeTable.getTree();
	}
	
	public String getSessionType() {
		return "Memory"; //NON-NLS
	}

    public boolean hasElements(Object[] path) {     
		// Always false, so rows never expand and getElements only ever produces the root level.
		return false;
	}

	public Object[] getElements(final Object[] path) {
		// A null path means the root level. Any other path returns null, because rows have no
		// children.
		refreshNeeded = false;
		if (path == null) {
			// Recomputed here from whether the table has a filter, so addRow and getColumnText see
			// the current filter state.
			retainedMode = treeTable.hasFilter();
			// A non-null status list built from the current and previous markers replaces the
			// class rows entirely.
			final Object[] items = getStatusElements(currentMarker, previousMarker);
			if (items != null) return items;
			// Holding the memory data lock keeps the ClassStats enumeration and counters
			// consistent while rows are built. memoryData and currentMarker are dereferenced here
			// without null checks.
			synchronized (memoryData.getLock()) {
				final ArrayList list = new ArrayList();
				DetailedTotals totals = null;
				if (retainedMode) totals = new DetailedTotals(0);
				int idCount = 0;
				// Each entry with at least one positive counter becomes a row, and entries whose
				// counters are all zero or negative are skipped. With includeSystem set, the user
				// and system counters are summed first. For example, an entry with liveBytes 0 and
				// sysLiveBytes 64 is kept only when system classes are included.
				for (final Enumeration e = currentMarker.getClassStats(); e.hasMoreElements();) {
					final ClassStats entry = (ClassStats) e.nextElement();
					if (includeSystem) {
						if (entry.liveBytes + entry.sysLiveBytes <= 0
								&& entry.liveInsts + entry.sysLiveInsts <= 0
								&& entry.freedBytes + entry.sysFreedBytes <= 0
								&& entry.freedInsts + entry.sysFreedInsts <= 0
								&& entry.diffLiveBytes + entry.sysDiffLiveBytes <= 0
								&& entry.diffLiveInsts + entry.sysDiffLiveInsts <= 0
								&& entry.diffFreedBytes + entry.sysDiffFreedBytes <= 0
								&& entry.diffFreedBytes + entry.sysDiffFreedInsts <= 0) {
							continue;
						}
						addRow(list, entry, totals);
						// idCount counts every non-empty entry, including ones that addRow hides
						// because they fail the retained-mode filter.
						++idCount;
					} else {
						if (entry.liveBytes <= 0 && entry.liveInsts <= 0
								&& entry.freedBytes <= 0 && entry.freedInsts <= 0
								&& entry.diffLiveBytes <= 0
								&& entry.diffLiveInsts <= 0
								&& entry.diffFreedInsts <= 0
								&& entry.diffFreedBytes <= 0) {
							continue;
						}
						addRow(list, entry, totals);
						++idCount;
					}
				}
				if (totals != null) totals.setCount(idCount);
				// Row 0 is always the totals row. In retained mode it is a DetailedTotals
				// accumulated from the shown rows; otherwise it is a TotalCounter carrying only
				// the entry count.
				list.add(0, retainedMode ? (Object) totals 
						: (Object) new TotalCounter(idCount));
				return list.toArray();
			}
		}
		return null;
	}

	/**
	 * Adds a ClassStats row unless retained mode is on and the table filter rejects it. Only rows
	 * actually added are accumulated into totals, which is null outside retained mode.
	 */
	private void addRow(List list, final ClassStats type, DetailedTotals totals) {
		boolean show = true;
		if (retainedMode) show = treeTable.matchesFilter(type, null);
		if (show) {
			if (totals != null)
				DetailedTotals.accumulateInto(totals, type, includeSystem);
			list.add(type);
		}
	}

	public Image getColumnImage(Object element, TreeItem treeItem) {
		// Class rows also get package and loader icons set on columns 1 and 2 as a side effect;
		// other rows use the default image.
		if (element instanceof ClassStats)
			return setRowIcons(treeItem, (ClassStats) element);
		return ProfilerView.getDefaultImage(element);
	}

	public String getColumnText(Object element, Object column, int index) {
		// Picks the formatter by row type: class rows, the retained-mode totals row or the plain
		// totals row. Any other element shows its toString in column 0 and blanks elsewhere.
		if (element instanceof ClassStats)
			return formatObjectColumn((ClassStats) element, index, 
                                 showFullNames && showDiff, includeSystem);
		if (element instanceof DetailedTotals)
			return formatRetainedColumn((DetailedTotals) element, index, currentMarker, includeSystem);
		if (element instanceof TotalCounter)
			return formatTotalColumn((TotalCounter) element, index, currentMarker, includeSystem);

		return index == 0 ? element.toString() : ""; //NON-NLS
	}

	public boolean isColumnSelected(Object element, Object column, int index) {
		return true;
	}

	public long getColumnValue(final Object element, final Object column, 
			final int index) {
		// Only class rows have sort values; totals and other rows return 0.
		if (element instanceof ClassStats)
			return getObjectColumnValue((ClassStats) element, index, includeSystem);
		return 0;
	}

	public void fillContextMenu(IMenuManager menu) {
		// Builds ClassRefs only when every selected row is a class row. A single totals or other
		// row in the selection clears the list, so no menu is added.
		final TreeItem items[] = treeTable.getTree().getSelection();
		final ArrayList list = new ArrayList(items.length);
		Object data;
		for (int i = 0; i < items.length; ++i) {
			data = items[i].getData();
			if (data instanceof ClassStats) {
				ClassStats entry = (ClassStats) data;
				list.add(new ClassRef(entry.method, entry.isArray));
			} else {
				list.clear();
				break;
			}
		}

		if (list.isEmpty()) {
			return;
		}
		MenuManager gotoMenu = new MenuManager(NLSMessages.treeTableGoToAction);
		menu.add(gotoMenu);
		ClassRef[] classes = (ClassRef[]) list.toArray(new ClassRef[list.size()]);
		// Object and heap lookups are offered only for a single class. One heap action, with a
		// null target, is added when the loaded memory data has a heap dump. A second one, with
		// the target, is added when getTargetHeapDump returns a dump.
		if (classes.length == 1) {
			ClassRef entry = classes[0];
			gotoMenu.add(new FindInObjectsAction(treeTable, entry));
			if (memoryData != null && memoryData.getHeapDump() != null) {
				gotoMenu
						.add(new FindInHeapAction(treeTable, null, entry));
			}
			if (getTargetHeapDump() != null) {
				gotoMenu
						.add(new FindInHeapAction(treeTable, target, 
                                                                     entry));
			}
		}
		// Filtering the selection works for any number of classes, but only on a stored, non-live
		// marker.
		if (memoryData != null && currentMarker != null && !currentMarker.isLive()) {
			gotoMenu.add(new FindInSelectionAction(
					new ItemFilter(classes)));
		}
	}

	public void refreshItem(Object element, int type) {
		// For a class row, looks the class up in the object view through FindInUtils, reporting
		// treeTableFindFailed if it is not found.
		if (element instanceof ClassStats) {
			ClassStats entry = (ClassStats) element;
			FindInUtils
					.find(ObjectView.VIEW_ID, new ClassRef(
							entry.method, entry.isArray), 
                                          treeTable, NLSMessages.treeTableFindFailed);
		}
	}
	
	public String getToolTip(Object element, Object column, int index) {
		// With showFullNames on, no tooltip is shown. Otherwise column 0 of a class row shows the
		// full-name label.
		if(showFullNames) return null;
		if(element instanceof ClassStats)
		{
			final ClassStats type = (ClassStats)element;
			if(index == 0)
			{
				return formatObjectColumn(type, index, true, includeSystem);
			}
		}
		return  null;
	}

	public boolean setSorted(int index, boolean order) {
		// Text columns 0 to 2 sort by text with their own index. Counter columns are passed as
		// offsets from column 3, so column 5 (freed size) becomes value index 2.
		setShowDiff(index, order);
		if (index == 1 || index == 0 || index == 2) {
			return sortByText(treeTable, index - 0);
		}
		return sortByValue(treeTable, index - 3);
	}
	
	public ShowInContext getShowInContext() {
		// Show In passes a ClassRef for the selected class row, or null when the selection is not
		// a class row.
		Object element = isPrimaryEnabled();
		if (element instanceof ClassStats) {
			ClassStats entry = (ClassStats) element;
			ClassRef ref = new ClassRef(entry.method, entry.isArray);
			return new ShowInContext(ref, null);
		}
		return null;
	}

	public String[] getShowInTargetIds() {
		Object element = isPrimaryEnabled();
		// The object view is always a target for a class row, and the heap dump view is added only
		// when a heap dump is loaded. Other selections yield an empty array.
		ArrayList list = new ArrayList();

		if (element instanceof ClassStats) {
			list.add(ObjectView.VIEW_ID);
			if (memoryData != null && memoryData.getHeapDump() != null) {
				list.add(HeapDumpView.VIEW_ID);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Sets the package and loader icons of the row and returns the class
	 * icon.
	 */
	private static Image setRowIcons(final TreeItem rowItem, 
                                                      final ClassStats data) {
		rowItem.setImage(1, UIImage
				.getImage("org.eclipse.jdt.ui.package_obj.gif"));
		rowItem.setImage(2, UIImage
				.getImage("icons/obj16/bundle_obj.gif"));
		return UIImage.getImage("icons/obj16/class_obj.gif");
	}

	/**
	 * Retained mode cell formatter.
	 */
	private static String formatRetainedColumn(final DetailedTotals totals,
			int columnIndex, final AllocationMarker firstMarker, 
                        final boolean all) {
		// Each counter column shows a range from the marker-wide total to the sum over the
		// filtered rows; with all set, the system counters are added to both ends. Columns 1 and 2
		// fall through to an empty string, and any index outside 0 to 10 throws.
		switch (columnIndex) {
		case 0:
			return totals.toString();
		case 1:
			// Package name is not shown for aggregations.
		case 2:
			// Class loader name is not shown for aggregations.
			return ""; //NON-NLS
		case 3: // size
			return DetailedTotals.formatRange(firstMarker.liveBytes
					+ (all ? firstMarker.sysLiveBytes : 0),
					DetailedTotals.getLiveBytes(totals)
							+ (all ? DetailedTotals.getSysLiveBytes(totals) : 0));
		case 4: // instances
			return DetailedTotals.formatRange(firstMarker.liveInsts
					+ (all ? firstMarker.sysLiveInsts : 0),
					DetailedTotals.getLiveInsts(totals)
							+ (all ? DetailedTotals.getSysLiveInsts(totals) : 0));
		case 5: // freed size
			return DetailedTotals.formatRange(firstMarker.freedBytes
					+ (all ? firstMarker.sysFreedBytes : 0L),
					DetailedTotals.getFreedBytes(totals)
							+ (all? DetailedTotals.getSysFreedBytes(totals) : 0L));
		case 6: // freed instances
			return DetailedTotals.formatRange(firstMarker.freedInsts
					+ (all ? firstMarker.sysFreedInsts : 0L),
					DetailedTotals.getFreedInsts(totals)
							+ (all ? DetailedTotals.getSysFreedInsts(totals) : 0L));
		case 7: // size diff
			return DetailedTotals.formatRange(firstMarker.diffLiveBytes
					+ (all ? firstMarker.sysDiffLiveBytes : 0),
					DetailedTotals.getDiffLiveBytes(totals)
							+ (all ? DetailedTotals.getSysDiffLiveBytes(totals) : 0));
		case 8: // instances diff
			return DetailedTotals.formatRange(firstMarker.diffLiveInsts
					+ (all ? firstMarker.sysDiffLiveInsts : 0),
					DetailedTotals.getDiffLiveInsts(totals)
							+ (all ? DetailedTotals.getSysDiffLiveInsts(totals) : 0));
		case 9: // freed size diff
			return DetailedTotals.formatRange(firstMarker.diffFreedBytes
					+ (all ? firstMarker.sysDiffFreedBytes : 0L),
					DetailedTotals.getDiffFreedBytes(totals)
							+ (all ? DetailedTotals.getSysDiffFreedBytes(totals) : 0L));
		case 10: // freed instances diff
			return DetailedTotals.formatRange(firstMarker.diffFreedInsts
					+ (all ? firstMarker.sysDiffFreedInsts
							: 0L),
					DetailedTotals.getDiffFreedInsts(totals)
							+ (all ? DetailedTotals.getSysDiffFreedInsts(totals)
									: 0L));
		default:
			throw new IllegalArgumentException("Unknown class view column index: " //NON-NLS
					+ columnIndex);
		}
	}

	/**
	 * Profiling root total cell formatter.
	 */
	private static String formatTotalColumn(final TotalCounter totals,
			int columnIndex, final AllocationMarker markerData, 
                        final boolean all) {
		// Works like formatRetainedColumn, but shows only the marker-wide total, since no filter
		// narrows the rows.
		switch (columnIndex) {
		case 0:
			return totals.toString();
		case 1:
			// Package name is not shown for aggregations.
		case 2:
			// Class loader name is not shown for aggregations.
			return ""; //NON-NLS
		case 3: // size
			return ProfilerUtils.numberFormat
					.format(markerData.liveBytes
							+ (all? markerData.sysLiveBytes : 0));
		case 4: // instances
			return ProfilerUtils.numberFormat
					.format(markerData.liveInsts
							+ (all ? markerData.sysLiveInsts : 0));
		case 5: // freed size
			return ProfilerUtils.numberFormat
					.format(markerData.freedBytes
							+ (all ? markerData.sysFreedBytes : 0L));
		case 6: // freed instances
			return ProfilerUtils.numberFormat
					.format(markerData.freedInsts
							+ (all ? markerData.sysFreedInsts : 0L));
		case 7: // size diff
			return ProfilerUtils.numberFormat
					.format(markerData.diffLiveBytes
							+ (all ? markerData.sysDiffLiveBytes : 0));
		case 8: // instances diff
			return ProfilerUtils.numberFormat
					.format(markerData.diffLiveInsts
							+ (all ? markerData.sysDiffLiveInsts : 0));
		case 9: // freed size diff
			return ProfilerUtils.numberFormat
					.format(markerData.diffFreedBytes
							+ (all ? markerData.sysDiffFreedBytes : 0L));
		case 10: // freed instances diff
			return ProfilerUtils.numberFormat
					.format(markerData.diffFreedInsts
							+ (all ? markerData.sysDiffFreedInsts : 0L));
		default:
			throw new IllegalArgumentException("Unknown class view column index: " //NON-NLS
					+ columnIndex);
		}
	}

	/**
	 * Class view cell formatter.
	 */
	private static String formatObjectColumn(final ClassStats data,
			int columnIndex, final boolean names, final boolean system) {
		// Columns 1 and 2 derive the package and loader names from method. Counter columns add the
		// system share when system is true. For example, liveBytes 1000 and sysLiveBytes 200
		// format 1200 with system on and 1000 with it off.
		switch (columnIndex) {
		case 0:
			return data.getLabel(names);
		case 1:
			return ClassInfo
					.packageNameOf(data.method);
		case 2:
			return ClassInfo.classLoaderNameOf(data.method);
		case 3: // size
			return ProfilerUtils.numberFormat.format(data.liveBytes
					+ (system ? data.sysLiveBytes : 0));
		case 4: // instances
			return ProfilerUtils.numberFormat.format(data.liveInsts
					+ (system ? data.sysLiveInsts : 0));
		case 5: // freed size
			return ProfilerUtils.numberFormat.format(data.freedBytes
					+ (system ? data.sysFreedBytes : 0L));
		case 6: // freed instances
			return ProfilerUtils.numberFormat.format(data.freedInsts
					+ (system ? data.sysFreedInsts : 0L));
		case 7: // size diff
			return ProfilerUtils.numberFormat.format(data.diffLiveBytes
					+ (system ? data.sysDiffLiveBytes : 0));
		case 8: // instances diff
			return ProfilerUtils.numberFormat.format(data.diffLiveInsts
					+ (system ? data.sysDiffLiveInsts : 0));
		case 9: // freed size diff
			return ProfilerUtils.numberFormat.format(data.diffFreedBytes
					+ (system ? data.sysDiffFreedBytes : 0L));
		case 10: // freed instances diff
			return ProfilerUtils.numberFormat.format(data.diffFreedInsts
					+ (system ? data.sysDiffFreedInsts : 0L));
		default:
			throw new IllegalArgumentException("Unknown class view column index: " //NON-NLS
					+ columnIndex);
		}
	}

	/**
	 * Table sorter.
	 */
	private static long getObjectColumnValue(final ClassStats data,
			int columnIndex, final boolean system) {
		// Only counter columns 3 to 10 have values. The text columns 0 to 2 reach the default and
		// throw, so they must be sorted by text, as setSorted does.
		switch (columnIndex) {
		case 3: // size
			return data.liveBytes + (system ? data.sysLiveBytes : 0);
		case 4: // instances
			return data.liveInsts + (system ? data.sysLiveInsts : 0);
		case 5: // freed size
			return data.freedBytes + (system ? data.sysFreedBytes : 0L);
		case 6: // freed instances
			return data.freedInsts + (system ? data.sysFreedInsts : 0L);
		case 7: // size diff
			return data.diffLiveBytes + (system ? data.sysDiffLiveBytes : 0);
		case 8: // instances diff
			return data.diffLiveInsts + (system ? data.sysDiffLiveInsts : 0);
		case 9: // freed size diff
			return data.diffFreedBytes + (system ? data.sysDiffFreedBytes : 0L);
		case 10: // freed instances diff
			return data.diffFreedInsts + (system ? data.sysDiffFreedInsts : 0L);
		default:
			throw new IllegalArgumentException("Unknown class view column index: " //NON-NLS
					+ columnIndex);
		}
	}
}
