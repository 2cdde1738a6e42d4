package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;

import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Modify listener for all cells in the application triggers view.
 */
class CellModifyListener implements ModifyListener {
	final TableEditorBase owner;
	private final Text text;
	private final TableItem item;
	private final int column;
	private final TableEditor cellEditor;

	/**
	 * Creates new {@link CellModifyListener} instance.<br>
	 * 
	 * @param owner editorBase for the text editor
	 * @param text columns text editor
	 * @param item that is modified
	 * @param column that holds the modified item
	 * @param cellEditor {@link TableEditor} for the field, which value is modified
	 */
	CellModifyListener(final TableEditorBase owner, final Text text, final TableItem item, final int column,
			final TableEditor cellEditor) {
		this.owner = owner;
		this.text = text;
		this.item = item;
		this.column = column;
		this.cellEditor = cellEditor;
	}

	/**
	 * <li>Checks if text field is a asterisk suggestion and changes it to a regular one;</li>
	 * <li>Stores the value into the table item and notifies the owner.</li>
	 * 
	 * @param e current {@link ModifyEvent}
	 */
	public void modifyText(final ModifyEvent e) {
		String value = text.getText();
		// if asterisk is being suggested, change its text to "*"
		if (value.equals(NLSMessages.triggersTabBrowseAllMethods)) {
			value = "*";
			text.setText(value);
		}

		// Each keystroke is written straight into the table item, so the row holds the edit before
		// the editor closes.
		item.setText(column, value);
		owner.cellChanged(cellEditor);
	}
}
