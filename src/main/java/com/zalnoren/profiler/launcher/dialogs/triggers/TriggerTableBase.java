/*
 * Runs an editable trigger table in which only the selected row carries live cell editors. On
 * selection, the previous row's editors are disposed and populateRow builds new ones, which are
 * kept in a map from Integer column to TableEditor stored as the item's data. Text edits reach
 * scheduleValidation through CellTextListener. That method sets the scheduled flag, syncs the tab
 * on the first edit, and hands this Runnable to ProfilerUIPlugin.runAfter. Its run() then enables
 * the method browse button only when the class cell resolves to a type, and syncs again. The
 * editedRow, scheduled and activeEditor fields are shared by these paths, and the project is
 * passed to handlers and proposal providers when a row is loaded.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.ProfilerUIPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;

abstract class TriggerTableBase implements Runnable, SelectionListener {
	final Table table;

	private final ColumnSpec[] columns;

	private final int classColumn;

	private final int methodColumn;

	private IProject project;

	/**
	 * Index of the row that currently holds editors, or -1 when none does.
	 */
	private int editedRow = -1;

	private boolean scheduled;

	/**
	 * Editor that most recently reported a change; it is null right after a row is loaded, so the
	 * next run() treats the change as if the class cell had been edited.
	 */
	private TableEditor activeEditor;

	TriggerTableBase(Table table, ColumnSpec[] columns, int classColumn, int methodColumn) {
		this.table = table;
		this.columns = columns;
		this.classColumn = classColumn;
		this.methodColumn = methodColumn;
	}

	final void createColumns(Table table) {
		for (int i = 0; i < columns.length; i++) {
			final TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columns[i].name);
			final int width = columns[i].width;
			// A positive width is applied as given, while zero or a negative width packs the
			// column to fit its header.
			if (width > 0) {
				column.setWidth(width);
			} else {
				column.pack();
			}
		}
	}

	public final void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * @return value of <tt>scheduled</tt>
	 */
	public final boolean isScheduled() {
		return scheduled;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}

	public void widgetSelected(final SelectionEvent e) {
		if (e.widget instanceof Table) {
			// A checkbox toggle only syncs the tab and leaves the row editors alone.
			if (e.detail == SWT.CHECK) {
				syncTab();
			} else {
				// Selecting the row that is already being edited returns early, so its editors and
				// any text being typed survive.
				if (editedRow != -1 && table.getSelectionIndex() == editedRow) {
					return;
				}
				TableItem[] selected = table.getSelection();
				/*
				 * Release previous editors which will be otherwise retained
				 * with this item.
				 */
				releaseRow();
				// With several rows or none selected, no editors are built, but afterRowSelected
				// still runs.
				if (selected.length == 1) {
					loadRow(selected[0]);
				}
				afterRowSelected();
			}
		}
	}

	private void loadRow(final TableItem item) {
		Object value = item.getData();
		// Any map left on the item is disposed before new editors replace it. An item without a
		// map gets a dispose listener so its editors are released if the item goes away.
		if (value instanceof HashMap) {
			disposeEditors((HashMap) value);
		} else {
			item.addDisposeListener(new EditorDisposeListener(this));
		}
		final HashMap cellEditors = new HashMap();
		populateRow(cellEditors, item);
		item.setData(cellEditors);
		editedRow = table.indexOf(item);
		activeEditor = null;
	}

	/**
	 * The class cell's editor pairs a class browse handler with type-name proposals.
	 */
	protected final void addFirstColumnEditor(final java.util.Map cellEditors, final TableItem item) {
		cellEditors.put(new Integer(classColumn), createEditor(table, item, classColumn, new ClassBrowseHandler(
				project)));
	}

	/**
	 * The method cell's handler and proposals read the class name from this item's class column.
	 */
	protected final void addSecondColumnEditor(final java.util.Map cellEditors, final TableItem item) {
		cellEditors.put(new Integer(methodColumn), createEditor(table, item, methodColumn, new MethodBrowseHandler(
				project, item, classColumn)));
	}

	private TableEditor createEditor(final Table table, final TableItem item, final int column, BrowseHandler handler) {
		final TableEditor editor = new TableEditor(table);
		final TriggerFieldEditor composite = new TriggerFieldEditor(table, handler);
		final Text text = composite.getTextField();
		// The text is filled before the modify listener is attached, so loading the row does not
		// trigger a validation.
		text.setText(item.getText(column));
		text.addModifyListener(new CellTextListener(this, text, item, column, editor));
		attachProposals(item, column, text, project);
		editor.grabHorizontal = true;
		editor.setEditor(composite, item, column);
		return editor;
	}

	private void attachProposals(final TableItem item, final int column, final Text text, IProject project) {
		final ControlDecoration decoration = new ControlDecoration(text, SWT.TOP | SWT.LEFT);
		decoration.setShowOnlyOnFocus(true);
		decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL)
				.getImage());
		// The class column suggests type names, and every other column gets trigger proposals tied
		// to this row's class cell. With PROPOSAL_REPLACE, an accepted proposal replaces the whole
		// field text.
		final IContentProposalProvider provider = column == classColumn ? (IContentProposalProvider) new TypeProposalProvider(
				project)
				: (IContentProposalProvider) new TriggerProposalProvider(project, item, classColumn);
		final TextContentAdapter contentAdapter = new TextContentAdapter();
		final ContentAssistCommandAdapter commandAdapter = new ContentAssistCommandAdapter(text, contentAdapter, provider,
				null, null);
		commandAdapter.setLabelProvider(new ProposalLabelProvider());
		commandAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	protected final void scheduleValidation(final TableEditor editor) {
		// Only the first edit after a run() syncs the tab immediately; later edits before the next
		// run() just record their editor and request another run.
		if (!scheduled) {
			scheduled = true;
			syncTab();
		}
		activeEditor = editor;
		ProfilerUIPlugin.runAfter(200, this);
	}

	public final void releaseRow() {
		// Guards against a stale index, for example editedRow 5 after rows were removed and only 5
		// remain.
		if (editedRow < 0 || editedRow > table.getItemCount() - 1) {
			return;
		}
		Object value = table.getItem(editedRow).getData();
		if (value instanceof HashMap) {
			disposeEditors((HashMap) value);
			// The data is cleared so a later loadRow or dispose listener does not dispose the same
			// editors again.
			table.getItem(editedRow).setData(null);
		}
		editedRow = -1;
	}

	/**
	 * Disposes the cell editor controls in the map and removes them from it.
	 */
	private static void disposeEditors(final Map cellEditors) {
		Iterator it = cellEditors.values().iterator();
		while (it.hasNext()) {
			Object value = it.next();
			// Only TableEditor entries are disposed and removed; any other values stay in the map.
			// Controls that are already disposed are skipped.
			if (value instanceof TableEditor) {
				TableEditor editor = (TableEditor) value;
				final Control control = editor.getEditor();
				if (control != null && !control.isDisposed()) {
					control.dispose();
				}
				it.remove();
			}
		}

	}

	public void run() {
		// The flag is cleared first so the next edit starts a new schedule.
		scheduled = false;
		if (editedRow < 0 || editedRow > table.getItemCount() - 1) {
			return;
		}
		/*
		 * Ensure there is an editor at the current row.
		 */
		final TableItem item = table.getItem(editedRow);
		final Object value = item.getData();
		if (!(value instanceof HashMap)) {
			return;
		}
		final HashMap editors = (HashMap) value;
		final TableEditor classEditor = (TableEditor) editors.get(new Integer(classColumn));
		final TableEditor methodEditor = (TableEditor) editors.get(new Integer(methodColumn));
		// The class lookup runs only when the last change came from the class cell or from no
		// editor. For example, typing java.lang.String in the class cell enables the method browse
		// button, while edits in the method cell skip the lookup.
		if (methodEditor != null && (activeEditor == null || activeEditor == classEditor)) {
			String type = item.getText(classColumn);
			((TriggerFieldEditor) methodEditor.getEditor()).setButtonEnabled(TypeUtils.findType(project, type) != null);
		}
		syncTab();
	}

	/**
	 * Implementations must fill the map with editors keyed by Integer column index.
	 */
	protected abstract void populateRow(Map cellEditors, TableItem item);

	protected abstract void afterRowSelected();

	protected abstract void syncTab();

	/**
	 * Static entry points that let EditorDisposeListener release a map and reset the edited row.
	 */
	static void releaseEditors(Map cellEditors) {
		disposeEditors(cellEditors);
	}

	static void setEditedRow(TriggerTableBase owner, int editedRow) {
		owner.editedRow = editedRow;
	}
}
