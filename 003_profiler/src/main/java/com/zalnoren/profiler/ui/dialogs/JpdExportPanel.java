package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.session.cpu.ProfilerSession;
import com.zalnoren.profiler.heap.MemorySession;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel for JPD export data options.
 * 
 */
public final class JpdExportPanel {

    /**
     * Passed to the save dialog; the first entry is the default filter.
     */
    public static final String[] fileFilters = new String[]{ "*.jpd", "*" };

    private final Composite parent;
    private final ProfileData profileData;

    private ModifyListener modifyListener;

    private Text fileNameText;
    private Button memoryCheck;
    private Button cpuCheck;
    private Button vmCheck;
    private Button threadsCheck;
    private Button heapCheck;
    private Button monitorsCheck;

    private PrintOptions settings;

    /**
     * Creates new JPD export panel.
     * 
     * @param parent
     *            the parent component
     * @param data
     *            the profile data or <code>null</code>
     */
    public JpdExportPanel(Composite parent, ProfileData data) {
        this.parent = parent;
        this.profileData = data;
        // The listener must be set through setModifyListener before buildPanel, because it is
        // attached once in createFileRow.
        this.modifyListener = null;
    }

    /**
     * Sets the modify listener to be notified when the file name changes.
     * Must be set before the panel is built.
     * 
     * @param l
     *            the listener
     */
    public void setModifyListener(ModifyListener l) {
        this.modifyListener = l;
    }

    /**
     * Builds panel and returns it.
     * 
     * @param parent
     *            the parent
     * @return the panel
     */
    public Control buildPanel(Composite parent) {
        // Three columns match the file row: label, text, browse button; each group spans all
        // three.
        Composite panel = new Composite(parent, SWT.NONE);
        int colCount = 3;
        GridLayout layout = new GridLayout(colCount, false);
        layout.marginTop = layout.marginLeft = layout.marginRight = layout.marginBottom = 5;
        panel.setLayout(layout);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        createFileRow(panel);
        createGroups(panel, colCount);
        
        // Focus starts in the file name field.
        fileNameText.forceFocus();
        return panel;
    }

    private void createFileRow(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(new GridData());
        label.setText(NLSMessages.dataExportDialogLabelFileName);

        fileNameText = new Text(parent, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        fileNameText.setLayoutData(gd);
        // Without a listener the dialog's Export button is never enabled.
        if (modifyListener != null) {
            fileNameText.addModifyListener(modifyListener);
        }
        
        Button button = new Button(parent, SWT.PUSH);
        gd = new GridData(SWT.END, SWT.CENTER, false, false);
        // A fixed width hint keeps the browse button from sizing to its text.
        gd.widthHint = 72;
        button.setLayoutData(gd);
        button.setText(NLSMessages.dataExportDialogBtnBrowse);
        button.addSelectionListener(new FileBrowseListener2());
    }
    
    /**
     * A checkbox is enabled and preselected only when its session exists; memory and CPU also need
     * a non-empty session. Null profile data disables all of them.
     */
    private void createGroups(Composite parent, int colSpan) {
        // memory check
        Group group = createGroup(parent, NLSMessages.dataExportDialogGroupMemory, colSpan);
        MemorySession memSession = profileData == null ? null : profileData.getMemorySession();
        boolean memEnabled = (memSession != null) && !memSession.isEmpty();
        this.memoryCheck = createCheckbox(group, NLSMessages.dataExportDialogChkMemory, memEnabled);

        // cpu check
        group = createGroup(parent, NLSMessages.dataExportDialogGroupCpu, colSpan);
        ProfilerSession profilerSession = profileData == null ? null : profileData.getCpuSession();
        boolean cpuEnabled = (profilerSession != null) && !profilerSession.isEmpty();
        this.cpuCheck = createCheckbox(group, NLSMessages.dataExportDialogChkCpu, cpuEnabled);
        
        // vm check
        group = createGroup(parent, NLSMessages.dataExportDialogGroupVm, colSpan);
        boolean vmEnabled = profileData == null ? false : profileData.getVmSession() != null;
        this.vmCheck = createCheckbox(group, NLSMessages.dataExportDialogChkVm, vmEnabled);
        
        // threads check
        group = createGroup(parent, NLSMessages.dataExportDialogGroupThreads, colSpan);
        boolean threadsEnabled = profileData == null ? false : profileData.getThreadsSession() != null;
        this.threadsCheck = createCheckbox(group, NLSMessages.dataExportDialogChkThreads, threadsEnabled);
        
        // heap check
        group = createGroup(parent, NLSMessages.dataExportDialogGroupHeap, colSpan);
        boolean heapEnabled = profileData == null ? false : profileData.getHeapSession() != null;
        this.heapCheck = createCheckbox(group, NLSMessages.dataExportDialogChkHeap, heapEnabled);
        
        // monitors check
        group = createGroup(parent, NLSMessages.dataExportDialogGroupMonitors, colSpan);
        boolean monitorsEnabled = profileData == null ? false : profileData.getMonitorsSession() != null;
        this.monitorsCheck = createCheckbox(group, NLSMessages.dataExportDialogChkMonitors, monitorsEnabled);
    }

    private static Group createGroup(Composite parent, String text, int colSpan) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = colSpan;
        group.setLayoutData(gd);
        group.setLayout(new GridLayout());
        return group;
    }

