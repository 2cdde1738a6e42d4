/*
 * Builds a preference page that edits a list of method filters, each a table row with two checkbox
 * columns (memory and CPU) and two text columns (class name and method), plus two checkboxes that
 * switch memory and CPU method filtering on as a whole. Each row's TableItem data holds a
 * two-element TableEditor array whose checkbox controls carry the row's checked states, and the
 * row helpers read, set or dispose those editors. The list is stored as flat keys indexed by row
 * number together with a count: loadFilters reads them into the table, performOk writes the table
 * back, and the public static methods read the same keys or write the built-in list without the
 * page. Add, edit and duplicate go through EditFilterDialog, and changes to rows or selection end
 * in updateButtonStates.
 */
package com.zalnoren.profiler.ui.preferences;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.dialogs.triggers.ColumnSpec;
import com.zalnoren.profiler.ui.preferences.filters.EditFilterDialog;
import com.zalnoren.profiler.ui.preferences.filters.Filter;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public final class ProfilerFiltersPreferencePage extends PreferencePage implements MouseListener, SelectionListener,
        IWorkbenchPreferencePage {

    /**
     * Built-in list shared by saveDefaultFilters and performDefaults; both put isRecursive() in
     * the memory checkbox and isEnabled() in the CPU checkbox.
     */
    private static final Filter[] defaultMethodFilters = new Filter[] {
            new Filter("java.lang.Object", "wait() : void", false, true),
            new Filter("java.lang.Object", "wait(long) : void", false, true),
            new Filter("java.lang.Object", "wait(long, int) : void", false, true),
            new Filter("java.lang.Thread", "sleep(long) : void", false, true),
            new Filter("java.lang.Thread", "sleep(long, int) : void", false, true),
            new Filter("java.net.ServerSocket", "accept() : java.net.Socket", false, true),
            };
    /**
     * The column order fixes the indices used throughout: 0 and 1 are the checkbox columns, 2 the
     * class name and 3 the method. A width of 0 makes addColumns size the column to its header
     * instead.
     */
    private static final ColumnSpec[] columnSpecs = new ColumnSpec[] {
            new ColumnSpec(NLSMessages.profilerFiltersPreferencePageColMemEnabled, 0),
            new ColumnSpec(NLSMessages.profilerFiltersPreferencePageColCpuEnabled, 0),
            new ColumnSpec(NLSMessages.profilerFiltersPreferencePageColClassName, 250),
            new ColumnSpec(NLSMessages.profilerFiltersPreferencePageColMethod, 250) };

    /**
     * Set in createContents; performOk and loadFilters read and write through it.
     */
    private IPreferenceStore preferenceStore;
    private Button memoryFilterCheckbox;
    private Button cpuFilterCheckbox;
    private Table filterTable;
    private Button addButton;
    private Button editButton;
    private Button duplicateButton;
    private Button removeButton;
    private Button selectAllButton;
    private Button deselectAllButton;

    protected Control createContents(Composite parent) {
        preferenceStore = ProfilerUIPlugin.getInstance().getPreferenceStore();

        Composite container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        // Two columns: the table on the left with the buttons stacked on the right, while the two
        // global checkboxes span both.
        gridLayout.numColumns = 2;
        container.setLayout(gridLayout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        memoryFilterCheckbox = createFilterButton(container, SWT.CHECK,
                NLSMessages.profilerFiltersPreferencePageChkMethodFilterMem, 2);
        cpuFilterCheckbox = createFilterButton(container, SWT.CHECK,
                NLSMessages.profilerFiltersPreferencePageChkMethodFilterCpu, 2);

        filterTable = new Table(container, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Spans the six push buttons created below, so they stack beside the table.
        gridData.verticalSpan = 6;
        filterTable.setLayoutData(gridData);
        filterTable.setLinesVisible(true);
        filterTable.setHeaderVisible(true);
        // The page itself handles table selection, which refreshes the button states, and
        // double-click, which edits.
        filterTable.addSelectionListener(this);
        filterTable.addMouseListener(this);
        filterTable.addKeyListener(new FilterTableKeyListener(this));
        addColumns(filterTable);

        addButton = createFilterButton(container, SWT.PUSH, NLSMessages.profilerFiltersPreferencePageBtnAdd, 1);
        addButton.addSelectionListener(this);

        editButton = createFilterButton(container, SWT.PUSH, NLSMessages.profilerFiltersPreferencePageBtnEdit, 1);
        editButton.addSelectionListener(this);

        duplicateButton = createFilterButton(container, SWT.PUSH, NLSMessages.profilerFiltersPreferencePageBtnDpl, 1);
        duplicateButton.addSelectionListener(this);

        removeButton = createFilterButton(container, SWT.PUSH, NLSMessages.profilerFiltersPreferencePageBtnRem, 1);
        removeButton.addSelectionListener(this);

        selectAllButton = createFilterButton(container, SWT.PUSH, NLSMessages.profilerFiltersPreferencePageBtnSel, 1);
        selectAllButton.addSelectionListener(this);

        deselectAllButton = createFilterButton(container, SWT.PUSH, NLSMessages.profilerFiltersPreferencePageBtnDesel,
                1);
        deselectAllButton.addSelectionListener(this);

        // The rows are loaded before the button states are computed, so Select All and Deselect
        // All reflect the loaded rows.
        loadFilters();
        updateButtonStates();

        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.zalnoren.mbs.mbprofiler.filters_preference_page");
        
        return container;
    }

    private static void addColumns(Table table) {
        for (int i = 0; i < columnSpecs.length; i++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(columnSpecs[i].name);
            int width = columnSpecs[i].width;
            if (width > 0) {
                column.setWidth(width);
            } else {
                column.pack();
            }
        }
    }

    private static Button createFilterButton(Composite parent, int style, String text, int horizontalSpan) {
        Button button = new Button(parent, style);
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        gridData.horizontalSpan = horizontalSpan;
        button.setLayoutData(gridData);
        button.setText(text);

        return button;
    }

    /**
     * Clears existing rows first, disposing their checkbox controls, so that a reload does not
     * append to the old rows. Missing keys fall back to false, an empty class and the method "*";
     * e.g. a count of 2 reads the keys ending in .0 and .1.
     */
    private void loadFilters() {
        removeAllFilterRows();
        memoryFilterCheckbox.setSelection(getBooleanPreference(preferenceStore, "filters.methods.use.mem", false));
        cpuFilterCheckbox.setSelection(getBooleanPreference(preferenceStore, "filters.methods.use.cpu", false));

        int count = getIntPreference(preferenceStore, "filters.methods.count", 0);
        for (int i = 0; i < count; i++) {
            boolean isMemoryFilterEnabled = getBooleanPreference(preferenceStore, new StringBuffer().append(
                    "filters.method.enabled.mem.").append(i).toString(), false);
            boolean isCpuFilterEnabled = getBooleanPreference(preferenceStore, new StringBuffer().append(
                    "filters.method.enabled.cpu.").append(i).toString(), false);
            String className = getStringPreference(preferenceStore, new StringBuffer().append("filters.method.class.")
                    .append(i).toString(), "");
            String methodName = getStringPreference(preferenceStore, new StringBuffer().append("filters.method.name.")
                    .append(i).toString(), "*");
            fillFilterRow(createFilterRow(), isMemoryFilterEnabled, isCpuFilterEnabled, className, methodName);
        }
    }

    /**
     * The three typed helpers share one pattern: register defaultValue as the key's default when
     * it differs, then read, so an absent key answers defaultValue.
     */
    private static boolean getBooleanPreference(IPreferenceStore store, String key, boolean defaultValue) {
        if (store.getDefaultBoolean(key) != defaultValue) {
            store.setDefault(key, defaultValue);
        }

        return store.getBoolean(key);
    }

    private static int getIntPreference(IPreferenceStore store, String key, int defaultValue) {
        if (store.getDefaultInt(key) != defaultValue) {
            store.setDefault(key, defaultValue);
        }

        return store.getInt(key);
    }

    /**
     * The defaults are compared with equals, so any other existing default string is replaced.
     */
    private static String getStringPreference(IPreferenceStore store, String key, String defaultValue) {
        if (!store.getDefaultString(key).equals(defaultValue)) {
            store.setDefault(key, defaultValue);
        }

        return store.getString(key);
    }

	/**
	 * These static readers use the same keys and defaults as loadFilters, so their answers match
	 * what the page would show.
	 */
	public static boolean isMemoryFilterUsed() {
		IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
		return getBooleanPreference(store, "filters.methods.use.mem", false);
	}

    public static boolean isCpuFilterUsed() {
    	IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
    	return getBooleanPreference(store, "filters.methods.use.cpu", false);
	}
    
	/**
	 * Reads the memory flag of row i; a key with no stored value answers false.
	 */
	public static boolean isMemoryFilterEnabled(int i) {
		IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
		String key = "filters.method.enabled.mem." + i;
		return getBooleanPreference(store, key, false);
	}

	public static boolean isCpuFilterEnabled(int i) {
		IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
		String key = "filters.method.enabled.cpu." + i;
		return getBooleanPreference(store, key, false);
	}
    
    /**
     * Writes the built-in list straight to the store, setting the count to 6 and rows 0 to 5;
     * readers stop at the count, so keys for higher indices from an earlier, longer list are not
     * read.
     */
    public static void saveDefaultFilters() {
        IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
        int count = defaultMethodFilters.length;
        store.setValue("filters.methods.count", count);
        for (int i = 0; i < count; i++) {
            Filter entry = defaultMethodFilters[i];
            store.setValue(new StringBuffer().append("filters.method.enabled.mem.").append(i).toString(), entry.isRecursive());
            store.setValue(new StringBuffer().append("filters.method.enabled.cpu.").append(i).toString(), entry.isEnabled());
            store.setValue(new StringBuffer().append("filters.method.class.").append(i).toString(), entry.getClassName());
            store.setValue(new StringBuffer().append("filters.method.name.").append(i).toString(), entry.getMethodName());
        }

        // force filter update
        store.setValue("filters.methods.change", false);
        // The true written here differs from the false just stored, so listeners on this key get a
        // change event on every save, even when it already held true.
        store.setValue("filters.methods.change", true);
    }

    public void init(IWorkbench workbench) {
    }

    /**
     * Writes the table in its current row order, so stored index i is table row i; the flags come
     * from the checkbox editors and class and method from text columns 2 and 3.
     */
    public boolean performOk() {
        preferenceStore.setValue("filters.methods.use.mem", memoryFilterCheckbox.getSelection());
        preferenceStore.setValue("filters.methods.use.cpu", cpuFilterCheckbox.getSelection());

        int count = filterTable.getItemCount();
        preferenceStore.setValue("filters.methods.count", count);
        for (int i = 0; i < count; i++) {
            TableItem item = filterTable.getItem(i);
            preferenceStore.setValue(new StringBuffer().append("filters.method.enabled.mem.").append(i).toString(),
                    isRowChecked(item, 0));
            preferenceStore.setValue(new StringBuffer().append("filters.method.enabled.cpu.").append(i).toString(),
                    isRowChecked(item, 1));
            preferenceStore.setValue(new StringBuffer().append("filters.method.class.").append(i).toString(), item
                    .getText(2));
            preferenceStore.setValue(new StringBuffer().append("filters.method.name.").append(i).toString(), item
                    .getText(3));
        }

        // force filter update
        preferenceStore.setValue("filters.methods.change", false);
        preferenceStore.setValue("filters.methods.change", true);

        return true;
    }

    /**
     * Only resets the widgets to the built-in list with both global checkboxes off; the store
     * changes only when performOk runs.
     */
    protected void performDefaults() {
        removeAllFilterRows();
        memoryFilterCheckbox.setSelection(false);
        cpuFilterCheckbox.setSelection(false);
        addDefaultFilterRows();
        updateButtonStates();
    }

    private void addDefaultFilterRows() {
        for (int i = 0; i < defaultMethodFilters.length; i++) {
            Filter entry = defaultMethodFilters[i];
            fillFilterRow(createFilterRow(), entry.isRecursive(), entry.isEnabled(), entry.getClassName(),
                    entry.getMethodName());
        }
    }

    /**
     * The checkbox controls are children of the table rather than of the rows, so removeAll does
     * not remove them and they are disposed first.
     */
    private void removeAllFilterRows() {
        for (int rowIndex = filterTable.getItems().length - 1; rowIndex >= 0; rowIndex--) {
            TableEditor[] editors = (TableEditor[]) filterTable.getItem(rowIndex).getData();
            for (int columnIndex = 0; columnIndex < editors.length; columnIndex++) {
                disposeEditor(editors[columnIndex]);
            }
        }

        filterTable.removeAll();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Selection events come from the table and from all six push buttons, and the buttons are told
     * apart by identity.
     */
    public void widgetSelected(SelectionEvent e) {
        Object source = e.getSource();
        if (source instanceof Table) {
            updateButtonStates();
        } else if (source instanceof Button) {
            Button button = (Button) source;
            if (button == addButton) {
                handleAdd();
            } else if (button == editButton) {
                handleEdit();
            } else if (button == duplicateButton) {
                handleDuplicate();
            } else if (button == removeButton) {
                handleRemove();
            } else if (button == selectAllButton) {
                handleSelectAll();
            } else if (button == deselectAllButton) {
                handleDeselectAll();
            }
        }
    }

    /**
     * Edits only when exactly one row is selected, the same condition that enables the Edit
     * button.
     */
    public void mouseDoubleClick(MouseEvent e) {
        if (filterTable.getSelectionCount() == 1) {
            showFilterDialog(true, true);
        }
    }

    public void mouseDown(MouseEvent e) {
    }

    public void mouseUp(MouseEvent e) {
    }

    /**
     * Edit and Duplicate need exactly one selected row and Remove at least one; Select All and
     * Deselect All change checkboxes rather than row selection, so they only need rows to exist.
     */
    private void updateButtonStates() {
        int itemCount = filterTable.getItemCount();
        int selCount = filterTable.getSelectionCount();
        editButton.setEnabled(selCount == 1);
        duplicateButton.setEnabled(selCount == 1);
        removeButton.setEnabled(selCount > 0);
        selectAllButton.setEnabled(itemCount > 0);
        deselectAllButton.setEnabled(itemCount > 0);
    }

    private void handleAdd() {
        showFilterDialog(false, false);
    }

    private void handleEdit() {
        showFilterDialog(true, true);
    }

    private void handleDuplicate() {
        showFilterDialog(true, false);
    }

    /**
     * Disposes the editors from the highest selected index down, then removes the rows in one
     * call. The remaining editors are laid out again because their rows moved; e.g. removing row 1
     * of 4 shifts rows 2 and 3 up, and their checkboxes must follow.
     */
    private void handleRemove() {
        int[] indices = filterTable.getSelectionIndices();
        for (int i = indices.length - 1; i >= 0; i--) {
            int index = indices[i];
            TableEditor[] editors = (TableEditor[]) filterTable.getItem(index).getData();
            for (int columnIndex = 0; columnIndex < editors.length; columnIndex++) {
                disposeEditor(editors[columnIndex]);
            }
        }

        filterTable.remove(indices);

        TableItem[] items = filterTable.getItems();
        for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
            TableItem item = items[itemIndex];
            TableEditor[] editors = (TableEditor[]) item.getData();
            for (int columnIndex = 0; columnIndex < editors.length; columnIndex++) {
                editors[columnIndex].layout();
            }
        }

        updateButtonStates();
    }

    /**
     * Skips an editor whose control is absent or already disposed.
     */
    private static void disposeEditor(TableEditor editor) {
        Control control = editor.getEditor();
        if (control != null && !control.isDisposed()) {
            control.dispose();
        }
    }

    private void handleSelectAll() {
        setAllRowsChecked(true);
    }

    private void handleDeselectAll() {
        setAllRowsChecked(false);
    }

    /**
     * Sets both checkbox columns of every row and leaves the row selection untouched.
     */
    private void setAllRowsChecked(boolean isChecked) {
        TableItem[] items = filterTable.getItems();
        for (int rowIndex = 0; rowIndex < items.length; rowIndex++) {
            TableItem item = items[rowIndex];
            setRowChecked(item, 0, isChecked);
            setRowChecked(item, 1, isChecked);
        }
    }

    /**
     * Three modes: add (false, false) starts from an empty class and method "*"; edit (true, true)
     * copies the selected row and leaves it out of the list given to the dialog, so the list holds
     * only the other rows; duplicate (true, false) copies the selected row but passes every row.
     * Both copying modes take the first selected row, which the button states and the double-click
     * check make sure exists.
     */
    private void showFilterDialog(boolean createFromExisting, boolean selectedRow) {
        int editedRowIndex = -1;
        Filter currentEntry;
        if (createFromExisting) {
            TableItem tableItem = filterTable.getSelection()[0];
            if (selectedRow) {
                editedRowIndex = filterTable.getSelectionIndex();
            }
            currentEntry = new Filter(tableItem.getText(2), tableItem.getText(3));
        } else {
            currentEntry = new Filter("", "*");
        }

        ArrayList filterList = new ArrayList();
        TableItem[] items = filterTable.getItems();
        for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
            if (itemIndex != editedRowIndex) {
                TableItem tableItem = items[itemIndex];
                filterList.add(new Filter(tableItem.getText(2), tableItem.getText(3)));
            }
        }

        EditFilterDialog dialog = new EditFilterDialog(getShell(), currentEntry, filterList, selectedRow);
        // On OK the values read back from currentEntry go into the table, and the changed or new
        // row becomes the only selection.
        if (dialog.open() == Window.OK) {
            TableItem newSelection = applyFilterEntry(currentEntry, selectedRow);
            filterTable.deselectAll();
            filterTable.select(filterTable.indexOf(newSelection));
            updateButtonStates();
        }
    }

    /**
     * When updating, the first selected row's text columns are rewritten and its checkbox states
     * kept; otherwise a row is appended with both checkboxes checked.
     */
    private TableItem applyFilterEntry(Filter e, boolean updateSelected) {
        TableItem row = null;
        if (updateSelected) {
            TableItem[] selectedItems = filterTable.getSelection();
            if (selectedItems != null) {
                row = selectedItems[0];
                fillFilterRow(row, isRowChecked(row, 0), isRowChecked(row, 1), e.getClassName(), e.getMethodName());
            }
        } else {
            row = createFilterRow();
            fillFilterRow(row, true, true, e.getClassName(), e.getMethodName());
        }

        return row;
    }

    /**
     * Rows are made only here in this page, so every row's data is the two-editor array that the
     * other helpers cast to.
     */
    private TableItem createFilterRow() {
        TableItem row = new TableItem(filterTable, SWT.NONE);
        TableEditor memoryCheckEditor = createCheckboxEditor(row, 0);
        TableEditor cpuCheckEditor = createCheckboxEditor(row, 1);
        row.setData(new TableEditor[] { memoryCheckEditor, cpuCheckEditor });

        return row;
    }

    /**
     * The checkbox is parented to the table and placed over the cell by the editor; minimumWidth
     * is its packed width, so the editor keeps it at least that wide, and it takes the table's
     * background colour.
     */
    private TableEditor createCheckboxEditor(TableItem row, int column) {
        Button checkbox = new Button(filterTable, SWT.CHECK | SWT.NO_BACKGROUND | SWT.FLAT);
        checkbox.setBackground(filterTable.getBackground());
        checkbox.pack();
        TableEditor editor = new TableEditor(filterTable);
        editor.minimumWidth = checkbox.getSize().x;
        editor.horizontalAlignment = SWT.LEFT;
        editor.setEditor(checkbox, row, column);

        return editor;
    }

    /**
     * Columns 0 and 1 are set through the checkbox controls, and columns 2 and 3 as item text.
     */
    private static void fillFilterRow(TableItem row, boolean isMemChecked, boolean isCpuChecked, String className,
            String methodName) {
        setRowChecked(row, 0, isMemChecked);
        setRowChecked(row, 1, isCpuChecked);
        row.setText(2, className);
        row.setText(3, methodName);
    }

    /**
     * Reads the checkbox of column 0 (memory) or 1 (CPU), the only indices the two-element editor
     * array holds.
     */
    private static boolean isRowChecked(TableItem row, int columnI) {
        TableEditor[] editors = (TableEditor[]) row.getData();
        return ((Button) editors[columnI].getEditor()).getSelection();
    }

    private static void setRowChecked(TableItem row, int columnIndex, boolean isChecked) {
        TableEditor[] editors = (TableEditor[]) row.getData();
        ((Button) editors[columnIndex].getEditor()).setSelection(isChecked);
    }

    // Lets the table's key listener remove the selected rows.
    static void removeSelectedFilters(ProfilerFiltersPreferencePage page) {
        // Goes through handleRemove, so removal by key disposes editors, lays out the remaining
        // ones and updates the buttons just as the Remove button does.
        page.handleRemove();
    }
}
