/*
 * Copies each change of a combo's text into its table cell as the user types, then asks the row
 * handler to schedule validation for that editor. The table item therefore holds the combo's
 * current text, and that text is what the tab later reads and saves.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.TableItem;

class TableEditorModifyListener implements ModifyListener {

	final ComboRowHandler owner;
	private final TableItem item;
	private final int column;
	private final CCombo combo;
	private final TableEditor editor;

	TableEditorModifyListener(ComboRowHandler owner, TableItem item, int column, CCombo combo, TableEditor editor) {
		this.owner = owner;
		this.item = item;
		this.column = column;
		this.combo = combo;
		this.editor = editor;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		item.setText(column, combo.getText());
		owner.scheduleValidation(editor);
	}
}
