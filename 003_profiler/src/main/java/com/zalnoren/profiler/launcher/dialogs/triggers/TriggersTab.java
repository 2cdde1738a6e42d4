/*
 * Builds the launch dialog tab that holds a checkable table of triggers, one row per trigger with
 * class, method, event and action columns, plus add, duplicate and remove buttons. initializeFrom
 * reads the stored count and one attribute map per index, turning stored event and action codes
 * into display names through TriggerEvent and TriggerAction; performApply does the reverse and
 * writes the rows back densely from index 0. The project found in initializeFrom is handed to the
 * table editor and reused by isValid to check each row. createControl must run before
 * initializeFrom, which uses the table and editor it creates.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.UIImage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Provides the contents for the "Triggers" tab in the launch config dialog.
 */
public final class TriggersTab extends AbstractLaunchConfigurationTab {
	/**
	 * Column order is fixed: createItem, performApply and addOrEditRow read and write texts by
	 * index 0 to 3, so reordering these entries changes what is stored under each key.
	 */
	private static final ColumnSpec[] COLUMNS = new ColumnSpec[] {
		new ColumnSpec(NLSMessages.triggersTabColClassName, 150),
		new ColumnSpec(NLSMessages.triggersTabColMethod, 150),
		new ColumnSpec(NLSMessages.triggersTabColEvent, 50),
		new ColumnSpec(NLSMessages.triggersTabColAction, 160)
	};

	private TableEditorBase editor;
	private Table table;
	private Button removeButton;
	private Button duplicateButton;
	private IProject project;

