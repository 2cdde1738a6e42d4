package com.zalnoren.profiler.ui.table;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.b;
import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.ui.actions.treetable.GoToPreferenceAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowAllViewAction;
import com.zalnoren.profiler.ui.actions.treetable.ShowNextViewAction;
import com.zalnoren.profiler.ui.actions.treetable.TreeTableActions;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.ClearableCombo;
import com.zalnoren.profiler.ui.treetable.ColumnDef;
import com.zalnoren.profiler.ui.treetable.ColumnHeaderListener;
import com.zalnoren.profiler.ui.treetable.ColumnInfo;
import com.zalnoren.profiler.ui.treetable.DeferredUpdater;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.treetable.FilterApplier;
import com.zalnoren.profiler.ui.treetable.FilterQuery;
import com.zalnoren.profiler.ui.treetable.HeaderComposite;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.KeyToggleListener;
import com.zalnoren.profiler.ui.treetable.TooltipHandler;
import com.zalnoren.profiler.ui.treetable.TreeContentHandler;
import com.zalnoren.profiler.ui.treetable.TreeNode;
import com.zalnoren.profiler.ui.treetable.TreeTableConfig;
import com.zalnoren.profiler.ui.treetable.UpdateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;

/**
 * The class implements a tree table.
 */
public final class TreeTable implements Comparator, IMenuListener, ControlListener, FocusListener, KeyListener, ModifyListener, MouseListener, SelectionListener, TreeListener {

  /**
   * Marker used to distinguish an empty tree element that has not been
   * populated.
   */
  static final Object EMPTY_MARKER = new EmptyMarker();

  /**
   * Placeholder children used when the children are only created on demand.
   */
  private static final Object[] LOADING_ITEMS = {EMPTY_MARKER};

  private final DeferredUpdater saveLayoutTask = new DeferredUpdater(this, null);
  private final FilterApplier filterTask         = new FilterApplier(this, null);

  ///// Properties ///////////////////////////////////////////////////////////////
  private final String prefix;
  private final boolean checkable;
  private final int columnCount;
  private final ColumnDef[] columns;
  private final ColumnInfo[] sortKeys;
  private final int[] savedWidths;
  private final FilterQuery[] filters;
  private final TreeContentHandler model;

  private final Composite filterPanel;
  private final ClearableCombo[] filterCombos;
  private final Tree tree;

  private final TreeTableActions actionHelper;

  private final Display display;
  private final KeyToggleListener displayFilter;

  ///// State ///////////////////////////////////////////////////////////////////

  private final Color defaultForeground;
  private final boolean lazyLoad;
  private final boolean alwaysRefresh;

  private int pendingMenuColumn = -1;

  private int itemLimit;
  private int currentLimit;

  ///// State (sort) ///////////////////////////////////////////////////////////////////

  private Comparator comparator = this;

  private UpdateListener listener = null;

  /** Parent element of the children currently being filtered and sorted. */
  private Object currentParentData;

  private boolean expandingAll;

  private boolean secondarySort;

  /**
   * True while a scroll bar thumb is being dragged; refreshes are skipped
   * meanwhile.
   */
  private boolean scrolling;

  /**
   * True when the tree selection should be kept in view on refresh.
   */
  private boolean selectionPending;

  private boolean resetting;

  private boolean needsRefresh;

  private boolean shiftHeld;

  /**
   */
  public TreeTable(String id, Composite parent, TreeTableConfig settings, TreeContentHandler model) {
    this.prefix = id + ".tabletree";
    this.checkable = settings.showHeader;
    this.columnCount = settings.columns.length;
    this.columns = settings.columns;
    this.sortKeys = settings.columnInfos;
    this.lazyLoad = settings.showLines;
    this.alwaysRefresh = settings.sortable;

    this.savedWidths = new int[this.columnCount];
    this.filters = new FilterQuery[this.columnCount];
    for (int i = 0; i < this.columnCount; i++) {
      this.savedWidths[i] = -1;
      this.filters[i] = new FilterQuery();
    }

    this.model = model;

    parent.setLayout(createGridLayout(1));
    parent.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Create
    this.filterPanel = createTableArea(parent, this.columnCount);
    this.filterCombos = createFilterCombos(this.filterPanel);
    this.tree = createTree(parent);
    
    // Watch key events on the whole display
    this.display = this.tree.getDisplay();
    this.displayFilter = new KeyToggleListener(this);
    this.display.addFilter(SWT.KeyUp, this.displayFilter);
    this.display.addFilter(SWT.KeyDown, this.displayFilter);

    // Init
    initColumns(this.columns);
    createContextMenu(this.tree);
    IActionBars actionBars = model.getViewPart().getViewSite().getActionBars();
    this.actionHelper = new TreeTableActions(this, settings.showHeader, actionBars);

    // Store default foreground color
    this.defaultForeground = this.filterCombos[0].getForeground();

    // Get initial limit from preferences
    this.itemLimit = ProfilerPreferencePage.getChildCountLimit();
    this.currentLimit = this.itemLimit;
  }

  //============================================================================
  // Creation
  //============================================================================

