/*
 * Provides a launch-configuration tab in which triggers are edited as rows of a checkable table
 * with class, method, event and action columns. Loading reads a count attribute plus one map
 * attribute per index and turns the stored event and action codes into labels. Saving writes the
 * maps back with the labels turned into codes, clears the entries past the new row count and then
 * stores that count. Row editing goes to a combo row handler built over the table, and the tab
 * reports itself invalid while that handler has work scheduled.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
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

public final class TriggersTab extends AbstractLaunchConfigurationTab {

    /**
     * Column order fixes the cell indices that loading, saving, duplication and validation read by
     * position: 0 class, 1 method, 2 event, 3 action.
     */
    private static final ColumnSpec[] COLUMNS = { new ColumnSpec(NLSMessages.triggersTabColClassName, 150),
    		new ColumnSpec(NLSMessages.triggersTabColMethod, 150),
            new ColumnSpec(NLSMessages.triggersTabColEvent, 50),
            new ColumnSpec(NLSMessages.triggersTabColAction, 160) };

    private Table table;
    /**
     * Created in createControl and given the project again on each load.
     */
    private TriggerTableBase triggerEditor;
    /**
     * Resolved from the configuration on each load and passed to row validation; it is null when
     * the name is missing or the project does not exist.
     */
    private IProject project;
    /**
     * Their enabled state follows the table selection count; see updateButtons.
     */
    private Button duplicateButton, removeButton;

    @Override
	public void createControl(final Composite parent) {

        final Composite container = new Composite(parent, SWT.NONE);
        final GridLayout gridLayout = new GridLayout(2, false);

        container.setLayout(gridLayout);
        // The container must be registered as the control before getControl is used for the help
        // context just below.
        setControl(container);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.zalnoren.profiler.triggers_tab"); //$NON-NLS-1$
        Dialog.applyDialogFont(container);

        table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.CHECK);
        // 0 and 1 are the class and method column indices, the same pair used for row validation
        // in isValid.
        triggerEditor = new ComboRowHandler(this, table, COLUMNS, 0, 1);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Spanning three rows lets the table take the full height beside the three buttons stacked
        // in the second column.
        data.verticalSpan = 3;
        table.setLayoutData(data);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        table.addSelectionListener(triggerEditor);
        table.addKeyListener(new TriggersKeyListener(this));

        triggerEditor.createColumns(table);

        Button addButton = createButton(container, NLSMessages.triggersTabBtnAdd);
        addButton.addSelectionListener(new AddButtonListener(this));

        duplicateButton = createButton(container, NLSMessages.triggersTabBtnDpl);
        duplicateButton.addSelectionListener(new DuplicateButtonListener(this));

        removeButton = createButton(container, NLSMessages.triggersTabBtnRem);
        removeButton.addSelectionListener(new TriggersTabSelectionListener(this));

        // Must run after all buttons exist; with no rows selected yet, duplicate and remove both
        // start disabled.
        updateButtons();
    }

	/**
	 * Buttons fill their column's width and sit at the top of their cell.
	 */
	private static Button createButton(final Composite parent, final String text) {
        Button button = new Button(parent, SWT.PUSH);
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        button.setLayoutData(data);
        button.setText(text);

        return button;
    }

    @Override
	public String getName() {
        return NLSMessages.triggersTabTabTitle;
    }

    @Override
	public Image getImage() {
        return UIImage.getImage("icons/obj16/triggers.gif"); //$NON-NLS-1$
    }

    @Override
	public void activated(final ILaunchConfigurationWorkingCopy workingCopy) {
        // Reloads from the working copy each time the tab is shown, so any rows not applied to it
        // are replaced by what it holds.
        initializeFrom(workingCopy);
    }

    @Override
	public void initializeFrom(final ILaunchConfiguration configuration) {
        // Clearing the table first keeps a reload from adding the rows a second time.
        table.removeAll();

        try {
            // A missing count attribute means no rows.
            int count = configuration.getAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0); //$NON-NLS-1$
            String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                    (String) null);

            project = findProject(projectName);
            triggerEditor.setProject(project);

            Map<String, String> map = null;
            // Triggers are stored under keys TRIGGER_0 through TRIGGER_<count-1>; a missing map is
            // skipped, so the table can end up with fewer rows than the count.
            for (int i = 0; i < count; i++) {
                map = configuration.getAttribute("com.zalnoren.profiler.launcher.TRIGGER_" + i, (Map) null); //$NON-NLS-1$

                if (map != null) {
                    // Enabled defaults to true when the entry is missing or not a string;
                    // Boolean.valueOf makes any string other than "true", in any case, false.
                    boolean enabled = true;
                    Object o = map.get("com.zalnoren.profiler.launcher.TRIGGER_ENABLED"); //$NON-NLS-1$

                    if (o instanceof String) {
                        enabled = Boolean.valueOf((String) o).booleanValue();
                    }

                    o = map.get("com.zalnoren.profiler.launcher.TRIGGER_CLASS"); //$NON-NLS-1$

                    // Missing values become empty text. An empty event or action code then fails
                    // to parse, is logged and falls back to the first label.
                    String cls = o instanceof String ? (String) o : ""; //$NON-NLS-1$
                    o = map.get("com.zalnoren.profiler.launcher.TRIGGER_METHOD"); //$NON-NLS-1$

                    String method = o instanceof String ? (String) o : ""; //$NON-NLS-1$
                    o = map.get("com.zalnoren.profiler.launcher.TRIGGER_EVENT"); //$NON-NLS-1$

                    String event = o instanceof String ? (String) o : ""; //$NON-NLS-1$
                    o = map.get("com.zalnoren.profiler.launcher.TRIGGER_ACTION"); //$NON-NLS-1$

                    String action = o instanceof String ? (String) o : ""; //$NON-NLS-1$
                    addTableItem(enabled, cls, method, TriggerEvent.labelForCode(event), TriggerAction.labelForCode(action));
                }
            }
        } catch (CoreException e) {
            // Rows added before the error stay in the table.
            ProfilerUtils.error("TriggersTab.initializeFrom", null, e); //$NON-NLS-1$
        }

        updateButtons();
    }

    /**
     * Returns null for a null or empty name and for a project that does not exist in the
     * workspace.
     */
    private static IProject findProject(final String projectName) {
        if (projectName != null && !projectName.equals("")) { //$NON-NLS-1$
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IProject project = root.getProject(projectName);

            return project.exists() ? project : null;
        }

        return null;
    }

    @Override
	public void performApply(final ILaunchConfigurationWorkingCopy configuration) {
        // For example, with 5 stored triggers and 3 rows this writes TRIGGER_0 to TRIGGER_2,
        // clears TRIGGER_3 and TRIGGER_4, and sets the count to 3.
        TableItem[] items = table.getItems();

        for (int i = 0; i < items.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            // The flag is saved as the text "true" or "false", which initializeFrom reads back
            // with Boolean.valueOf.
            map.put("com.zalnoren.profiler.launcher.TRIGGER_ENABLED", String.valueOf(items[i].getChecked())); //$NON-NLS-1$
            map.put("com.zalnoren.profiler.launcher.TRIGGER_CLASS", items[i].getText(0)); //$NON-NLS-1$
            map.put("com.zalnoren.profiler.launcher.TRIGGER_METHOD", items[i].getText(1)); //$NON-NLS-1$
            map.put("com.zalnoren.profiler.launcher.TRIGGER_EVENT", TriggerEvent.codeForLabel(items[i].getText(2))); //$NON-NLS-1$
            map.put("com.zalnoren.profiler.launcher.TRIGGER_ACTION", TriggerAction.codeForLabel(items[i].getText(3))); //$NON-NLS-1$
            configuration.setAttribute("com.zalnoren.profiler.launcher.TRIGGER_" + i, map); //$NON-NLS-1$
        }

        // remove the redundant settings
        try {
            // The old count has to be read here, before it is overwritten at the end of this
            // method, to know which entries are now stale.
            int count = configuration.getAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0); //$NON-NLS-1$

            for (int i = items.length; i < count; i++) {
                configuration.setAttribute("com.zalnoren.profiler.launcher.TRIGGER_" + i, (String) null); //$NON-NLS-1$
            }
        } catch (CoreException e) {
            ProfilerUtils.error("TriggersTab.performApply", null, e); //$NON-NLS-1$
        }

        configuration.setAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", items.length); //$NON-NLS-1$
    }

    @Override
	public void setDefaults(final ILaunchConfigurationWorkingCopy configuration) {
        // New configurations start with no triggers.
        configuration.setAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0); //$NON-NLS-1$
    }

    @Override
	public boolean isValid(final ILaunchConfiguration configuration) {
        // While the row handler has work scheduled, the tab reports itself invalid without
        // checking any rows.
        if (triggerEditor.isScheduled()) {
            return false;
        }

        // Clearing both messages first removes any left from an earlier check.
        setErrorMessage(null);
        setMessage(null);

        TableItem[] items = table.getItems();

        for (int i = 0; i < items.length; i++) {
            // A null status means the row is fine; the first error stops the check, while
            // non-error messages overwrite one another, so the last one is shown.
            IStatus status = TypeUtils.validateRow(items[i], 0, 1, project);

            if (status != null) {
                if (status.getSeverity() == IStatus.ERROR) {
                    setErrorMessage(status.getMessage());

                    return false;
                }

                setMessage(status.getMessage());
            }
        }

        return true;
    }

    void updateButtons() {
        int count = table.getSelectionCount();

        // Duplicate needs exactly one selected row because insertTrigger copies the first selected
        // row; remove works on any number of rows.
        duplicateButton.setEnabled(count == 1);
        removeButton.setEnabled(count > 0);
    }

    // event handlers //////////////////////////////////////////////////////////

    private void addTrigger() {
        insertTrigger(false);
    }

    private void duplicateTrigger() {
        insertTrigger(true);
    }

    private void removeSelected() {
        int[] indices = table.getSelectionIndices();
        // All selected rows are removed in one call, and then the button states and the dialog are
        // refreshed.
        table.remove(indices);
        updateButtons();
        updateLaunchConfigurationDialog();
    }

    /**
     * A new row starts enabled, with an empty class, method "*" and the first event and action
     * labels. When duplicating, the first selected row is copied instead, so a selection must
     * exist. In both cases the row is appended at the end of the table.
     */
    private void insertTrigger(final boolean duplicate) {
        boolean enable = true;
        String className = ""; //$NON-NLS-1$
        String method = "*"; //$NON-NLS-1$
        String event = TriggerEvent.defaultLabel();
        String action = TriggerAction.defaultLabel();

        if (duplicate) {
            TableItem selected = table.getSelection()[0];
            enable = selected.getChecked();
            className = selected.getText(0);
            method = selected.getText(1);
            event = selected.getText(2);
            action = selected.getText(3);
        }

        TableItem newItem = addTableItem(enable, className, method, event, action);

        // Clearing the selection and releasing the handler's row first leaves the new row as the
        // only selection, which the button states then reflect.
        table.deselectAll();
        triggerEditor.releaseRow();
        table.select(table.indexOf(newItem));
        updateButtons();
        updateLaunchConfigurationDialog();
    }

    /**
     * Appends a row to the end of the table. The event and action are labels here, not stored
     * codes.
     */
    private TableItem addTableItem(final boolean enable, final String className, final String method, final String event, final String action) {
        TableItem newItem = new TableItem(table, SWT.NONE);
        newItem.setChecked(enable);
        newItem.setText(0, className);
        newItem.setText(1, method);
        newItem.setText(2, event);
        newItem.setText(3, action);

        return newItem;
    }

	/**
	 * These static forwarders let the listener classes in this package reach the tab's private
	 * actions and its dialog update.
	 */
	static void updateDialog(TriggersTab tab) {
		tab.updateLaunchConfigurationDialog();
	}

	static void removeSelectedOf(TriggersTab tab) {
		tab.removeSelected();
	}

	static void addTriggerOf(TriggersTab tab) {
		tab.addTrigger();
	}

	static void duplicateTriggerOf(TriggersTab tab) {
		tab.duplicateTrigger();
	}
}