    /**
     * Enabled and selected come from one flag, so unavailable options are always greyed out and
     * unchecked.
     */
    private static Button createCheckbox(Composite parent, String text, boolean isEnabled) {
        Button checkbox = new Button(parent, SWT.CHECK);
        checkbox.setLayoutData(new GridData());
        checkbox.setText(text);
        checkbox.setEnabled(isEnabled);
        checkbox.setSelection(isEnabled);
        return checkbox;
    }

    /**
     * Returns selected export options. Should be called only after closing
     * the dialog.
     * 
     * @return the settings specified by the user or <code>null</code> if they
     *         have not been saved yet
     */
    public PrintOptions getSettings() {
        return settings;
    }

    /**
     * Gets current input file name without extension addition. The name is
     * trimmed.
     * 
     * @return the trimmed file name
     */
    public String getFileName() {
        // Trimmed for validation; saveSettings stores the raw text instead.
        return fileNameText.getText().trim();
    }

    /**
     * Confirms that the file name has specified extension. If the file doesn't
     * have extension a message box asks the user should it be added.
     * 
     * @return <code>true</code> if we can continue (file name has extension or
     *         the user did not cancel the name extension addition message)
     */
    public boolean confirmExtension() {
        String filename = getFileName();
        String addString = "jpd";
        // Case-sensitive, so ".JPD" still prompts.
        if (!filename.endsWith("." + addString)) {
            String message = NLS.bind(NLSMessages.dataExportDialogAddExtensionToName, new Object[]{ addString });
            String[] labels = new String[]{ IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
            MessageDialog msd = new MessageDialog(parent.getShell(), 
                    NLSMessages.dataExportDialogTitle, null, message, MessageDialog.QUESTION, labels, 0);
            // Index 0 is Yes, 1 is No and 2 is Cancel, as in labels; dismissing the box returns
            // another value and continues unchanged.
            switch (msd.open()) {
                case 0:
                    // file name were modified
                    this.fileNameText.setText(new StringBuffer(filename)
                            .append(".").append(addString).toString());
                    break;
                case 2:
                    return false;
                default:
                    break;

            }
        }
        return true;
    }

    /**
     * Checks is the output file exist and if exists confirms to overwrite it.
     * 
     * @return <code>true</code> if the file doesn't exist or the user
     *         confirmed to overwrite, otherwise <code>false</code>
     */
    public boolean confirmOverwrite() {
        final String fileName = getFileName();
        // check if file exist. If exist ask if it should be overwrite
        File f = new File(fileName);
        // This also asks for an existing directory, unlike the dialog's warning.
        if (f.exists()) {
            String msg = NLS.bind(NLSMessages.dataExportDialogFileExistsError, 
                        new Object[]{ fileName });
            if (!MessageDialog.openQuestion(null, NLSMessages.messageTitle, msg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves selected export options into internal <code>settings</code>
     * instance.
     */
    public void saveSettings() {
        // One settings object is reused and overwritten on each save.
        if (settings == null) {
            settings = new PrintOptions();
        }
        settings.fileName = fileNameText.getText();
        settings.memory = memoryCheck.getSelection();
        settings.cpu = cpuCheck.getSelection();
        settings.vm = vmCheck.getSelection();
        settings.threads = threadsCheck.getSelection();
        settings.heap = heapCheck.getSelection();
        settings.monitors = monitorsCheck.getSelection();
    }

    private class FileBrowseListener2 extends SelectionAdapter {

        public void widgetSelected(SelectionEvent e) {
            final FileDialog fd = new FileDialog(parent.getShell(), SWT.SAVE);
            fd.setText(NLSMessages.dataExportDialogTitleSelectFileName);
            String fileName = getFileName();
            String path = "";
            fd.setFilterExtensions(JpdExportPanel.fileFilters);
            if (fileName.length() > 0) {
                File file = new File(fileName);
                // getParent is null for a bare name, and that null is passed to setFilterPath.
                path = file.getParent();
                fd.setFileName(file.getName());
            }
            fd.setFilterPath(path);
            fileName = fd.open();
            // Null means the user cancelled the file dialog.
            if (fileName == null) {
                return;
            }
            
            fileNameText.setText(fileName);
        }
        
    }
    
}
