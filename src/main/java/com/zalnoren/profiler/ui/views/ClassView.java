package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.treetable.FindHelper;
import com.zalnoren.profiler.ui.actions.treetable.FindInHeapAction;
import com.zalnoren.profiler.ui.actions.treetable.FindInObjectsAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowMemCallTreeAction;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.table.ViewTotal;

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

/**
 * View that lists the classes of the current memory data with their sizes
 * and instance counts.
 * 
 * @see ClassInfo2
 */
public final class ClassView extends AbstractProfilerView implements TreeContentHandler,
    IShowInSource, IShowInTargetList
{
    /**
     * This class's name.
     */
    public static final String className = ClassView.class.getName();
    
    /** Column definitions for this table. */
    private static final ColumnDef[] columns = {
        new ColumnDef(NLSMessages.classViewColClass, 400, 0, true),
        new ColumnDef(NLSMessages.classViewColPackage, 150, 0, false),
        new ColumnDef(NLSMessages.classViewColLoader, 150, 0, false),
        new ColumnDef(NLSMessages.classViewColSize, 70, 1, true),
        new ColumnDef(NLSMessages.classViewColInsts, 70, 1, true),
        new ColumnDef(NLSMessages.classViewColFreedSize, 80, 1, false),
        new ColumnDef(NLSMessages.classViewColFreedInsts, 90, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffSize, 80, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffInsts, 80, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffFreedSize, 100, 1, false),
        new ColumnDef(NLSMessages.classViewColDiffFreedInsts, 110, 1, false),
    };

    /** Column sorters for this table. */
    private static final ColumnInfo[] columnSorters = { 
        new ColumnInfo(3), new ColumnInfo(3), 
    };

    /** Overall table configuration for this view. */
    private static final TreeTableConfig tableConfig = new TreeTableConfig(columns, columnSorters,
        false, false);

    /** The table of this view */
    private TreeTable table;
    /** Whether the class column may show qualified names; cleared by view menu action 1. */
    private boolean sortFlag = true;
    /** 
     * <code>true</code> if the table has an active filter. The rows are then matched against
     * the filter and the totals are counted for the shown rows only.
     */
    private boolean retained = false;

    
    /**
     * Creates the SWT controls for this view. Sets up the context help, creates
     * the table, registers the view and applies the column settings.
     */
    public void createPartControl(Composite parent)
    {
        // Creates the help context ID for this view.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
            "com.zalnoren.mbs.mbprofiler.class_view");
        
        // Creates the table for this view.
        super.createPartControl(parent);
        // The table is created only after the superclass has set up the part. The view passes
        // itself as the cell value provider, so every cell text, image and numeric value comes
        // from this class.
        this.table = new TreeTable(ClassView.className, parent, tableConfig, this);
        // Registers this ClassView with the ProfilerViewRegistry.
        ViewUpdateScheduler.addListener(this);
        // The listener is added only once the table exists, because onPropertyChanged dereferences
        // the table.
        addPreferenceListener();
        
        // Sets view menu settings depending profiler preference setting
        // or default values.
        applyColumnPreferences(this.table, -1, 1, 2);
        // Sets group by columns
        setColumnGroup(this.table, 3, false);
        
        // The source is set last, after the table, the registration and the column setup, so
        // whatever the source triggers finds a fully configured table.
        setTarget(ProfilerTarget.getInstance());
    }
    
    /**
     * Cleans up the components used in this view. The table is disposed.
     */
    public void dispose()
    {
        // The view is unregistered before the table is disposed. The preference listener is
        // removed after the table is gone, and the superclass is disposed last.
        ViewUpdateScheduler.removeListener(this);
        this.table.dispose();
        removePreferenceListener();
        
        super.dispose();
    }

    /**
     * Called when the preference values change. Reflects the new preferences in the
     * view.
     * 
     * @param event The event containing the changed preferences.
     */
    public void preferenceChanged(PropertyChangeEvent event)
    {
        // if table is being reset by view, don't honor any changed preferences 
        if (!this.table.isResetting())
        {
            // The indices here match those given to applyColumnPreferences and setColumnGroup when
            // the control was created, so preference changes act on the same columns.
            handlePreferenceChange(event, this.table, -1, 1, 2, 3);
        }
    }
    
    /**
     * Takes the data source from the target and checks whether this view can
     * handle the given state.
     * 
     * @return <code>false</code> for state 2 if the current source is suspended
     *         or the data source is missing or not finished, else <code>true</code>.
     */
    public boolean canHandle(int state)
    {
        // The data source is re-read from the target on every call, so a page change is picked up
        // here. lastSource is kept equal to it.
        dataSource = methodFilter == null ? null : methodFilter.getIndex();
        session = dataSource;
        // The superclass result is ignored. Only state 2 can be refused, and only while a current
        // source exists.
        super.canHandle(state);        
        if (state == 2 
                && currentSource != null
                && (currentSource.isSuspended() 
                        || dataSource == null 
                        || !dataSource.isComplete()))
        {
            return false;
        }
        return true;
    }

    /**
     * Gets the table this view.
     */
    public TreeTable getTreeTable()
    {
        return this.table;
    }
    
    /**
     * Returns the data of the table's selection.
     */
    public Object getSelectedValue()
    {
        return getSelectedData(this.table);
    }

    /**
     * Gets the title of this view.
     * 
     * @return The view title string.
     */
    public String getViewName()
    {
        return "Memory";
    }

    /**
     * Locates an object instance or a class in the table. Other objects give 1.
     */
    public int indexOf(Object parent)
    {
        // For an ObjectInstance or ClassInfo2 the count comes from locating matching rows in the
        // table. Any other parent counts as 1.
        return parent instanceof HeapObject ||
            parent instanceof ClassRef ? 
                this.locateItems(this.table, new Object[] {parent}) : 1;
    }

    /**
     * Table models need this method in order to be able to find a tree item by its associated data.
     */
    boolean isSameItem(Object data, Object item)
    {
        // A class record stands for an ObjectInstance or a ClassInfo2 when both refer to the same
        // classInfo object (identity, not equals) and the kinds agree.
        if (data instanceof ClassStats)
        {
            ClassStats rect = (ClassStats)data;
        
            if (item instanceof HeapObject)
            {
                HeapObject instance = (HeapObject)item;
                
                 return rect.method == instance.classInfo &&
                     rect.isArray == instance.isArray ? true : false;
            }
            else if (item instanceof ClassRef)
            {
                ClassRef classInfo2 = (ClassRef)item;
    
                return rect.method == classInfo2.classInfo &&
                    rect.isArray == classInfo2.isArray ? true : false;
            }
        }
        
        // Every other pair matches only by identity.
        return data == item ? true : false;
    }

    /**
     * Remembers the state of view menu action 1. Qualified class names are
     * only shown while that action is off.
     * 
     * @param id
     *            The id of the view menu action.
     * @param dir
     *            The new state of the action.
     */
    void onColumnVisibilityChanged(int id, boolean dir)
    {
        // Only action 1 changes the flag, and its value is the inverse of the action state.
        // Switching the action on therefore forces simple class names.
        if (id == 1)
            this.sortFlag = !dir;
    }
    
    /**
     * Gets the SWT control of this view.
     */
    Control getControl()
    {
        // This is null before createPartControl has run.
        return this.table == null ? null : this.table.getTree();
    }

    /**
     * Dropping is never allowed in this view.
     */
    public boolean hasElements(Object[] dragItemData) 
    {
        return false;
    }
    
    /**
     * Gets the top level entries of the table. A cached array is used if there is one; else
     * the entries are built from the class records of the data source, with a totals row first.
     * 
     * @param element Only <code>null</code> is handled.
     * @return The entries, or <code>null</code> if the element is not <code>null</code>.
     */
    public Object[] getElements(Object[] element)
    {
        // The dirty mark is cleared on every call, even when the element is not null and nothing
        // is built.
        this.dirty = false;
        
        if (element == null)
        {
            // The filter state is sampled once per build. addRow and the choice of totals row both
            // depend on this snapshot.
            this.retained = this.table.hasActiveFilter();
            // A cached array is returned as it is, without taking the lock and without applying
            // the filter again.
            Object[] result = getItems(this.dataSource, notStartedItems);
            if (result != null)
            {
                return result;
            }
            // reads the data source under the target's lock
            synchronized(this.methodFilter.getLock())
            {
                // The rows are collected while holding the target's lock, so the class records are
                // read as one consistent set.
                ArrayList list = new ArrayList();
                // Per-row totals are only summed while a filter is active. Without a filter, the
                // totals row reads the session totals directly.
                ViewTotals total = this.retained ? new ViewTotals(0) : null;
                int count = 0;
                
                // A class is a candidate when any of its eight counters is positive. With system
                // threads shown, each counter is added to its system counterpart first. For
                // example, with liveBytes 0 and sysLiveBytes 16, the class is listed only when
                // showSystemThreads is set.
                for (Enumeration all = this.dataSource.getClasses(); all.hasMoreElements();)
                {
                    ClassStats rect = (ClassStats)all.nextElement();    
                    
                    if (showSystemThreads)
                    {
                        if (rect.liveBytes + rect.sysLiveBytes > 0 ||
                            rect.liveInsts + rect.sysLiveInsts > 0 ||
                            rect.freedBytes + rect.sysFreedBytes > 0 ||
                            rect.freedInsts + rect.sysFreedInsts > 0 ||
                            rect.diffLiveBytes + rect.sysDiffLiveBytes > 0 ||
                            rect.diffLiveInsts + rect.sysDiffLiveInsts > 0 ||
                            rect.diffFreedBytes + rect.sysDiffFreedBytes > 0 ||
                            rect.diffFreedInsts + rect.sysDiffFreedInsts > 0)
                        {
                            addRow(list, rect, total);
                            // count grows for every candidate, including those that addRow drops
                            // for not matching the filter. The totals row therefore holds the
                            // number of candidates, not the number of shown rows.
                            count++;
                        } // if
                    }
                    else
                    {
                        if (rect.liveBytes > 0 ||
                            rect.liveInsts > 0 ||
                            rect.freedBytes > 0 ||
                            rect.freedInsts > 0 ||
                            rect.diffLiveBytes > 0 ||
                            rect.diffLiveInsts > 0 ||
                            rect.diffFreedBytes > 0 ||
                            rect.diffFreedInsts > 0)
                        {
                            addRow(list, rect, total);
                            count++;
                        } // if
                    } // if
                } // for
                if (total != null)
                {
                    total.setTotal(count);
                }
                // The totals row is always inserted at index 0, ahead of all class rows. It is a
                // ViewTotals while filtered and a plain ViewTotal otherwise.
                list.add(0, this.retained ? (Object)total : (Object)new ViewTotal(count));
                
                return list.toArray();
            }
        }
        return null;
    }
    
    private void addRow(List list, ClassStats rect, ViewTotals total)
    {
        // Without an active filter every candidate is added. With a filter, only matching records
        // are added and summed.
        if (this.retained ? this.table.matchesAll(rect, null) : true)
        {
            if (total != null)
            {
                ViewTotals.accumulateInto(total, rect, showSystemThreads);
            }
            list.add(rect);
        }
    }
    
    public boolean isChildVisible(Object child, Object parentElement, Object data, int level)
    {
        return acceptsItem(child, parentElement, data, level);
    }

    /**
     * If the object is a class record then the corresponding images are set.
     * 
     * @param item A table item that contains the object.
     * @param object An object that is to be presented by this item.
     */
    public Image getColumnImage(Object object, TreeItem item)
    {
        // For class records, the package and loader column images are set on the item as a side
        // effect.
        return object instanceof ClassStats ? 
            setItemImages(item, (ClassStats)object) : ProfilerViewBase.getImage(object);
    }

    /**
     * Gets the text of a cell.
     * 
     * @param item The table item.
     * @param columnIndex The index of the corresponding column header.
     * @param object The object that is represented by the table item.
     */
    public String getColumnText(Object object, Object item, int columnIndex)
    {
        if (object instanceof ClassStats)
        {
            ClassStats rec = (ClassStats)object;        
            // Qualified names need both the preference and the sort flag, so view menu action 1
            // can force simple names.
            return getColumnText(rec, columnIndex, this.showQualifiedNames && this.sortFlag,
                    this.showSystemThreads);
        }
        if (object instanceof ViewTotals)
        {
            return getRetainedColumnText((ViewTotals)object, columnIndex, this.dataSource, 
                    this.showSystemThreads);
        }
        if (object instanceof ViewTotal)
        {
            return getViewTotalColumnText((ViewTotal)object, columnIndex, this.dataSource, 
                    this.showSystemThreads);
        }
        
        // Rows of other types show their string in the first column and leave the rest empty.
        return columnIndex == 0 ? object.toString() : "";
    }

    /**
     * Always <code>true</code> in this view.
     */
    public boolean isColumnSelected(Object data, Object item, int column)
    {
        return true;
    }

    /**
     * Gets the numeric value of a cell.
     */
    public long getColumnValue(Object object, Object item, int columnIndex)
    {
        // Rows that are not class records sort as 0. For a class record, columns 0 to 2 make
        // getColumnValue throw IllegalArgumentException.
        return object instanceof ClassStats ? 
            ClassView.getColumnValue((ClassStats)object, columnIndex, this.showSystemThreads) : 0;
    }
    
    /**
     * Creates the context menu for this view.
     * 
     * @param menu The menu manager that needs to be filled with actions.
     */
    public void fillContextMenu(IMenuManager menu)
    {
        TreeItem[] items = this.table.getTree().getSelection();
        ArrayList list = new ArrayList(items.length);
        // Gets the class information objects from each selected table entry
        // and adds them to an array list.
        ClassStats rec;

        // A single selected row that is not a class record empties the list, so no menu is added
        // for a mixed selection.
        for (int i = 0; i < items.length; i++)
        {
            Object data = items[i].getData();
            if (!(data instanceof ClassStats))
            {
                list.clear();
                break;                        
            }
            rec = (ClassStats)data;
            list.add(new ClassRef(rec.method, rec.isArray));
        } // for
        
        if (list.isEmpty())
        {
            return;
        }
        
        // Creates the "Go to" menu.
        MenuManager goToMenu = new MenuManager(NLSMessages.treeTableGoToAction);
        menu.add(goToMenu);
        
        // Creates the find object, find in heap and create memory call chain actions.
        ClassRef[] infos = (ClassRef[])list.toArray(new ClassRef[list.size()]);
        // The find actions are offered only for a single class. The call tree action below accepts
        // any number of classes.
        if (infos.length == 1)
        {
            ClassRef info = infos[0];
            goToMenu.add(new FindInObjectsAction(this.table, info));
            // find in the target's heap dump
            if (this.methodFilter != null && this.methodFilter.getSettings() != null)
            {
                // A null source here stands for the target's heap dump.
                goToMenu.add(new FindInHeapAction(this.table, null, info));
            }
            if (getModel() != null)
            {
                // This variant searches in the current source.
                goToMenu.add(new FindInHeapAction(this.table, this.currentSource, info));
            }
        }
        // The memory call tree is offered only while the data source is still unfinished.
        if (this.methodFilter != null && this.dataSource != null && !this.dataSource.isComplete())
        {
            goToMenu.add(new ShowMemCallTreeAction(new ItemFilter(infos)));
        }
    }
    
    /**
     * Looks up the class of a class record in the object view.
     * 
     * @param object The object of the selected table item.
     * @param columnIndex The index of the column in the table whose object was passed as first 
     *        parameter to this method.
     */
    public void refreshItem(Object object, int columnIndex)
    {
        if (object instanceof ClassStats)
        {
            ClassStats rec = (ClassStats)object;        
            ClassRef info = new ClassRef(rec.method, rec.isArray);
            FindHelper.find(ObjectView.viewName, info, this.table, NLSMessages.treeTableFindFailed);            
        }
    }
    
    /**
     * Applies only when the <code>Show qualified names</code> option is disabled.
     */
    public String getToolTip(Object object, Object item, int columnIndex)
    {
        // The tooltip carries the qualified name, so it is only needed while the table shows short
        // names.
        if (this.showQualifiedNames)
            return null;
        
        if (object instanceof ClassStats)
        {
            ClassStats rec = (ClassStats)object;
            
            if (columnIndex == 0)
            {
                return getColumnText(rec, columnIndex, true, this.showSystemThreads);
            }
        }
        
        return null;
    }
    
    /**
     * Handles a view menu action: sets the column sort flag and applies the
     * action to the table.
     */
    public boolean setSorted(int id, boolean state)
    {
        onColumnVisibilityChanged(id, state);
        // Ids 0 to 2 are column commands. Higher ids map to column modes shifted down by 3, so id
        // 4 selects mode 1.
        if (id == 1 || id == 0 || id == 2)
        {
            return handleColumnCommand(this.table, id - 0);
        }        
        return handleColumnMode(this.table, id - 3); 
    }
    
    // 
    // IShowInSource methods
    //
    public ShowInContext getShowInContext()
    {
        Object data = getSelectedValue();
        if (data instanceof ClassStats)
        {
            ClassStats rec = (ClassStats)data;
            ClassRef info = new ClassRef(rec.method, rec.isArray);
            return new ShowInContext(info, null);
        }
        return null;
    }

    // 
    // IShowInTargetList methods
    //
    public String[] getShowInTargetIds()
    {
        Object data = getSelectedValue();
        ArrayList result = new ArrayList();                
        if (data instanceof ClassStats)
        {
            result.add(ObjectView.viewName);
            if (this.methodFilter != null && this.methodFilter.getSettings() != null)
            {
                result.add(HeapDumpView.className);
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }
    
    // 
    // Static methods.
    //
    /**
     * Sets the images of the package and loader columns of a tree item.
     * 
     * @param item The tree item whose images is being updated.
     * @param rec The class information object for which the item has been created.
     * @return The icon for the main column.
     */
    private static Image setItemImages(TreeItem item, ClassStats rec)
    {
        // Column 1 holds the package and column 2 the loader. The returned image goes to column 0.
        item.setImage(1, UIImage.getImage("org.eclipse.jdt.ui.package_obj.gif"));
        item.setImage(2, UIImage.getImage("icons/obj16/bundle_obj.gif"));
        return UIImage.getImage("icons/obj16/class_obj.gif");
    }

    /**
     * Formats a cell of the totals row that is used while a filter is active: the totals of
     * the shown rows against the totals of the data source.
     * 
     * @param object The totals row.
     * @param columnIndex The column index.
     * @param source the current model data source.
     * @param showKind <code>true</code> if system items are included in calculations.
     * @return The formatted value of the column.
     */
    private static String getRetainedColumnText(ViewTotals object, 
        int columnIndex, MemorySession source, boolean showKind)
    {
        switch (columnIndex)
        {
        case 0:
            return object.toString();
        case 1:
        case 2:
            return "";
        case 3:
            {
                // Each case pairs the session total with the summed total of the shown rows,
                // passed to formatTotal as (total, filtered). showKind adds the system parts on
                // both sides.
                int b = ViewTotals.getHitCount(object);
                int fb = ViewTotals.getFirstHits(object);

                long parentBytes = source.liveBytes + (showKind ? source.sysLiveBytes : 0);
                int bytes = b + (showKind ? fb : 0);
                return ViewTotals.formatTotal(parentBytes, bytes);
            }
        case 4:
            {
                int i = ViewTotals.getMissCount(object);
                int fi = ViewTotals.getFirstMisses(object);

                long parentInstances = source.liveInsts + (showKind ? source.sysLiveInsts : 0);
                int instances = i + (showKind ? fi : 0);
                return ViewTotals.formatTotal(parentInstances, instances);
            }
        case 5:
            {
                long b = ViewTotals.getFirstBytes(object);
                long fb = ViewTotals.getFirstRead(object);
                
                long parentBytes = source.freedBytes + (showKind ? source.sysFreedBytes : 0);
                long bytes = b + (showKind ? fb : 0);
                
                return ViewTotals.formatTotal(parentBytes, bytes);
            }
        case 6:
            {
                long i = ViewTotals.getSecondBytes(object);
                long fi = ViewTotals.getFirstWritten(object);
                
                long parentInstances = source.freedInsts + (showKind ? source.sysFreedInsts : 0);
                long instances = i + (showKind ? fi : 0);
                return ViewTotals.formatTotal(parentInstances, instances);
            }
        case 7:
            {
                int b = ViewTotals.getFirstSize(object);
                int fb = ViewTotals.getFirstErrors(object);
                
                long parentBytes = source.diffLiveBytes + (showKind ? source.sysDiffLiveBytes : 0);
                int bytes = b + (showKind ? fb : 0);
                return ViewTotals.formatTotal(parentBytes, bytes);
            }
        case 8:
            {
                int i = ViewTotals.getSecondSize(object);
                int fi = ViewTotals.getSecondErrors(object);
                
                long parentInstances = source.diffLiveInsts + (showKind ? source.sysDiffLiveInsts : 0);
                int instances = i + (showKind ? fi : 0);
                return ViewTotals.formatTotal(parentInstances, instances);
            }
        case 9:
            {
                long b = ViewTotals.getFirstTime(object);
                long fb = ViewTotals.getFirstIdle(object);
                
                long parentBytes = source.diffFreedBytes + (showKind ? source.sysDiffFreedBytes : 0);
                long bytes = b + (showKind ? fb : 0);
                return ViewTotals.formatTotal(parentBytes, bytes);
            }
        case 10:
            {
                long i = ViewTotals.getSecondTime(object);
                long fi = ViewTotals.getSecondIdle(object);
                
                long parentInstances = source.diffFreedInsts + (showKind ? source.sysDiffFreedInsts : 0);
                long instances = i + (showKind ? fi : 0);
                return ViewTotals.formatTotal(parentInstances, instances);
            }
        default:
            // Only the eleven defined columns are valid.
            throw new IllegalArgumentException("Unknown class view column index: " + columnIndex);
        }
    }

    /**
     * Formats a cell of the totals row of the data source.
     * 
     * @param object The totals row.
     * @param columnIndex The column index.
     * @param source the current model data source.
     * @param showKind <code>true</code> if system items are included in calculations.
     * @return The formatted value of the column.
     */
    private static String getViewTotalColumnText(ViewTotal object, 
        int columnIndex, MemorySession source, boolean showKind)
    {
        switch (columnIndex)
        {
        case 0:
            return object.toString();
        case 1:
        case 2:
            return "";
        case 3:
            return ProfilerUtils.numberFormat.format(source.liveBytes + 
                (showKind ? source.sysLiveBytes : 0));
        case 4:
            return ProfilerUtils.numberFormat.format(source.liveInsts + 
                (showKind ? source.sysLiveInsts : 0));
        case 5:
            return ProfilerUtils.numberFormat.format(source.freedBytes + 
                (showKind ? source.sysFreedBytes : 0));
        case 6:
            return ProfilerUtils.numberFormat.format(source.freedInsts + 
                (showKind ? source.sysFreedInsts : 0));
        case 7:
            return ProfilerUtils.numberFormat.format(source.diffLiveBytes + 
                (showKind ? source.sysDiffLiveBytes : 0));
        case 8:
            return ProfilerUtils.numberFormat.format(source.diffLiveInsts + 
                (showKind ? source.sysDiffLiveInsts : 0));
        case 9:
            return ProfilerUtils.numberFormat.format(source.diffFreedBytes + 
                (showKind ? source.sysDiffFreedBytes : 0));
        case 10:
            return ProfilerUtils.numberFormat.format(source.diffFreedInsts + 
                (showKind ? source.sysDiffFreedInsts : 0));
        default:
            throw new IllegalArgumentException("Unknown class view column index: " + columnIndex);
        }
    }
    
    /**
     * Gets the string representation of a column.
     * 
     * @param rec The class record of an entry.
     * @param y Valid column index between 0 and 10.
     * @param showQName <code>true</code> if the qualified class name is shown.
     * @param showKind <code>true</code> if system items are included in calculations.
     * @return The text that is to be displayed in the specified column.
     */
    private static String getColumnText(ClassStats rec, int y, boolean showQName,
        boolean showKind)
    {
        int total;
        long bigTotal;
        
        switch (y)
        {
        case 0:
            return rec.getLabel(showQName);
        case 1:
            return ClassInfo.packageNameOf(rec.method);
        case 2:
            return ClassInfo.classLoaderNameOf(rec.method);
        case 3:
            // Columns 3, 4, 7 and 8 are summed as int. The freed columns 5, 6, 9 and 10 are summed
            // as long.
            total = rec.liveBytes + (showKind ? rec.sysLiveBytes : 0);
            return ProfilerUtils.numberFormat.format(total);
        case 4:
            total = rec.liveInsts + (showKind ? rec.sysLiveInsts : 0);
            return ProfilerUtils.numberFormat.format(total);
        case 5:
            bigTotal = rec.freedBytes + (showKind ? rec.sysFreedBytes : 0);
            return ProfilerUtils.numberFormat.format(bigTotal);
        case 6:
            bigTotal = rec.freedInsts + (showKind ? rec.sysFreedInsts : 0);
            return ProfilerUtils.numberFormat.format(bigTotal);
        case 7:
            total = rec.diffLiveBytes + (showKind ? rec.sysDiffLiveBytes : 0);
            return ProfilerUtils.numberFormat.format(total);
        case 8:
            total = rec.diffLiveInsts + (showKind ? rec.sysDiffLiveInsts : 0);
            return ProfilerUtils.numberFormat.format(total);
        case 9:
            bigTotal = rec.diffFreedBytes + (showKind ? rec.sysDiffFreedBytes : 0);
            return ProfilerUtils.numberFormat.format(bigTotal);
        case 10:
            bigTotal = rec.diffFreedInsts + (showKind ? rec.sysDiffFreedInsts : 0);
            return ProfilerUtils.numberFormat.format(bigTotal);
            
        default:
            // Only the eleven defined columns are valid.
            throw new IllegalArgumentException("Unknown class view column index: " + y);
        }
    }
    
    /**
     * Gets the numeric value of a column.
     */
    private static long getColumnValue(ClassStats rec, int y, boolean showKind)
    {        
        switch (y)
        {
        case 3:
            return rec.liveBytes + (showKind ? rec.sysLiveBytes : 0);
        case 4:
            return rec.liveInsts + (showKind ? rec.sysLiveInsts : 0);
        case 5:
            return rec.freedBytes + (showKind ? rec.sysFreedBytes : 0);
        case 6:
            return rec.freedInsts + (showKind ? rec.sysFreedInsts : 0);
        case 7:
            return rec.diffLiveBytes + (showKind ? rec.sysDiffLiveBytes : 0);
        case 8:
            return rec.diffLiveInsts + (showKind ? rec.sysDiffLiveInsts : 0);
        case 9:
            return rec.diffFreedBytes + (showKind ? rec.sysDiffFreedBytes : 0);
        case 10:
            return rec.diffFreedInsts + (showKind ? rec.sysDiffFreedInsts : 0);
        }
        // Columns 0 to 2 have no numeric value and end here as well.
        throw new IllegalArgumentException("Unknown class view column index: " + y);
    }   
}
