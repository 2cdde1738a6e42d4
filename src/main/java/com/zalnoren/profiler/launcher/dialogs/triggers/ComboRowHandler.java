/*
 * Builds the per-row editors of a trigger table whose rows have four cells. The class and method
 * cells get the base class's browse-and-assist text editors, and columns 2 and 3 get read-only
 * combos listing event and action labels. Row selection refreshes the tab's buttons, and sync
 * requests are forwarded to TriggersTab.updateDialog.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

final class ComboRowHandler extends TriggerTableBase {
	final TriggersTab tab;

	ComboRowHandler(final TriggersTab tab, final Table table, final ColumnSpec[] columns, final int classColumn,
			final int methodColumn) {
		super(table, columns, classColumn, methodColumn);
		this.tab = tab;
	}

	/**
	 * Each editor is stored in the map under its column index as an Integer, which is the key
	 * run() and the dispose helpers use to find it again.
	 */
	protected void populateRow(final Map cellEditors, TableItem item) {
		addFirstColumnEditor(cellEditors, item);
		addSecondColumnEditor(cellEditors, item);
		cellEditors.put(new Integer(2), createComboEditor(table, item, 2, TriggerEvent.allLabels()));
		cellEditors.put(new Integer(3), createComboEditor(table, item, 3, TriggerAction.allLabels()));
	}

	private TableEditor createComboEditor(final Table table, final TableItem item, final int column,
			final String[] values) {
		final TableEditor editor = new TableEditor(table);
		final CCombo combo = new CCombo(table, SWT.READ_ONLY);
		int size = values.length;
		for (int i = 0; i < size; i++) {
			combo.add(values[i]);
		}
		// The combo starts on the label that matches the cell's current text, or on the first
		// label when the text is not in the list. For example, an empty cell gives index -1, so
		// item 0 is selected.
		final int index = indexOfItem(item.getText(column), values);
		combo.select(index < 0 ? 0 : index);
		// The modify listener is attached only after the initial select, and it receives the item,
		// column and editor so it can write combo changes back into the cell.
		combo.addModifyListener(new TableEditorModifyListener(this, item, column, combo, editor));
		editor.grabHorizontal = true;
		editor.setEditor(combo, item, column);
		return editor;

	}

	private int indexOfItem(final String text, final String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(text)) {
				return i;
			}
		}
		return -1;

	}

	protected void afterRowSelected() {
		tab.updateButtons();
	}

	protected void syncTab() {
		TriggersTab.updateDialog(tab);
	}
}