  /**
   * Creates a grid layout with zero margins and spacing.
   *
   * @param columns number of columns
   *
   * @return the layout
   */
  private static GridLayout createGridLayout(int columns) {
    GridLayout layout = new GridLayout(columns, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.horizontalSpacing = 0;
    layout.verticalSpacing = 0;
    return layout;
  }

  /**
   * Creates the panel that holds the filter combos.
   *
   * @param parent parent composite
   * @param columnCount number of filter columns
   *
   * @return the panel
   */
  private Composite createTableArea(Composite parent, int columnCount) {
    Composite composite = new HeaderComposite(this, parent);
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return composite;
  }

  private ClearableCombo[] createFilterCombos(Composite filterPanel) {
    ClearableCombo[] filterCombos = new ClearableCombo[this.columnCount];
    for (int i = 0; i < this.columnCount; i++) {
      filterCombos[i] = createFilterCombo(filterPanel, this.columns[i].column);
    }
    return filterCombos;
  }

  private ClearableCombo createFilterCombo(Composite parent, int columnType) {
    ClearableCombo combo = new ClearableCombo(parent, SWT.DROP_DOWN);
    combo.addSelectionListener(this);
    combo.addFocusListener(this);
    combo.addKeyListener(this);
    combo.addModifyListener(this);
    if (columnType == 0) {
      combo.setToolTipText(NLSMessages.treeTableFilterString);
    } else if (columnType == 1) {
      combo.setToolTipText(NLSMessages.treeTableFilterInt);
    } else if (columnType == 2) {
      combo.setToolTipText(NLSMessages.treeTableFilterInt);
    }
    return combo;
  }


  private Tree createTree(Composite parent) {
    Tree tree = new Tree(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
    tree.setLinesVisible(true);
    tree.setHeaderVisible(true);
    tree.setLayoutData(new GridData(GridData.FILL_BOTH));
    tree.addTreeListener(this);
    tree.addMouseListener(this);
    tree.addListener(SWT.SetData, new ItemMeasureListener(this));
    tree.addSelectionListener(this);
    tree.getHorizontalBar().addSelectionListener(this);
    tree.getVerticalBar().addSelectionListener(this);
    
    TooltipHandler listenerHub = new TooltipHandler(this, null);
    tree.addListener(SWT.Dispose, listenerHub);
    tree.addListener(SWT.KeyDown, listenerHub);
    tree.addListener(SWT.MouseDown, listenerHub);
    tree.addListener(SWT.MouseMove, listenerHub);
    tree.addListener(SWT.MouseHover, listenerHub);
    
    return tree;
  }

  private void createContextMenu(Tree tree) {
    // Create a menu manager with menu provider
    MenuManager menuMgr = new MenuManager("#PopUp");
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(this);

    // Create the menu and attach to the view
    tree.setMenu(menuMgr.createContextMenu(this.tree));
  }

  private void initColumns(ColumnDef[] columns) {
    IPreferenceStore settings = getPreferenceStore3();

    int[] columnOrder = new int[this.columnCount];
    for (int i = 0; i < this.columnCount; i++) {
      String key = this.prefix + ".column" + i;
      // The saved position of column i is its index in the order array; two columns saved with the
      // same position leave a slot unset.
      columnOrder[loadInt(settings, key + ".order", i)] = i;
      createColumn(columns[i], i, settings, key);
    }
    this.tree.setColumnOrder(columnOrder);

    // Sort columns
    loadSortState(settings);

    // Register listeners for column sorting and resizing
    ColumnHeaderListener columnListener = new ColumnHeaderListener(this, null);
    for (int i = 0; i < this.columnCount; i++) {
      TreeColumn column = this.tree.getColumn(i);
      column.addListener(SWT.Selection, columnListener);
      column.addControlListener(this);
    }
  }

  private void createColumn(ColumnDef columnInfo, int column, IPreferenceStore settings, String base) {
    TreeColumn treeColumn = new TreeColumn(this.tree, SWT.CENTER);
    treeColumn.setText(columnInfo.name);
    // Text columns are left aligned, numeric ones right aligned
    int align = columnInfo.column == 0 ? SWT.LEFT : SWT.RIGHT;
    treeColumn.setAlignment(align);
    // Column 0 cannot be dragged; moveFirstColumn keeps it in front.
    treeColumn.setMoveable(column != 0);

    // Set custom width
    int defWidth = defaultWidth(columnInfo);
    int width = loadInt(settings, base + ".width", defWidth);
    treeColumn.setWidth(width);
    // A zero width means the column is hidden, and hidden columns cannot be resized.
    treeColumn.setResizable(width != 0);
    this.model.setSorted(column, width != 0);

    // Load saved filters
    ClearableCombo combo = this.filterCombos[column];
    String[] filters = loadStringArray(settings, base + ".filter");
    if (filters != null) {
      combo.setItems(filters);
    }
  }

  private static String[] loadStringArray(IPreferenceStore settings, String base) {
    int count = loadInt(settings, base + ".count", 0);

    String[] values = new String[count];
    for (int i = 0; i < count; i++) {
      values[i] = settings.getString(base + ".item" + i);
    }

    return values;
  }

  private void loadSortState(IPreferenceStore settings) {
    String base = this.prefix + ".sort";
    for (int sort = 0; sort < this.sortKeys.length; sort++) {
      this.sortKeys[sort].width = loadInt(settings, base + ".index" + sort, this.sortKeys[sort].initialWidth);

      this.sortKeys[sort].maxWidth = loadInt(settings, base + ".dir" + sort, this.sortKeys[sort].defaultMaxWidth);

      updateSortImage(sort);
    }
  }

  /**
   * Loads an integer value with a default value for when the value
   * has never been set.
   */
  private static int loadInt(IPreferenceStore settings, String key, int def) {

    // The default is set again only when it differs, so a default that changes between calls takes
    // effect while a stored value still wins.
    if (settings.getDefaultInt(key) != def) {
      settings.setDefault(key, def);
    }
    return settings.getInt(key);
  }

  private void saveColumnState() {
    IPreferenceStore settings = getPreferenceStore3();
    int[] columnOrder = this.tree.getColumnOrder();
    for (int pos = 0; pos < columnOrder.length; pos++) {
      int column = columnOrder[pos];
      TreeColumn treeColumn = this.tree.getColumn(column);

      // Save column properties
      String key = this.prefix + ".column" + column;
      // A hidden column saves the width it had before hiding, not 0, so it comes back at that
      // size.
      int width = isColumnHidden(column) ? this.savedWidths[column] : treeColumn.getWidth();
      settings.setValue(key + ".width", width);
      settings.setValue(key + ".order", pos);

      // Save recent filter values
      key += ".filter";
      String[] items = this.filterCombos[column].getItems();
      settings.setValue(key + ".count", items.length);
      for (int item = 0; item < items.length; item++) {
        settings.setValue(key + ".item" + item, items[item]);
      }
      // An empty entry after the last item marks where the list ends.
      settings.setValue(key + ".item" + items.length, "");
    }
  }

  private void saveSortState() {
    IPreferenceStore settings = getPreferenceStore3();

    String base = this.prefix + ".sort";
    for (int sort = 0; sort < this.sortKeys.length; sort++) {
      ColumnInfo sorter = this.sortKeys[sort];
      settings.setValue(base + ".index" + sort, sorter.width);
      settings.setValue(base + ".dir" + sort, sorter.maxWidth);
    }
  }

  private static IPreferenceStore getPreferenceStore3() {
    IPreferenceStore settings = null;
    if (ProfilerUIPlugin.getInstance().getBundle() != null) {
      settings = ProfilerUIPlugin.getInstance().getPreferenceStore();
    }
    if (settings == null) {
      settings = new PreferenceStore();
    }
    return settings;
  }

  //============================================================================
  // Properties
  //============================================================================

  public void dispose() {
    if (!this.display.isDisposed()) {
      this.display.removeFilter(SWT.KeyUp, this.displayFilter);
      this.display.removeFilter(SWT.KeyDown, this.displayFilter);
    }
  }

  /**
   * Refreshes the current table.
   */
  public void refresh() {
    refreshItems(true);
  }

  /**
   * Refreshes all visible items.
   */
  public void refreshItems(boolean sorted) {
    // Hidden or disposed trees are skipped; needsRefresh stays set so the next visible refresh
    // still applies.
    if (this.tree.isDisposed() || !this.tree.isVisible()) {
      return;
    }
    // Rebuilding while a scroll bar thumb is being dragged would move the rows under the pointer.
    if (this.scrolling) {
      return;
    }

    long[] idLog = ProfilerUtils.readCounters(false);

    this.tree.setRedraw(false);

    // The flag is read before the rebuild because selection events fired while the tree is rebuilt
    // may change it; the value is put back at the end.
    boolean pendingSelection = this.selectionPending;

    // The top row is stored as an index path, not as an item, because clearTree makes the old
    // items invalid.
    int[] topIndex = getPath(this.tree.getTopItem());

    TreeState selTree = null;
    if (sorted) {
      // Save current tree state
      selTree = captureTreeState();
    }

    clearTree(false);

    // -1 keeps the current skip count of every leading limit node.
    populateItem(null, null, this.currentLimit, -1, false);

    if (this.listener != null) {
      this.listener.notifyChanged(this);
    }

    if (sorted) {
      // Update selection with the updated items
      restoreSelection(selTree, false);
    }

    this.tree.setRedraw(true);

    TreeItem newTopItem = getItemAtPath(topIndex);

    TreeItem[] selection = null;
    if (pendingSelection) {
      selection = this.tree.getSelection();
      if (selection.length > 0) {
        // Is the selection below the top item?
        if (comparePaths(topIndex, getPath(selection[0])) > 0) {
          // Yes, don't scroll to top
          newTopItem = selection[0];
        } else {
          // Is the last selection item visible?
          if (newTopItem != null) {
            // Show the top item
            newTopItem = topmostExpanded(newTopItem);
            this.tree.setTopItem(newTopItem);
          }

          // Find the last visible tree item
          Point size = this.tree.getSize();

          // Pixel offset of the last full row: tree height less the header, one row and borders,
          // and less the horizontal bar below when it is shown.
          int rowCount = (size.y - 1 - this.tree.getHeaderHeight() - this.tree.getItemHeight() - 1);
          ScrollBar hbar = this.tree.getHorizontalBar();
          if (hbar.isVisible()) {
            rowCount -= hbar.getSize().y;
          }
          Point hint = new Point(0, rowCount);
          TreeItem topLeftItem = this.tree.getItem(hint);
          TreeItem lastVisibleItem = topLeftItem;
          if (lastVisibleItem == null) {
            // A point in the first pixel column may hit no item, so the middle of the width is
            // tried next.
            hint.x = size.x / 2;
            lastVisibleItem = this.tree.getItem(hint);
          }

          // Is the last selection item visible?
          int lastSelectionPos = comparePaths(getPath(lastVisibleItem), getPath(selection[selection.length - 1]));
          // The selection is scrolled to only when its last row lies below the last visible row.
          if (lastSelectionPos <= 0) {
            // Show the selection (maybe)
            newTopItem = selection[0];
          }
        }
      }
    }

    if (newTopItem != null) {
      // Show the selection
      TreeItem topItem = topmostExpanded(newTopItem);
      this.tree.setTopItem(topItem);
    }

    this.selectionPending = pendingSelection;

    setNeedsRefresh(false);
    ProfilerUtils.writeCounters("UPDATE " + this.prefix, idLog);
  }

  /**
   * Returns the tree table's SWT control.
   *
   * @return the tree
   */
  public Tree getTree() {
    return this.tree;
  }

  /**
   * Returns the tree data model.
   */
  public TreeContentHandler getModel() {
    return this.model;
  }

  public void setListener(UpdateListener listener) {
    this.listener = listener;
  }

  public boolean isCheckable() {
    return this.checkable;
  }

  public int getColumnCount() {
    return this.columnCount;
  }

  public ColumnInfo[] getSortKeys() {
    return this.sortKeys;
  }

  public ClearableCombo[] getFilterCombos() {
    return this.filterCombos;
  }

  public Composite getFilterPanel() {
    return this.filterPanel;
  }

  /** True while Shift is held: a column header click then sets the secondary sort key. */
  public boolean isSecondarySort() {
    return this.secondarySort;
  }

  public void setSecondarySort(boolean pressed) {
    this.secondarySort = pressed;
  }

  /**
   * Returns the id of the column used to sort this table tree.
   *
   * @return the column id
   */
  public int getSortColumn(int level) {
    return this.sortKeys[level].width;
  }

  /**
   * Sets the id of the column used to sort this table tree.
   *
   * @param column the column
   * @param refresh true to refresh after setting the sort key
   */
  public void setSortColumn(int level, int column, boolean refresh) {
    // Remove the direction indicator
    setSortImage(level, null);

    // Save the column id for saving
    this.sortKeys[level].width = column;

    // Apply the new direction indicator
    for (int i = level; i < this.sortKeys.length; i++) {
      updateSortImage(i);
    }

    if (refresh) {
      refreshSort();
    }
  }

  /**
   * Returns the sort direction used to sort this table tree.
   *
   * @return the sort direction constant for the sort key
   */
  public int getSortDirection(int level) {
    return this.sortKeys[level].maxWidth;
  }

  /**
   * Toggles the sort direction used to sort this table tree.
   */
  public void toggleSortDirection(int level) {
    this.sortKeys[level].maxWidth = this.sortKeys[level].maxWidth == SWT.DOWN ? SWT.UP : SWT.DOWN;

    updateSortImage(level);
    refreshSort();
  }

  public boolean isColumnHidden(int column) {
    return this.savedWidths[column] != -1;
  }

  /**
   * Sets the column width to zero to hide or restores it to show the
   * column.
   */
  public void setColumnHidden(int column, boolean hidden) {
    // Change only when the current state differs
    if (hidden ^ isColumnHidden(column)) {
      TreeColumn treeCol = this.tree.getColumn(column);
      int width = hidden ? 0 : this.savedWidths[column];
      // -1 means shown; a positive value holds the width to restore when the column is shown
      // again.
      this.savedWidths[column] = hidden ? treeCol.getWidth() : -1;
      treeCol.setWidth(width);
      treeCol.setResizable(width != 0);
      this.model.setSorted(column, width != 0);
    }
  }

  /**
   * Clears all elements of this tree table.
   */
  public void clearTree(boolean keepElements) {
    if (keepElements) {
      this.tree.setRedraw(false);
    }

    TreeItem[] items = this.tree.getItems();
    // Collapse and remove sub-items
    for (int i = 0; i < items.length; i++) {
      // Collapsing before clearing the children stops the virtual tree from asking for data on
      // rows that are going away.
      items[i].setExpanded(false);
      items[i].setItemCount(0);
    }
    this.tree.clearAll(true);

    if (keepElements) {
      this.tree.setRedraw(true);
    }
  }

  /**
   * Returns the preferred width of the given column.
   */
  public int getColumnWidth(TreeColumn column) {
    int index = TreeTableClipboard.indexOfColumn(this.tree, column);
    if (index != -1) {
      return this.columns[index].type;
    }
    return 0;
  }

  private static int defaultWidth(ColumnDef columnInfo) {
    return columnInfo.exact ? columnInfo.type : 0;
  }

  public int getPreferredHeight() {
    return this.filterCombos[0].computeSize(-1, -1).y + this.tree.getHeaderHeight();
  }

  //============================================================================
  // Internals
  //============================================================================

  public Object[] loadChildren(Object[] itemPath) {
    // The parent is kept in a field because the comparator and filters read it to compute cell
    // values; it is cleared again once sorting is done.
    this.currentParentData = itemPath != null ? itemPath[0] : null;

    Object[] children = null;
    // Children are loaded only when the parent is not already on its own path, which stops
    // recursive structures from expanding forever unless the table is told to always refresh.
    if (itemPath == null || this.alwaysRefresh || !TreeTableClipboard.containsInPath(itemPath, itemPath[0])) {
      children = this.model.getElements(itemPath);
    }

    if (children == null) {
      return null;
    }

    // At the root level the first element is kept in place
    int offset = itemPath == null ? 1 : 0;
    int endIndex = this.lazyLoad ? filterItems(children, this.currentParentData, offset) : children.length;

    sortRange(children, offset, endIndex);

    this.currentParentData = null;

    return children;
  }

  public boolean hasActiveFilter() {
    for (int i = 0; i < this.filterCombos.length; i++) {
      if (this.filters[i].isFiltering()) {
        return true;
      }
    }
    return false;
  }

  public boolean hasMatchingFilter() {
    for (int k = 0; k < this.filterCombos.length; k++) {
      if (this.filters[k].hasText() && this.filters[k].hasNoKind()) {
        return true;
      }
    }
    return false;
  }

  public void resetFilters() {
    resetFilters(true);
  }

  public void resetFilters(boolean refresh) {
    for (int i = 0; i < this.filterCombos.length; i++) {
      resetFilter(i);
    }

    if (refresh) {
      refresh();
    }
  }

  public void setCustomFilter(int column, Object value, boolean refresh) {
    if (refresh && this.tree.getColumn(column).getWidth() == 0) {
      setColumnVisible(column, true);
    }

    this.filters[column].kind = value;
    ClearableCombo combo = this.filterCombos[column];
    combo.setEditable(false);
    combo.updateIconBackground();
    String text;
    String tip = null;
    text = value.toString();
    if (value instanceof EntryList) {
      EntryList filter = (EntryList) value;
      tip = filter.format(true);
    } else if (value instanceof CallTrace) {
      CallTrace filter = (CallTrace) value;
      tip = filter.format(true);
    } else if (value instanceof ItemFilter) {
      ItemFilter filter = (ItemFilter) value;
      tip = filter.format(true);
    } else {
      tip = "\n" + value.toString();
    }
    Object[] textArg = {text};
    Object[] tipArg = {tip};
    combo.setText(NLS.bind(NLSMessages.treeTableCustomFilter, textArg));
    this.filterPanel.setBackground(new Color(null, 200, 200, 200));
    combo.setToolTipText(NLS.bind(NLSMessages.treeTableCustomFilter, tipArg));
  }

  public void setColumnVisible(int column, boolean visible) {
    applyColumnWidth(column, this.tree.getColumn(column), visible ? this.columns[column].type : 0);
  }

  /**
   * Applies the preferred column widths and refreshes the table.
   */
  public void reload() {
    // Update the visibility of columns
    TreeColumn[] columns = this.tree.getColumns();
    for (int i = 0; i < columns.length; i++) {
      columns[i].removeControlListener(this);
    }

    for (int i = 0; i < this.columnCount; i++) {
      TreeColumn column = columns[i];

      applyColumnWidth(i, column, getColumnWidth(column));
    }

    layoutFilters();

    saveColumnState();
    for (int i = 0; i < columns.length; i++) {
      columns[i].addControlListener(this);
      this.model.setSorted(i, true);
    }

    refresh();
  }

  /**
   * Restores the factory default column widths.
   */
  public void resetColumns() {
    // Column resize events are ignored while this is set, and listeners are removed so the resets
    // below do not save the layout each time.
    this.resetting = true;

    // Update the visibility of columns
    TreeColumn[] columns = this.tree.getColumns();
    for (int i = 0; i < columns.length; i++) {
      columns[i].removeControlListener(this);
    }

    // Restore the original order
    int[] order = new int[this.columnCount];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    this.tree.setColumnOrder(order);

    // Restore the default column width
    for (int i = 0; i < columns.length; i++) {
      TreeColumn column = columns[i];

      int width = defaultWidth(this.columns[i]);
      applyColumnWidth(i, column, width);

      // Filters are cleared on columns that end up hidden, as a filter nobody can see would still
      // hide rows.
      if (width == 0 && !column.getResizable()) {
        resetFilter(i);
      }
    }

    layoutFilters();

    saveColumnState();

    // Reset the sort key and direction
    for (int i = 0; i < this.sortKeys.length; i++) {
      // Remove the direction indicator
      setSortImage(i, null);

      this.sortKeys[i].width = this.sortKeys[i].initialWidth;

      this.sortKeys[i].maxWidth = this.sortKeys[i].defaultMaxWidth;

      updateSortImage(i);
    }
    saveSortState();

    // Restore visibility and refresh
    for (int i = 0; i < columns.length; i++) {
      columns[i].addControlListener(this);
      this.model.setSorted(i, columns[i].getWidth() != 0);
    }

    this.resetting = false;

    refresh();
  }

  public boolean isResetting() {
    return this.resetting;
  }

  private void applyColumnWidth(int column, TreeColumn treeColumn, int width) {
    // Set the new width
    treeColumn.setWidth(width);
    treeColumn.setResizable(width != 0);

    // Make sure it stays hidden
    if (isColumnHidden(column)) {
      this.savedWidths[column] = -1;
      setColumnHidden(column, true);
    }
  }

  /**
   * Updates the state of the specified column if necessary and updates
   * the filter state to reflect it.
   */
  public void updateColumnFilter(int column, boolean hide) {
    // Reset the filter to avoid confusion
    boolean resetFilter = !hide && this.filters[column].isFiltering();

    boolean refresh = this.model.setSorted(column, hide) || resetFilter;
    if (refresh) {
      if (resetFilter) {
        resetFilter(column);
      }
      refresh();
    }
  }

  //============================================================================
  // Event handling
  //============================================================================

  public int getLimit() {
    return this.itemLimit;
  }

  public void setLimit(int childCountLimit) {
    if (this.itemLimit != childCountLimit) {
      setNeedsRefresh(true);
    }
    this.itemLimit = childCountLimit;
    this.currentLimit = childCountLimit;
  }

  private void setNeedsRefresh(boolean value) {
    this.needsRefresh = value;
  }

  public void expandSelection(boolean expand) {
    TreeItem[] selection = this.tree.getSelection();
    if (selection.length == 1) {
      activateItem(selection[0], expand);
    }
  }

  public void expandItem(TreeItem item, int limit, int start, boolean expand) {
    Object rootData = null;
    if (item == null) {
      if (expand) {
        clearTree(false);
      } else {
        this.tree.clearAll(true);
      }
      // -1 means no limit; MAX_VALUE - 2 leaves room for the two increments in fillItems.
      this.currentLimit = limit == -1 ? Integer.MAX_VALUE - 2 : limit;
    } else {
      item.clearAll(true);
      rootData = item.getData();
    }
    populateItem(item, rootData, limit, start, false);
    if (item == null) {
      if (this.listener != null) {
        this.listener.notifyChanged(this);
      }
    } else {
      item.setExpanded(true);
    }
  }


  public void loadItem(TreeItem item) {
    // Validate value
    Object data = item.getData();
    updateItem(item, data);
    if (item.getItemCount() == 0) {
      populateItem(item, data, -1, 0, true); // the placeholder child that makes a row with children expandable
    }
  }

  private void populateItem(TreeItem item, Object data, int limit, int start, boolean lazy) {
    Object[] children;

    // Set before filtering and sorting so compareValues and cell text see the right parent; reset
    // at the end so a later sort does not use a stale parent.
    this.currentParentData = data;

    if (item == null) {
      this.tree.setRedraw(false);
    }

    Object[] path = TreeTableClipboard.getItemPath(item);
    children = null;
    // A child already on the path of its parent is treated as a cycle and given no children,
    // unless the table always refreshes.
    if (this.alwaysRefresh || !TreeTableClipboard.containsInPath(path, data)) {
      if (lazy) {
        // Lazy mode asks only whether children exist and inserts a single placeholder; the real
        // children are loaded when the item is expanded.
        if (this.model.hasElements(path)) {
          children = LOADING_ITEMS;
        }
      } else {
        children = this.model.getElements(path);
      }
    }

    if (children == null) {
      if (item == null) {
        this.tree.setItemCount(0);
      } else {
        item.setItemCount(0);
      }
    } else {
      // Root children keep element 0 fixed in place, so filtering and sorting start at 1; child
      // levels use the whole array.
      int offset = data == null ? 1 : 0;
      // A lazy fill only places the single placeholder, so the range ends at 1; otherwise
      // filtering returns how many children remain in front of the array.
      int endIndex = lazy ? 1 : filterItems(children, this.currentParentData, offset);
      sortRange(children, offset, endIndex);

      fillItems(item, endIndex, children, limit, start);

      // The pinned root element counts the other visible root rows, so one is subtracted for
      // itself; with 5 root rows the count is 4.
      if (item == null && endIndex > 0) {
        Object rootValue = this.tree.getItem(0).getData();
        if (rootValue instanceof ViewTotal) {
          ((ViewTotal) rootValue).count = endIndex - 1;
        }
      }
    }

    if (item == null) {
      this.tree.setRedraw(true);
    }

    this.currentParentData = null;
  }

  /**
   * @param item the parent item, null for the root items
   * @param childCount number of children to show
   * @param children the child elements
   * @param limit maximum number of items, -1 for no limit
   * @param start number of leading children to skip, -1 to keep the
   *          current value
   */
  private void fillItems(TreeItem item, int childCount, Object[] children, int limit, int start) {
    // Number of tree items that already exist under the parent; they are reused rather than
    // recreated.
    int itemIndex = item == null ? this.tree.getItemCount() : item.getItemCount();

    int limitIndex = start;

    // Find the first item or the "More" item
    TreeItem firstTreeItem = null;
    if (item == null) {
      if (itemIndex > 1) {
        firstTreeItem = this.tree.getItem(1);
      }
    } else if (itemIndex > 0) {
      firstTreeItem = item.getItem(0);
    }
    if (firstTreeItem != null) {
      Object firstItemData = firstTreeItem.getData();
      if (firstItemData instanceof TreeNode) {
        TreeNode limitNode = (TreeNode) firstItemData;
        // A start of -1 keeps the skip count of the leading limit node already in place, so
        // refilling an item keeps its current window.
        if (limitIndex == -1) {
          limitIndex = limitNode.getLevel();
        }
      }
    }
    if (limitIndex == -1) {
      limitIndex = 0;
    }
    // A skip count past the end of the children would show nothing, so the window falls back to
    // the start.
    if (childCount < limitIndex) {
      limitIndex = 0;
    }

    // Compute the length
    int length = childCount - limitIndex;
    if (limitIndex > 0) {
      length++;
    }
    if (limit != -1) {
      // The limit counts data rows only; the pinned root row and the leading limit node each take
      // one extra slot so they do not use up the quota.
      if (item == null) {
        limit++;
      }
      if (limitIndex > 0) {
        limit++;
      }
      if (length > limit) {
        length = limit;
      }
    }

    // Limit the items to the supported number
    if (itemIndex > length) {
      itemIndex = length;
      // Removing rows makes the toolkit ask for the data of the rows left, which still hold their old
      // elements: they are cleared again, so they ask anew once they hold their new elements.
      if (item == null) {
        this.tree.setItemCount(itemIndex);
        this.tree.clearAll(true);
      } else {
        item.setItemCount(itemIndex);
        item.clearAll(true);
      }
    }

    // Update items with children
    int childIndex = 0;

    // The first root element always stays on top
    if (item == null) {
      // The root's first row always holds children[0] and is created only when the tree is still
      // empty.
      TreeItem treeChild = itemIndex == 0 ? createItem(null) : this.tree.getItem(0);
      treeChild.setData(children[0]);
      childIndex++;
    }

    // Create the node for the preceding items
    if (limitIndex > 0) {
      addLimitItemAfter(item, firstTreeItem, limitIndex);
      childIndex++;
      // After the limit node takes one slot, this decrement lets the children[i + limitIndex]
      // mapping below line up the first shown row with the first child after the skipped ones.
      limitIndex--;
    }

    // Set data to existing items
    int columnLimit = Math.min(itemIndex, length);
    // Existing items get new data before new items are created, so expanded items and the
    // selection keep their positions where possible.
    for (int i = childIndex; i < columnLimit; i++) {
      TreeItem treeChild = item == null ? this.tree.getItem(i) : item.getItem(i);
      treeChild.setData(children[i + limitIndex]);
    }

    // Create missing items
    for (int i = Math.max(childIndex, columnLimit); i < length; i++) {
      TreeItem treeChild = createItem(item);
      treeChild.setData(children[i + limitIndex]);
    }

    // Create item for items following the actual items
    if (length + limitIndex < childCount) {
      addMoreItem(item, childCount - limitIndex - length);
    }
  }

  private void addLimitItemAfter(TreeItem item, TreeItem limitTreeItem, int limit) {
    // Reuse the existing leading limit item if there is one
    TreeItem treeChild = limitTreeItem == null ? createItem(item) : limitTreeItem;
    Object[] args = {ProfilerUtils.numberFormat.format(limit)};
    String name = NLS.bind(NLSMessages.abstractViewLimit, args);
    treeChild.setData(new TreeNode(name, item == null ? null : item.getData(), true, limit));
  }

  private void addMoreItem(TreeItem item, int disabledItems) {
    TreeItem treeChild = createItem(item);
    Object[] args = {ProfilerUtils.numberFormat.format(disabledItems)};
    String name = NLS.bind(NLSMessages.abstractViewLimit, args);
    treeChild.setData(new TreeNode(name, item == null ? null : item.getData(), false, disabledItems));
  }

  private TreeItem createItem(TreeItem parent) {
    TreeItem treeChild;
    if (parent == null) {
      treeChild = new TreeItem(this.tree, SWT.NONE);
    } else {
      treeChild = new TreeItem(parent, SWT.NONE);
    }
    return treeChild;
  }

  /**
   * @param children
   * @param parent
   * @param offset of direct children
   * @return number of items left after filtering
   */
  public int filterItems(Object[] children, Object parent, int offset) {
    // Each column filter narrows the live range left by the previous column, so an element is kept
    // only if it passes all non-empty filters.
    int endIndex = children.length;
    for (int i = 0; i < this.columnCount; i++) {
      FilterQuery filter = this.filters[i];
      if (filter.isUnrestricted()) {
        continue;
      }

      // Elements before the offset are never filtered; at the root the first element is the pinned
      // top row and must survive every filter.
      int index = offset;
      while (index < endIndex) {
        if (!matchesFilter(filter, children[index], parent, i)) {
          // Remove the item
          endIndex--;
          // Swap-remove: the last live element moves into this slot and the index is not advanced,
          // so the moved element is tested next. This keeps the pass linear but does not preserve
          // order, which is why callers sort the surviving range afterwards.
          children[index] = children[endIndex];
        } else {
          index++;
        }
      }
    }
    return endIndex;
  }

  /**
   * Checks if the object matches all column filters.
   *
   * @param obj
   * @param parent
   */
  public boolean matchesAll(Object obj, Object parent) {
    for (int i = 0; i < this.columnCount; i++) {
      FilterQuery filter = this.filters[i];
      if (filter.isUnrestricted()) {
        continue;
      }
      if (!matchesFilter(filter, obj, parent, i)) {
        // No - stop here
        return false;
      }
    }
    return true;
  }

  public Object getFilterValue(int column) {
    FilterQuery filter = this.filters[column];
    if (filter.isUnrestricted() || filter.hasNoKind()) {
      return null;
    }
    return filter.kind;
  }

  /**
   * Checks if the value matches a filter.
   *
   * @param filter
   * @param obj
   * @param parent
   * @param column
   */
  private boolean matchesFilter(FilterQuery filter, Object obj, Object parent, int column) {
    if (!filter.hasNoKind()) {
      return this.model.isChildVisible(filter.kind, obj, parent, column);
    }

    if (this.columns[column].column == 0) {
      return matchesText(filter, obj, parent, column);
    } else if (this.model.isColumnSelected(obj, parent, column)) {
      long value = this.model.getColumnValue(obj, parent, column);
      if (this.columns[column].column == 2) {
        // Converts the raw value to the unit the filter text is typed in, rounding up, so 1001
        // becomes 2 and 1000 becomes 1; the range test then compares against the converted value.
        value = (value + 0x3E7) / 0x3E8;
      }
      return inRange(filter, value);
    }
    return true;
  }

  private boolean matchesText(FilterQuery filter, Object value, Object parent, int column) {
    String text = this.model.getColumnText(value, parent, column);
    // Empty text always passes
    if (text.length() == 0) {
      return true;
    }

    int kind = 0;
    if (value instanceof Weighted) {
      Weighted entry = (Weighted) value;
      kind = entry.weight(parent);
    }

    // Check excluded
    if (filter.excludes != null) {
      for (int i = 0; i < filter.excludes.length; i++) {
        if (kind != filter.excludes[i].kind) {
          continue;
        }
        String term = filter.excludes[i].pattern;
        if (text.indexOf(term) != -1) {
          return false;
        }
      }
    }

    // Check included
    if (filter.includes == null) {
      // No included filters
      return true;
    }

    // Found at least one included term for the kind
    boolean found = false;
    for (int i = 0; i < filter.includes.length; i++) {
      if (kind != filter.includes[i].kind) {
        continue;
      }
      found = true;

      String term = filter.includes[i].pattern;
      if (text.indexOf(term) != -1) {
        // Yes, acceptable
        return true;
      }
    }

    // No included term for this kind - accept
    return !found;
  }

  /**
   * Checks if the value is in the range specified by the filter.
   */
  private static boolean inRange(FilterQuery filter, long value) {
    // An inverted filter accepts exactly the values outside the closed range min..max.
    return (filter.minValue <= value && value <= filter.maxValue) ^ filter.negated;
  }

  //============================================================================
  // Sorting
  //============================================================================

  private void sortRange(Object[] children, int offset, int endIndex) {
    if (offset == endIndex) {
      // Nothing to sort
      return;
    }
    Arrays.sort(children, offset, endIndex, this.comparator);
  }

  //============================================================================
  // Selection management
  //============================================================================

  private TreeState captureTreeState() {
    TreeState state = new TreeState(null, false, true, 0, 0);
    TreeItem[] selection = this.tree.getSelection();
    captureState(state, this.tree.getItems(), selection);
    return state;
  }

  private void captureState(TreeState state, TreeItem[] sources, TreeItem[] selection) {
    if (sources == null) {
      return;
    }
    for (int i = 0; i < sources.length; i++) {
      TreeItem source = sources[i];

      boolean selected = isSelected(source, selection);
      if (!source.getExpanded() && !selected) {
        continue;
      }

      Object nodeKey = source.getData();
      if (nodeKey == EMPTY_MARKER) {
        continue;
      }

      int columnIndex = 0;
      int childCount = source.getItemCount();
      if (childCount > 0) {
        // Expanded items record their real data row count without a trailing node; collapsed ones
        // are capped at the current chunk size.
        if (source.getExpanded()) {
          childCount = countDataItems(source);
        } else if (childCount > this.itemLimit) {
          childCount = this.itemLimit;
        }
        // A leading limit node always sits at index 0, so its skip count can be restored later.
        TreeItem limitItem = source.getItem(0);
        Object limitData = limitItem.getData();
        if (limitData instanceof TreeNode) {
          TreeNode limitNode = (TreeNode) limitData;
          columnIndex = limitNode.getLevel();
        }
      }

      TreeState item = new TreeState(nodeKey, selected, source.getExpanded(), columnIndex, childCount);
      state.addChild(item);

      captureState(item, source.getItems(), selection);
    }
  }

  /**
   * Returns the number of child items, not counting a trailing limit item.
   */
  private static int countDataItems(TreeItem item) {
    int itemCount = item.getItemCount();
    if (itemCount > 0 && item.getItem(itemCount - 1).getData() instanceof TreeNode) {
      itemCount--;
    }
    return itemCount;
  }

  private static boolean isSelected(TreeItem source, TreeItem[] selection) {
    for (int j = 0; j < selection.length; j++) {
      if (source.equals(selection[j])) {
        return true;
      }
    }
    return false;
  }

  private void restoreSelection(TreeState state, boolean redraw) {
    if (redraw) {
      this.tree.setRedraw(false);
    }
    List itemList = new ArrayList();
    collectSelection(state, this.tree.getItems(), itemList);
    TreeItem[] itemArray = (TreeItem[]) itemList.toArray(new TreeItem[itemList.size()]);
    this.tree.setSelection(itemArray);
    if (redraw) {
      this.tree.setRedraw(true);
    }
  }

  private void collectSelection(TreeState state, TreeItem[] targetItems, List elements) {
    List subitems = state.children;
    if (subitems == null || subitems.isEmpty()) {
      return;
    }
    for (Iterator iterator = subitems.iterator(); iterator.hasNext();) {
      TreeState subnode = (TreeState) iterator.next();
      TreeItem item = findItem(subnode.key, targetItems);
      if (item == null) {
        continue;
      }
      collectItemSelection(subnode, item, elements);
    }
  }

  private void collectItemSelection(TreeState subnode, TreeItem item, List elements) {
    if (subnode.expanded) {
      int childCount = subnode.count;
      // A changed limit or a smaller saved count reopens the item with one full chunk, so a
      // previously short list is not cut below the limit.
      if (this.needsRefresh) {
        // The limit has changed
        childCount = this.itemLimit;
      } else if (childCount == 0 || childCount < this.itemLimit) {
        childCount = this.itemLimit;
      }

      int limitIndex = subnode.start;
      // The leading limit node uses one of the slots.
      if (limitIndex > 0) {
        childCount--;
      }

      // Expand the item to its previous state
      expandAndLoad(item, limitIndex, childCount);
    }

    if (subnode.selected) {
      elements.add(item);
    }
    collectSelection(subnode, item.getItems(), elements);
  }

  private static TreeItem findItem(Object key, TreeItem[] elements) {
    for (int i = 0; i < elements.length; i++) {
      Object nodeValue = elements[i].getData();
      // Elements of this type are matched with their own equals, the others with the saved key's
      // equals.
      if (nodeValue instanceof Tagged) {
        if (nodeValue.equals(key)) {
          return elements[i];
        }
      } else if (key.equals(nodeValue)) {
        return elements[i];
      }
    }
    return null;
  }

  private static int depth(TreeItem item) {
    int depth = 0;
    TreeItem ancestor = item;
    for (;;) {
      depth++;
      ancestor = ancestor.getParentItem();
      if (ancestor == null) {
        break;
      }
    }
    return depth;
  }

  private static int[] getPath(TreeItem item) {
    if (item == null) {
      return null;
    }
    int depth = depth(item);
    int[] path = new int[depth];
    TreeItem ancestor = item;
    while (ancestor != null) {
      TreeItem parent = ancestor.getParentItem();
      int index;
      if (parent != null) {
        index = parent.indexOf(ancestor);
      } else {
        index = ancestor.getParent().indexOf(ancestor);
      }
      path[--depth] = index;
      ancestor = parent;
    }
    return path;
  }

  private TreeItem getItemAtPath(int[] parentPath) {
    // A path whose root index is past the current row count has no item; deeper indexes that no
    // longer exist stop at the deepest item found.
    if (parentPath == null || parentPath[0] > this.tree.getItemCount() - 1) {
      return null;
    }
    TreeItem item = this.tree.getItem(parentPath[0]);
    for (int multiIndex = 1; item != null && multiIndex < parentPath.length; multiIndex++) {
      int index = parentPath[multiIndex];
      if (item.getItemCount() <= index) {
        break;
      }
      item = item.getItem(index);
    }
    return item;
  }

  /**
   * Compares the two paths.
   *
   * @return less than zero if path1 comes before path 2, greater than
   *         zero if after, and zero if equal
   */
  private static int comparePaths(int[] path1, int[] path2) {
    // A null path counts as after every other path.
    if (path1 == null) {
      return 1;
    }

    for (int i = 0; i < path1.length; i++) {
      // path1 is longer, path2 isn't parent
      if (i >= path2.length) {
        return 1;
      }

      // Compare paths
      int diff = path1[i] - path2[i];
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  /**
   * Walks up from the item while the items are collapsed and returns the
   * last collapsed one reached.
   */
  private static TreeItem topmostExpanded(TreeItem item) {
    TreeItem top = item;
    TreeItem ancestor = item;
    for (;;) {
      if (ancestor == null) {
        break;
      }
      if (!ancestor.getExpanded()) {
        top = ancestor;
      } else {
        break;
      }
      ancestor = ancestor.getParentItem();
    }
    return top;
  }

  //============================================================================
  // Cell renderer commands
  //============================================================================

  private void updateItem(TreeItem item, Object itemData) {
    Object parentKey = null;
    TreeItem parent = item.getParentItem();
    if (parent != null) {
      parentKey = parent.getData();
    }

    // Update cell content
    for (int i = 0; i < this.columnCount; i++) {
      String text = this.model.getColumnText(itemData, parentKey, i);
      item.setText(i, text);
    }
    item.setImage(this.model.getColumnImage(itemData, item));
  }

  //============================================================================
  // Header renderer commands
  //============================================================================

  private void updateSortImage(int key) {
    setSortImage(key, UIImage.getImage(this.sortKeys[key].maxWidth == SWT.DOWN ? sortDownIcon(key) : sortUpIcon(key)));
  }

  private static String sortDownIcon(int sortKey) {
    return sortKey == 0 ? "icons/sort_down.gif" : "icons/sort2_down.gif";
  }

  private static String sortUpIcon(int sortKey) {
    return sortKey == 0 ? "icons/sort_up.gif" : "icons/sort2_up.gif";
  }

  /** Sets the sort column image unless the previous key uses the same column. */
  private void setSortImage(int level, Image image) {
    // When both sort keys use the same column only the first key's icon is shown, so the second
    // key must not overwrite or clear it.
    if (level == 0 || this.sortKeys[level].width != this.sortKeys[level - 1].width) {
      this.tree.getColumn(this.sortKeys[level].width).setImage(image);
    }
  }

  //============================================================================
  // Sorter commands
  //============================================================================

  private void refreshSort() {
    saveSortState();
    refresh();
  }

  /**
   * Compares the nodes according to the sort keys.
   */
  public int compare(Object obj1, Object obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return 1;
    }
    if (obj2 == null) {
      return -1;
    }

    // Compare values for primary key
    int compared = compareValues(obj1, obj2, this.sortKeys[0].width, this.sortKeys[0].maxWidth);
    // The secondary key is used only on a tie and only when it is a different column.
    if (compared == 0 && this.sortKeys[0].width != this.sortKeys[1].width) {
      // Compare values for secondary key
      compared = compareValues(obj1, obj2, this.sortKeys[1].width, this.sortKeys[1].maxWidth);
    }
    return compared;
  }

  private int compareValues(Object obj1, Object obj2, int column, int direction) {
    int compared;
    if (this.columns[column].column == 0) {
      String name1 = this.model.getColumnText(obj1, this.currentParentData, column);
      String name2 = this.model.getColumnText(obj2, this.currentParentData, column);
      compared = name1.compareToIgnoreCase(name2);
    } else {
      // Invert the order to have higher numbers first
      compared = Long.compare(this.model.getColumnValue(obj2, this.currentParentData, column), this.model.getColumnValue(obj1, this.currentParentData, column));
    }
    // Text is compared ignoring case; UP reverses whatever the natural order is.
    return direction == SWT.DOWN ? compared : -compared;
  }

  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  //============================================================================
  // Menu events
  //============================================================================

  /*
   * @see IMenuListener#menuAboutToShow(IMenuManager)
   */
  public void menuAboutToShow(IMenuManager manager) {
    this.actionHelper.fillMenu(manager, this.pendingMenuColumn);
    this.model.fillContextMenu(manager);

    addMoreActions(manager);

    this.pendingMenuColumn = -1;
  }

  private void addMoreActions(IMenuManager manager) {
    TreeItem[] selection = this.tree.getSelection();
    if (selection.length == 1 && selection[0].getData() instanceof TreeNode) {
      MenuManager subMenuMgr = new MenuManager(NLSMessages.treeTableMoreAction);
      manager.add(subMenuMgr);

      subMenuMgr.add(new ShowNextViewAction(this));
      subMenuMgr.add(new ShowAllViewAction(this));
      subMenuMgr.add(new GoToPreferenceAction());
    }
  }

  //============================================================================
  // Tree events
  //============================================================================

  public void treeCollapsed(TreeEvent e) {
  }

  public void treeExpanded(TreeEvent e) {
    TreeItem item = (TreeItem) e.item;
    TreeItem[] items = expandChildren(item);

    // Keep expanding while there is a single child
    this.expandingAll = true;
    // Chains of single children are opened in one step until a level has zero or several children.
    while (items.length == 1) {
      items = expandChildren(items[0]);
    }
    this.expandingAll = false;
  }

  private TreeItem[] expandChildren(TreeItem item) {
    expandOne(item);
    return item.getItems();
  }

  private void expandOne(TreeItem item) {
    expandAndLoad(item, -1, this.itemLimit);
  }


  private void expandAndLoad(TreeItem item, int start, int limit) {
    Object key = EMPTY_MARKER;
    if (item.getItemCount() > 0) {
      key = item.getItem(0).getData();
    }
    // Only an empty item or one still holding the placeholder is populated; items that already
    // have real children are just expanded, which keeps their state.
    if (key == EMPTY_MARKER) {
      Object treeKey = item.getData();
      populateItem(item, treeKey, limit, start, false);
    }
    item.setExpanded(true);
  }

  //============================================================================
  // Control events
  //============================================================================

  /* Move changes keep the first column in front after reordering the
   * columns and save the layout.
   *
   * When you place a column in front of the first they will swap.
   *
   * @see ControlListener#controlMoved(ControlEvent)
   */
  public void controlMoved(ControlEvent e) {
    Object source = e.getSource();
    if (source instanceof TreeColumn) {
      final TreeColumn column = (TreeColumn) source;

      moveFirstColumn(this.tree, column);

      // Schedule the command execution
      ProfilerUIPlugin.runAfter(10, this.saveLayoutTask);
      
      saveColumnState();
    }
  }

  public void controlResized(ControlEvent e) {
    Object source = e.getSource();
    if (source instanceof TreeColumn) {
      TreeColumn column = (TreeColumn) source;

      enforceMinWidth(this.tree, column);

      // Schedule the command execution
      ProfilerUIPlugin.runAfter(10, this.saveLayoutTask);
      
      saveColumnState();
    } else if (e.widget == this.filterPanel.getParent()) {
      layoutFilters();
    }
  }

  private static void moveFirstColumn(Tree tree, TreeColumn column) {
    // Keep the first column in front
    if (TreeTableClipboard.indexOfColumn(tree, column) == 0) {
      int[] columnOrder = tree.getColumnOrder();
      // Use original first column if it was swapped with the second
      if (columnOrder[1] == 0) {
        columnOrder[1] = columnOrder[0];
        columnOrder[0] = 0;
        tree.setColumnOrder(columnOrder);
      }
    }
  }

  private static void enforceMinWidth(Tree tree, TreeColumn column) {
    // Don't let the first column size below the minimum
    if (TreeTableClipboard.indexOfColumn(tree, column) == 0 && column.getWidth() < 20) {
      column.setWidth(20);
    }
  }

  //============================================================================
  // Selection events
  //============================================================================

  public void widgetDefaultSelected(SelectionEvent e) {
    Object source = e.getSource();
    if (source instanceof ClearableCombo) {
      // Set the filter as pinned
      ClearableCombo combo = (ClearableCombo) source;
      commitFilter(combo, true);
    }
  }

  public void widgetSelected(SelectionEvent e) {
    Object source = e.getSource();
    if (source instanceof ScrollBar) {
      // Drag state is tracked only when the profiler is not running; otherwise refreshes keep
      // happening while scrolling.
      if (!ProfilerUtils.isMacOs()) {
        this.scrolling = e.detail == SWT.DRAG;
      }
      ScrollBar hbar = this.tree.getHorizontalBar();
      // Fix combo positions at horizontal scroll
      if (e.widget == hbar) {
        layoutFilters();
      }

      ScrollBar vbar = this.tree.getVerticalBar();
      if (e.widget == vbar) {
        // Scrolling by hand cancels keeping the selection in view.
        this.selectionPending = false;
      }
    } else if (source instanceof Tree) {
      this.selectionPending = true;
    } else if (source instanceof ClearableCombo) {
      ClearableCombo combo = (ClearableCombo) e.widget;
      activateFilter(combo, false);

      // Arrow keys set this flag, so browsing the history list does not add entries to it.
      if (!this.shiftHeld) {
        // Set the filter as pinned (unless browsing with the arrow keys)
        commitFilter(combo, true);
      }
      this.shiftHeld = false;
    }
  }

  private void activateFilter(ClearableCombo combo, boolean clear) {
    if (!combo.getEditable()) {
      // Deselect previous text (if any)
      if (clear) {
        combo.setText("");
      }

      // Make editable for free-text input
      combo.setEditable(true);
      combo.updateIconBackground();

      for (int i = 0; i < this.filterCombos.length; i++) {
        if (this.filterCombos[i] == combo) {
          updateFilterTooltip(i, combo);

          // Found it
          return;
        }
      }
    }
  }

  /*
   * @see FocusListener#focusGained(FocusEvent)
   */
  public void focusGained(FocusEvent e) {
  }

  /*
   * @see FocusListener#focusLost(FocusEvent)
   */
  public void focusLost(FocusEvent e) {
    // Set the filter as pinned
    Object source = e.getSource();
    if (source instanceof ClearableCombo) {
      commitFilter((ClearableCombo) source, true);
    }
  }

  private void resetFilter(int column) {
    ClearableCombo combo = this.filterCombos[column];
    combo.setText("");
    combo.setEditable(true);
    combo.updateIconBackground();
    combo.setForeground(this.defaultForeground);

    updateFilterTooltip(column, combo);
  }

  private void updateFilterTooltip(int column, ClearableCombo combo) {
    FilterQuery filter = this.filters[column];
    if (!filter.hasNoKind()) {
      // String description
      combo.setToolTipText(NLSMessages.treeTableFilterString);
    }

    filter.reset();
  }

  public void commitFilter(ClearableCombo combo, boolean remember) {
    int column = indexOfFilter(combo);
    String filterText = combo.getText();
    // Only typed text is added to history; a custom filter makes the combo read only and is not
    // stored.
    if (remember && combo.getEditable() && filterText.length() > 0) {
      // Remove the equivalent filter (if any)
      int oldIndex = combo.indexOf(filterText);
      if (oldIndex != -1) {
        combo.remove(oldIndex);
      }

      // Truncate the filters to the specified level
      int maxFilters = ProfilerPreferencePage.getFilterHistoryLimit();
      int filterCount = combo.getItemCount();
      // Keeps at most maxFilters entries after the new one is added at the top; with a limit of 10
      // and 10 entries, index 9 is removed.
      if (filterCount >= maxFilters) {
        for (int i = filterCount - 1; i >= maxFilters - 1; i--) {
          combo.remove(i);
        }
      }

      // Save as pinned filter (keep editable)
      combo.add(filterText, 0);
      saveColumnState();
    }

    FilterQuery filter = this.filters[column];
    try {
      boolean result;
      if (this.columns[column].column == 0) {
        result = filter.parseText(filterText);
      } else {
        result = filter.parseRange(filterText);
      }
      if (result) {
        combo.setForeground(this.defaultForeground);

        // Refresh when changed
        refresh();
      }
    } catch (Exception e) {
      if (combo.getEditable()) {
        combo.setForeground(b.colorRed);
      }
    }
  }

  public int indexOfFilter(Control control) {
    for (int i = 0; i < this.columnCount; i++) {
      if (this.filterCombos[i] == control) {
        return i;
      }
    }

    return -1;
  }

  //============================================================================
  // Mouse events
  //============================================================================

  public void mouseDoubleClick(MouseEvent e) {
    Point point = new Point(e.x, e.y);
    TreeItem item = this.tree.getItem(point);

    if (item == null) {
      return;
    }

    Object data = item.getData();
    if (data instanceof TreeNode) {
      activateItem(item, true);
    } else {
      int column = columnAt(e.x);
      if (column == -1) {
        return;
      }

      if (item.getItemCount() == 0 || ProfilerPreferencePage.getShowOtherSource()) {
        this.model.refreshItem(data, column);
      } else {
        // Expand or collapse the item
        if (item.getExpanded()) {
          item.setExpanded(false);
          return;
        } else {
          expandOne(item);
        }
      }
    }
  }

  private void activateItem(TreeItem item, boolean populateLimitNode) {
    TreeNode limitNode = ((TreeNode) item.getData());
    boolean above = limitNode.isExpandable();

    TreeItem target = item;
    TreeItem parent = item.getParentItem();
    // Root indexes are shifted by one because row 0 is the pinned root element.
    int lastItemCount = parent == null ? this.tree.getItemCount() - 1 : parent.getItemCount();
    TreeItem lastItem = parent == null ? this.tree.getItem(lastItemCount) : parent.getItem(lastItemCount - 1);
    Object last = lastItem.getData();
    if (last instanceof TreeNode) {
      // Exclude the trailing limit node
      lastItemCount--;
    }

    // Number of items hidden before the shown ones
    int columnIndex = 0;
    TreeNode earlierNode = null;
    TreeItem firstItem = parent == null ? this.tree.getItem(1) : parent.getItem(0);
    Object first = firstItem.getData();
    if (first instanceof TreeNode) {
      earlierNode = (TreeNode) first;
      columnIndex = earlierNode.getLevel();

      // Exclude earlier node
      lastItemCount--;
    }
    int earlierListSize = this.itemLimit;

    int limit;
    if (populateLimitNode && ProfilerPreferencePage.getShowMoreN()) {
      // Show the next chunk of items
      limit = lastItemCount + this.itemLimit;

      // Check earlier node
      if (above && columnIndex > 0) {
        // When fewer than one chunk is hidden before the window, all of them are shown and the
        // leading node goes away.
        if (columnIndex < this.itemLimit) {
          // Show all remaining earlier items
          limit = lastItemCount + columnIndex;
          earlierListSize = columnIndex;
          columnIndex = 0;
        } else {
          // Show the previous chunk
          columnIndex -= this.itemLimit;
        }
      }
    } else {
      limit = -1;
      columnIndex = 0;
    }

    if (parent == null) {
      // At the root the new window is stored in currentLimit and applied by a full refresh;
      // showing all uses MAX_VALUE - 2 so the later increments for the pinned row and limit node
      // cannot overflow.
      this.currentLimit = populateLimitNode ? limit : Integer.MAX_VALUE - 2;
      if (earlierNode != null) {
        earlierNode.setLevel(columnIndex);
      }
      refresh();
    } else {
      // Show the item
      parent.clearAll(true);
      populateItem(parent, parent.getData(), limit, columnIndex, false);
    }

    if (above) {
      // The selection moves to the first newly shown row, shifted by one when a leading limit node
      // is still there.
      if (columnIndex == 0) {
        // No leading limit node anymore
        target = parent == null ? this.tree.getItem(earlierListSize) : parent.getItem(earlierListSize - 1);
      } else {
        // Skip the leading limit node
        target = parent == null ? this.tree.getItem(earlierListSize + 1) : parent.getItem(earlierListSize);
      }
    }
    this.tree.setSelection(target);

    if (above) {
      // Scroll so that the newly shown items are visible
      target = findItemAbove(target);
    }
    this.tree.setTopItem(target);

    if (this.listener != null) {
      this.listener.notifyChanged(this);
    }
  }

  private TreeItem findItemAbove(TreeItem selection) {
    // Compute number of visible rows
    Point size = this.tree.getSize();
    int rowCount = size.y - 1 - this.tree.getHeaderHeight() - this.tree.getItemHeight() - 1;
    ScrollBar hbar = this.tree.getHorizontalBar();
    if (hbar.isVisible()) {
      rowCount -= hbar.getSize().y;
    }
    // Turns the usable pixel height into a whole row count; for example 400 pixels of 20 pixel
    // rows gives 20 rows.
    rowCount /= (this.tree.getItemHeight());

    TreeItem parent = selection.getParentItem();
    int selectionIndex = parent == null ? this.tree.indexOf(selection) : parent.indexOf(selection);
    // The top row is moved back by one screen so the rows revealed above the selection are in
    // view.
    if (selectionIndex < rowCount) {
      // Within the first visible rows
      return parent == null ? this.tree.getItem(0) : parent;
    } else {
      // Compute the top item from the selection
      return parent == null ? this.tree.getItem(selectionIndex - rowCount) : parent.getItem(selectionIndex - rowCount);
    }
  }

  public int columnAt(int x) {
    int width = 0;
    int[] columnOrder = this.tree.getColumnOrder();
    for (int i = 0; i < columnOrder.length; i++) {
      width += this.tree.getColumn(columnOrder[i]).getWidth();
      if (x < width) {
        return columnOrder[i];
      }
    }
    return -1;
  }

  public void mouseDown(MouseEvent e) {
  }

  public void mouseUp(MouseEvent e) {
    if (e.button == 3) {
      this.pendingMenuColumn = columnAt(e.x);
    }
  }

  //============================================================================
  // Key events
  //============================================================================

  /*
   * @see KeyListener#keyPressed(KeyEvent)
   */
  public void keyPressed(KeyEvent e) {
    if (e.widget instanceof ClearableCombo) {
      if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
        this.shiftHeld = true;
      } else {
        this.shiftHeld = false;
      }
    }
  }

  /*
   * @see KeyListener#keyReleased(KeyEvent)
   */
  public void keyReleased(KeyEvent e) {
    if (e.widget instanceof ClearableCombo) {
      ClearableCombo combo = (ClearableCombo) e.widget;
      if (e.keyCode == SWT.DEL) {
        if (combo.getListVisible()) {
          // Remove selection from stored items
          int index = combo.getSelectionIndex();
          if (index != -1) {
            combo.remove(index);

            // Remove also from the text field if deleting saved value
            combo.setText("");
            saveColumnState();
          }
        }

        activateFilter(combo, true);

        // Always refresh on delete
        refresh();
      }
    }
  }

  //============================================================================
  // Modify events
  //============================================================================

  /*
   * @see ModifyListener#modifyText(ModifyEvent)
   */
  public void modifyText(ModifyEvent e) {
    Object source = e.getSource();
    if (source instanceof ClearableCombo) {
      ClearableCombo combo = (ClearableCombo) source;
      FilterApplier.setCombo(filterTask, combo);
      // Clearing the text removes the filter at once; otherwise filtering waits 500 ms after the
      // last edit.
      if ("".equals(combo.getText())) {
        combo.setEditable(true);
        combo.updateIconBackground();
        updateFilterTooltip(indexOfFilter(combo), combo);
        refresh();
      }

      ProfilerUIPlugin.runAfter(500, this.filterTask);
    }
  }

  //============================================================================
  // Layout panel commands
  //============================================================================

  /**
   * Aligns the filter controls with the tree columns.
   */
  public void layoutFilters() {
    this.filterPanel.layout();
    Rectangle bounds = this.filterPanel.getBounds();
    // Setting the bounds again forces the panel to place the combos under the current column
    // positions and scroll offset.
    this.filterPanel.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
  }
}