	public void createControl(final Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));
		setControl(control);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),
				"com.zalnoren.mbs.mbprofiler.triggers_tab"); //$NON-NLS-1$

		Dialog.applyDialogFont(control);

		// add triggers table
		table = new Table(control, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.CHECK);
		// The 0 and 1 are the class and method column indices, the same ones isValid passes to
		// TriggerValidator.validateTableRow.
		editor = new TriggersTableEditor(this, table, COLUMNS, 0, 1);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		// In the two-column grid the buttons fill the right column, so a span of 3 keeps the table
		// beside all three buttons.
		data.verticalSpan = 3;
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.addSelectionListener(editor);
		table.addKeyListener(new TriggersKeyListener(this));
		editor.attach(table);

		// add buttons
		Button button = createButton(control, NLSMessages.triggersTabBtnAdd);
		button.addSelectionListener(new AddButtonListener(this));

		duplicateButton = createButton(control, NLSMessages.triggersTabBtnDpl);
		duplicateButton.addSelectionListener(new DuplicateButtonListener(this));

		removeButton = createButton(control, NLSMessages.triggersTabBtnRem);
		removeButton.addSelectionListener(new RemoveButtonListener(this));

		// Nothing is selected yet, so both buttons start disabled: duplicate needs exactly one
		// selected row, remove at least one.
		updateButtonStates();
	}

	private static Button createButton(final Composite control, final String name) {
		Button button = new Button(control, SWT.PUSH);
		button.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
		button.setText(name);
		return button;
	}

	public String getName() {
		return NLSMessages.triggersTabTabTitle;
	}

	public Image getImage() {
		return UIImage.getImage("icons/obj16/triggers.gif"); //$NON-NLS-1$
	}

	public void activated(final ILaunchConfigurationWorkingCopy workingCopy) {
		// Reloading on every activation makes the rows and the project follow the current working
		// copy attributes.
		initializeFrom(workingCopy);
	}

	@SuppressWarnings("unchecked")
	public void initializeFrom(final ILaunchConfiguration configuration) {
		// Clearing first keeps repeated initialization from appending the same triggers twice.
		table.removeAll();
		try {
			int count = configuration.getAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0); //$NON-NLS-1$

			String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
			project = findProject(projectName);
			editor.setProject(project);

			Map<String, Object> trigger = null;
			for (int i = 0; i < count; i++) {
				trigger = (Map<String, Object>) configuration.getAttribute("com.zalnoren.profiler.launcher.TRIGGER_" + i, (Map) null); //$NON-NLS-1$
				// A missing map leaves no row; the next performApply renumbers the remaining rows
				// without the gap.
				if (trigger == null) {
					continue;
				}

				// Enabled defaults to true when absent or not a string; Boolean.valueOf gives
				// false for any string other than "true" in any case.
				boolean checked = true;
				Object obj = trigger.get("com.zalnoren.profiler.launcher.TRIGGER_ENABLED"); //$NON-NLS-1$
				if (obj instanceof String) {
					checked = Boolean.valueOf((String) obj).booleanValue();
				}

				String klass = ""; //$NON-NLS-1$
				obj = trigger.get("com.zalnoren.profiler.launcher.TRIGGER_CLASS"); //$NON-NLS-1$
				if (obj instanceof String) {
					klass = (String) obj;
				}

				String method = ""; //$NON-NLS-1$
				obj = trigger.get("com.zalnoren.profiler.launcher.TRIGGER_METHOD"); //$NON-NLS-1$
				if (obj instanceof String) {
					method = (String) obj;
				}

				String event = ""; //$NON-NLS-1$
				obj = trigger.get("com.zalnoren.profiler.launcher.TRIGGER_EVENT"); //$NON-NLS-1$
				if (obj instanceof String) {
					event = (String) obj;
				}
				// The stored code becomes a display name; an empty or non-numeric code logs the
				// parse error and yields the first event, and a numeric code that matches nothing
				// also yields the first event.
				event = TriggerEvent.getNameForCode(event);

				String action = ""; //$NON-NLS-1$
				obj = trigger.get("com.zalnoren.profiler.launcher.TRIGGER_ACTION"); //$NON-NLS-1$
				if (obj instanceof String) {
					action = (String) obj;
				}
				// Same fallback for actions: an unknown code such as "99" shows as the first
				// action, whose code is 32, and is saved as 32 on the next apply.
				action = TriggerAction.getNameForCode(action);

				createItem(checked, klass, method, event, action);
			}
		} catch (CoreException e) {
			ProfilerLog.error("TriggersTab.initializeFrom", null, e); //$NON-NLS-1$
		}
		updateButtonStates();
	}

	private static IProject findProject(final String projectName) {
		// Returns null for a null or empty name and also for a project that does not exist in the
		// workspace.
		if (projectName == null || projectName.equals("")) { //$NON-NLS-1$
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project.exists() ? project : null;
	}

	public void performApply(final ILaunchConfigurationWorkingCopy workingCopy) {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			Map<String, String> trigger = new HashMap<String, String>();

			boolean checked = items[i].getChecked();
			trigger.put("com.zalnoren.profiler.launcher.TRIGGER_ENABLED", String.valueOf(checked)); //$NON-NLS-1$

			String klass = items[i].getText(0);
			trigger.put("com.zalnoren.profiler.launcher.TRIGGER_CLASS", klass); //$NON-NLS-1$

			String method = items[i].getText(1);
			trigger.put("com.zalnoren.profiler.launcher.TRIGGER_METHOD", method); //$NON-NLS-1$

			String event = items[i].getText(2);
			event = TriggerEvent.getCodeForName(event);
			trigger.put("com.zalnoren.profiler.launcher.TRIGGER_EVENT", event); //$NON-NLS-1$

			String action = items[i].getText(3);
			action = TriggerAction.getCodeForName(action);
			trigger.put("com.zalnoren.profiler.launcher.TRIGGER_ACTION", action); //$NON-NLS-1$

			workingCopy.setAttribute("com.zalnoren.profiler.launcher.TRIGGER_" + i, trigger); //$NON-NLS-1$
		}
		try {
			int count = workingCopy.getAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0); //$NON-NLS-1$
			// The old count is read before it is overwritten below, so stale entries can be
			// cleared: with 5 stored and 3 rows, TRIGGER_3 and TRIGGER_4 are set to null.
			for (int i = items.length; i < count; i++) {
				workingCopy.setAttribute("com.zalnoren.profiler.launcher.TRIGGER_" + i, (String) null); //$NON-NLS-1$
			}
		} catch (CoreException e) {
			ProfilerLog.error("TriggersTab.performApply", null, e); //$NON-NLS-1$
		}

		workingCopy.setAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", items.length); //$NON-NLS-1$
	}

	public void setDefaults(final ILaunchConfigurationWorkingCopy workingCopy) {
		workingCopy.setAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0); //$NON-NLS-1$
	}

	public boolean isValid(final ILaunchConfiguration configuration) {
		// While a cell editor is open the tab reports invalid, so half-typed text is not applied.
		if (editor.isEditing()) {
			return false;
		}

		// An error on any row stops the scan and is shown; warnings do not stop it, and each
		// overwrites the last, so the final warning found is shown.
		setErrorMessage(null);
		setMessage(null);
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			IStatus status = TriggerValidator.validateTableRow(items[i], 0, 1, project);
			if (status != null) {
				if (status.getSeverity() == IStatus.ERROR) {
					setErrorMessage(status.getMessage());
					return false;
				} else {
					setMessage(status.getMessage());
				}
			}
		}

		return true;
	}

	void updateButtonStates() {
		int count = table.getSelectionCount();
		duplicateButton.setEnabled(count == 1);
		removeButton.setEnabled(count > 0);
	}

	private void addTrigger() {
		addOrEditRow(false);
	}

	private void editTrigger() {
		addOrEditRow(true);
	}

	private void removeSelected() {
		int[] indices = table.getSelectionIndices();
		// All selected rows are removed in one call; with no selection left, both buttons become
		// disabled.
		table.remove(indices);

		updateButtonStates();
		updateLaunchConfigurationDialog();
	}

	private void addOrEditRow(final boolean edit) {
		boolean checked = true;
		String klass = ""; //$NON-NLS-1$
		String method = "*"; //$NON-NLS-1$
		String event = TriggerEvent.getDefaultName();
		String action = TriggerAction.getDefaultName();
		if (edit) {
			// Takes the first selected row and assumes one exists; the duplicate button is enabled
			// only when exactly one row is selected.
			TableItem item = table.getSelection()[0];
			checked = item.getChecked();
			klass = item.getText(0);
			method = item.getText(1);
			event = item.getText(2);
			action = item.getText(3);
		}

		// The copy or new default row is appended at the end of the table rather than replacing
		// the source row.
		TableItem item = createItem(checked, klass, method, event, action);

		table.deselectAll();
		// Any open cell editor is closed and the selection moved to the new row, so button states
		// and later duplicate or remove act on it.
		editor.closeEditor();
		table.select(table.indexOf(item));

		updateButtonStates();
		updateLaunchConfigurationDialog();
	}

	private TableItem createItem(final boolean checked, final String klass,
			final String method, final String event, final String action) {
		TableItem item = new TableItem(table, SWT.NONE);
		item.setChecked(checked);
		item.setText(0, klass);
		item.setText(1, method);
		item.setText(2, event);
		item.setText(3, action);
		return item;
	}

	// accessors used by the listeners of this tab
	static void updateDialog(final TriggersTab tab) {
		// These static wrappers let the listener classes in this package reach the protected
		// dialog update and the private row operations of a given tab.
		tab.updateLaunchConfigurationDialog();
	}

	static void removeSelection(final TriggersTab tab) {
		tab.removeSelected();
	}

	static void addNewTrigger(final TriggersTab tab) {
		tab.addTrigger();
	}

	static void duplicateSelected(final TriggersTab tab) {
		// Duplication goes through editTrigger, which copies the selected row into a new one
		// instead of editing it in place.
		tab.editTrigger();
	}
}
