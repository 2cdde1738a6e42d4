/*
 * Builds the options panel for exporting profile data to a text file and turns the user's choices
 * into a PrintOptions object. The owner constructs it, optionally calls setModifyListener, and
 * then calls createControl, which creates every widget field. The widgets sit on a three-column
 * grid: a file row, a delimiter row and one checkbox group per data section. A section's checkbox
 * starts enabled and checked only when the ProfileData holds that section. Before exporting, the
 * owner can call confirmExtension and confirmOverwrite, which ask the user through message
 * dialogs, and then saveSettings, after which getSettings returns the filled options.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.data.model.cpu.ProfilerSession;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class DataExportPanel {
    /**
     * Supplies the shell for the browse dialog and the extension question; the widgets themselves
     * go into the composite passed to createControl, not into this one.
     */
    private final Composite parent;
    private final ProfileData profileData;

    /**
     * Attached to the file name text only if it is set before createControl runs; setting it later
     * does not reach an already built text field.
     */
    private ModifyListener modifyListener;

    private Text fileNameText;
    /**
     * Lists the separators' display names, but its text holds a delimiter code, which the user may
     * also type since the combo is editable.
     */
    private Combo delimiterCombo;

    private Button memoryCheck;
    private Button cpuCheck;
    private Button vmCheck;
    private Button threadsCheck;
    private Button heapCheck;
    private Button heapRefsCheck;
    private Button monitorsCheck;

    /**
     * Stays null until saveSettings first runs; after that the same object is reused and
     * overwritten on each call.
     */
    private PrintOptions settings;

    public DataExportPanel(Composite parent, ProfileData profileData) {
        this.parent = parent;
        this.profileData = profileData;
        this.modifyListener = null;
    }

    public void setModifyListener(ModifyListener modifyListener) {
        this.modifyListener = modifyListener;
    }

    public Control createControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        // Three columns fit the label, text field and Browse button of the file row; the delimiter
        // combo spans two of them and each group spans all three.
        int numColumns = 3;
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginTop    = 5;
        layout.marginLeft   = 5;
        layout.marginRight  = 5;
        layout.marginBottom = 5;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createFileRow(composite);
        createDelimiterRow(composite);
        createOptionGroups(composite, numColumns);

        // Puts the cursor in the file name field so typing can start at once.
        fileNameText.forceFocus();
        return composite;
    }

    private void createFileRow(Composite composite) {
        Label fileNameLabel = new Label(composite, SWT.NONE);
        fileNameLabel.setLayoutData(new GridData());
        fileNameLabel.setText(NLSMessages.dataExportDialogLabelFileName);

        fileNameText = new Text(composite, SWT.BORDER);
        GridData fileNameGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        fileNameText.setLayoutData(fileNameGD);
        if (modifyListener != null) {
            fileNameText.addModifyListener(modifyListener);
        }

        Button browseButton = new Button(composite, SWT.PUSH);
        GridData browseGD = new GridData(SWT.END, SWT.CENTER, false, false);
        browseGD.widthHint = 72;
        browseButton.setLayoutData(browseGD);
        browseButton.setText(NLSMessages.dataExportDialogBtnBrowse);
        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                FileDialog saveDialog = new FileDialog(parent.getShell(), SWT.SAVE);
                String result = saveDialog.open();
                // open returns null when the user cancels, so the current name is kept.
                if (result != null) {
                    fileNameText.setText(result);
                }
            }
        });
    }

    private void createDelimiterRow(Composite composite) {
        final Label delimiterLabel = new Label(composite, SWT.NONE);
        delimiterLabel.setLayoutData(new GridData());
        delimiterLabel.setText(NLSMessages.dataExportAsTextDialogLabelDelimiter);

        delimiterCombo = new Combo(composite, SWT.DROP_DOWN);
        GridData comboGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        comboGD.horizontalSpan = 2;
        delimiterCombo.setLayoutData(comboGD);

        // Column 0 of each separators entry is the label shown in the list; column 1 is the code
        // written into the text field.
        for (int i = 0; i < TreeTableClipboard.separators.length; i++) {
            delimiterCombo.add(TreeTableClipboard.separators[i][0]);
        }

        // Starts on the first entry's code, which is also the fallback getDelimiterCode uses when
        // the text is empty.
        delimiterCombo.setText(TreeTableClipboard.separators[0][1]);
        delimiterCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                int index = delimiterCombo.getSelectionIndex();
                // Picking an entry replaces the displayed label with that entry's code, so chosen
                // and typed values are read the same way.
                if (index >= 0) {
                    delimiterCombo.setText(TreeTableClipboard.separators[index][1]);
                }
            }
        });
    }

    private void createOptionGroups(Composite composite, int numColumns) {
        Group memoryGroup = createGroup(composite, NLSMessages.dataExportDialogGroupMemory, numColumns);
        // Memory and CPU sessions must exist and be non-empty to be offered, while VM, thread,
        // heap and monitor info need only be non-null; a null profileData disables every section.
        MemorySession memorySession = profileData == null ? null : profileData.getMemorySession();
        boolean isMemoryEnabled = memorySession != null && !memorySession.isEmpty();
        memoryCheck = createCheckbox(memoryGroup, NLSMessages.dataExportDialogChkMemory, isMemoryEnabled);

        Group profilerGroup = createGroup(composite, NLSMessages.dataExportDialogGroupCpu, numColumns);
        ProfilerSession cpuSession = profileData == null ? null : profileData.getCpuSession();
        boolean isCpuEnabled = cpuSession != null && !cpuSession.isEmpty();
        cpuCheck = createCheckbox(profilerGroup, NLSMessages.dataExportDialogChkCpu, isCpuEnabled);

        Group vmGroup = createGroup(composite, NLSMessages.dataExportDialogGroupVm, numColumns);
        boolean isVmEnabled = profileData == null ? false : profileData.getVmInfo() != null;
        vmCheck = createCheckbox(vmGroup, NLSMessages.dataExportDialogChkVm, isVmEnabled);

        Group threadGroup = createGroup(composite, NLSMessages.dataExportDialogGroupThreads, numColumns);
        boolean isThreadsEnabled = profileData == null ? false : profileData.getThreadsInfo() != null;
        threadsCheck = createCheckbox(threadGroup, NLSMessages.dataExportDialogChkThreads, isThreadsEnabled);

        Group heapGroup = createGroup(composite, NLSMessages.dataExportDialogGroupHeap, numColumns);
        boolean isHeapEnabled = profileData == null ? false : profileData.getHeapInfo() != null;
        heapCheck = createCheckbox(heapGroup, NLSMessages.dataExportDialogChkHeap, isHeapEnabled);
        // Captured as final for the listener below, so the references box can become enabled only
        // when heap data exists and the heap box is checked.
        final boolean isHeapEnabledFinal = isHeapEnabled;
        heapRefsCheck = createCheckbox(heapGroup, NLSMessages.dataExportAsTextDialogChkHeapOutRefs, isHeapEnabled);
        // Unchecking the heap box disables the references box but leaves its check state
        // unchanged.
        heapCheck.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		heapRefsCheck.setEnabled(isHeapEnabledFinal && ((Button) e.widget).getSelection());
        	}
        });

        Group monitorGroup = createGroup(composite, NLSMessages.dataExportDialogGroupMonitors, numColumns);
        boolean isMonitorsEnabled = profileData == null ? false : profileData.getMonitorsInfo() != null;
        monitorsCheck = createCheckbox(monitorGroup, NLSMessages.dataExportDialogChkMonitors, isMonitorsEnabled);
    }

    /**
     * Each group spans numColumns columns so it fills a full row of the grid, and its checkboxes
     * stack in a one-column layout.
     */
    private static Group createGroup(Composite parent, String text, int numColumns) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = numColumns;
        group.setLayoutData(gd);
        group.setLayout(new GridLayout());
        return group;
    }

    /**
     * One flag sets both the enabled and the checked state, so a section without data is greyed
     * out and unchecked, and a section with data starts checked.
     */
    private static Button createCheckbox(Composite parent, String text, boolean selected) {
        Button checkbox = new Button(parent, SWT.CHECK);
        checkbox.setLayoutData(new GridData());
        checkbox.setText(text);
        checkbox.setEnabled(selected);
        checkbox.setSelection(selected);
        return checkbox;
    }

    //
    // Info
    //

    public PrintOptions getSettings() {
        // Returns null until saveSettings has been called.
        return settings;
    }

    public String getFileName() {
        // Leading and trailing blanks are removed, so both confirm methods check the trimmed name.
        return fileNameText.getText().trim();
    }

    //
    // Confirm Framework
    //

    public boolean confirmExtension() {
        String fileName = getFileName();
        // The check is case-sensitive: "data.TXT" does not end with ".txt" and still triggers the
        // question.
        if (!fileName.endsWith(".txt")) {
            String message = NLS.bind(NLSMessages.dataExportDialogAddExtensionToName, new Object[] { "txt" });
            String[] buttons = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
            MessageDialog questionDialog = new MessageDialog(parent.getShell(), NLSMessages.dataExportDialogTitle, null, message, MessageDialog.QUESTION, buttons, 0);
            int result = questionDialog.open();
            // Button 0 is Yes and appends the extension, so "report" becomes "report.txt"; No
            // keeps the name and still returns true; only Cancel, index 2, returns false.
            if (result == 0) {
                fileNameText.setText(new StringBuffer(fileName).append(".").append("txt").toString());
            }
            else if (result == 2) {
                return false;
            }
        }
        return true;
    }

    public boolean confirmOverwrite() {
        String fileName = getFileName();
        // A relative name is resolved against the process working directory, as java.io.File does.
        File file = new File(fileName);
        if (file.exists()) {
            String message = NLS.bind(NLSMessages.dataExportDialogFileExistsError, new Object[] { fileName });
            // The question has no parent shell; answering No returns false so the caller can stop
            // the export.
            if (!MessageDialog.openQuestion(null, NLSMessages.messageTitle, message)) {
                return false;
            }
        }
        return true;
    }

    public void saveSettings() {
        if (settings == null) {
            settings = new PrintOptions();
        }

        // Stores the raw text, without the trimming that getFileName applies.
        settings.fileName = fileNameText.getText();
        settings.memory = memoryCheck.getSelection();
        settings.cpu = cpuCheck.getSelection();
        settings.vm = vmCheck.getSelection();
        settings.threads = threadsCheck.getSelection();
        settings.heap = heapCheck.getSelection();
        settings.monitors = monitorsCheck.getSelection();

        settings.separator = getDelimiterCode();
        // Whether system threads are included comes from the profiler preference rather than from
        // this panel, and full traces are never requested.
        settings.includeSystem = ProfilerPreferencePage.getShowSystemThreads();
        settings.heapOutRefs = heapRefsCheck.getSelection();
        settings.fullTraces = false;
    }

    /**
     * Falls back to the first separator's code when the field is empty, then passes the code
     * through TreeTableClipboard.unescape before it is stored.
     */
    private String getDelimiterCode() {
        String code = delimiterCombo.getText();
        if (code.length() == 0) {
            code = TreeTableClipboard.separators[0][1];
        }
        return TreeTableClipboard.unescape(code);
    }

}
