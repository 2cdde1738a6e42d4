/*
 * Builds the export form: a file name row with a Browse button, and one check box per data
 * section, each enabled only when the session has data for it. ExportDialog creates the panel,
 * registers a modify listener and calls createContents; on close it uses confirmExtension,
 * confirmOverwrite and saveOptions to fill a PrintOptions object. parent and fileNameText are
 * package-visible so that BrowseButtonListener can reach the shell and the field.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class ExportOptionsPanel {
    /**
     * Save dialog filters: exported files first, then all files.
     */
    public static final String[] FILE_FILTERS = { "*.jpd", "*" }; //$NON-NLS-1$ //$NON-NLS-2$
    
    final Composite parent;
    private final ProfileSession session;
    
    /**
     * Attached to the file name field only if it is set before createContents runs; setting it
     * later does not reach the field.
     */
    private ModifyListener modifyListener; 
    
    Text fileNameText;
    private Button memoryButton;
    private Button cpuButton;
    private Button vmButton;
    private Button threadsButton;
    private Button heapButton;
    private Button monitorsButton;
    
    /**
     * Null until saveOptions first runs; the same object is then reused and overwritten by later
     * saves.
     */
    private PrintOptions exportOptions;
    
    /**
     * Initializes a new export option panel.
     * @param parent parent dialog area
     * @param session current profile session
     */
    public ExportOptionsPanel(final Composite parent, final ProfileSession session) {
        super();
        this.parent = parent;
        this.session = session;
        this.modifyListener = null;
    }
    
    /**
     * Sets modify listener.
     * @param modifyListener the new modify listener
     */
    public void setModifyListener(final ModifyListener modifyListener) {
        this.modifyListener = modifyListener;
    }
    
    /**
     * Creates dialog contents.
     * @return created control
     */
    public Control createContents(final Composite parent) {
        // Three columns fit the label, the stretching file field and Browse, and each option group
        // spans all three.
        final Composite composite = new Composite(parent, SWT.NONE);
        final int columnCount = 3;
        final GridLayout layout = new GridLayout(columnCount, false); 
        final int margin = 5;
        layout.marginTop = margin;
        layout.marginLeft = margin;
        layout.marginRight = margin;
        layout.marginBottom = margin;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        createFileNameRow(composite);
        createOptionGroups(composite, columnCount);
        // Focus goes to the file name so the user can type at once.
        fileNameText.forceFocus();
        
        return composite;
    }
    
    private void createFileNameRow(final Composite composite) {
        final Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData());
        label.setText(NLSMessages.dataExportDialogLabelFileName); 
        
        fileNameText = new Text(composite, SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        fileNameText.setLayoutData(gridData);
        if (modifyListener != null) {
            fileNameText.addModifyListener(modifyListener);
        }
        
        final Button browseButton = new Button(composite, SWT.PUSH);
        gridData = new GridData(SWT.END, SWT.CENTER, false, false);
        gridData.widthHint = 72;
        browseButton.setLayoutData(gridData);
        browseButton.setText(NLSMessages.dataExportDialogBtnBrowse);
        browseButton.addSelectionListener(new BrowseButtonListener(this));         
    }
    
    private void createOptionGroups(final Composite parent,  final int columnCount) {
        Group group = createGroup(parent, NLSMessages.dataExportDialogGroupMemory, columnCount);
        // Memory and CPU data can be exported only when present and not running, and a null
        // session disables every box.
        MemorySession memoryData = session == null ? null : session.getBuffer();
        boolean enable = memoryData != null && !memoryData.isRunning();
        memoryButton = createCheckBox(group, NLSMessages.dataExportDialogChkMemory, enable);
        
        group = createGroup(parent, NLSMessages.dataExportDialogGroupCpu, columnCount);
        RealTimeSession cpuData = session == null ? null : session.getTable();
        enable = cpuData != null && !cpuData.isRunning();
        cpuButton = createCheckBox(group, NLSMessages.dataExportDialogChkCpu, enable);
        
        group = createGroup(parent, NLSMessages.dataExportDialogGroupVm, columnCount);
        // The remaining sections are enabled whenever their session getter returns a non-null
        // value.
        enable = session == null ? false : session.getSink() != null;
        vmButton = createCheckBox(group, NLSMessages.dataExportDialogChkVm, enable);
        
        group = createGroup(parent, NLSMessages.dataExportDialogGroupThreads, columnCount);
        enable = session == null ? false : session.getCursor() != null;
        threadsButton = createCheckBox(group, NLSMessages.dataExportDialogChkThreads, enable);

        group = createGroup(parent, NLSMessages.dataExportDialogGroupHeap, columnCount);
        enable = session == null ? false : session.getSettings() != null;
        heapButton = createCheckBox(group, NLSMessages.dataExportDialogChkHeap, enable);
        
        group = createGroup(parent, NLSMessages.dataExportDialogGroupMonitors, columnCount);
        enable = session == null ? false : session.getFilter() != null; 
        monitorsButton = createCheckBox(group, NLSMessages.dataExportDialogChkMonitors, enable); 
    }
    
    private static Group createGroup(final Composite parent, final String text, final int columnCount) {
        final Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = columnCount;
        group.setLayoutData(gridData);
        group.setLayout(new GridLayout());
        return group;
    }
    
    /**
     * Selection follows enable: each available section starts checked, and each unavailable one
     * starts unchecked and greyed out, so it cannot be checked.
     */
    private static Button createCheckBox(final Composite parent, final String text, final boolean enable) {
        final Button button = new Button(parent, SWT.CHECK);
        button.setLayoutData(new GridData());
        button.setText(text);
        button.setEnabled(enable);
        button.setSelection(enable);
        return button;
    }
    
    /**
     * Gets export options.
     * @return export options
     */
    public PrintOptions getExportOptions() {
        return exportOptions;
    }
    
    /**
     * Gets file name.
     * @return file name
     */
    public String getFileName() {
        // The name is trimmed, so a name made only of spaces counts as empty for ExportDialog.
        return fileNameText.getText().trim();
    }
    
    /**
     * Confirms extension.
     * @return true if confirmed
     */
    public boolean confirmExtension() {
        // Answers map to the button order Yes, No, Cancel. Answer 0 appends the extension to the
        // trimmed name, so out becomes out.jpd and out.txt becomes out.txt.jpd; answer 2 cancels
        // the close; any other answer keeps the name as typed and continues.
        final String fileName = getFileName();
        if (!fileName.endsWith(".jpd")) { //$NON-NLS-1$
            final String message = NLS.bind(NLSMessages.dataExportDialogAddExtensionToName, new Object[] { 
                    "jpd" }); //$NON-NLS-1$
            final String[] labels = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, 
                    IDialogConstants.CANCEL_LABEL };
            final int answer = new MessageDialog(parent.getShell(), NLSMessages.dataExportDialogTitle,
                    null, message, MessageDialog.QUESTION, labels, 0).open();
            if (answer == 0) {
                fileNameText.setText(new StringBuffer(fileName).append('.').append("jpd") //$NON-NLS-1$
                        .toString());
            } else if (answer == 2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Confirms overwrite if the file exists.
     * @return true if confirmed
     */
    public boolean confirmOverwrite() {
        // File.exists is also true for a directory, so a directory name triggers the question too;
        // declining returns false.
        final String fileName = getFileName();
        final File file = new File(fileName);
        if (file.exists()) {
            final String message = NLS.bind(NLSMessages.dataExportDialogFileExistsError,
                    new Object[] { fileName });
            if (!MessageDialog.openQuestion(null, NLSMessages.messageTitle, message)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Saves options.
     */
    public void saveOptions() {
        if (exportOptions == null) {            
            exportOptions = new PrintOptions();
        }

        // The raw field text is stored here, not the trimmed name that getFileName returns.
        exportOptions.fileName = fileNameText.getText();
        exportOptions.memory = memoryButton.getSelection();
        exportOptions.cpu = cpuButton.getSelection();
        exportOptions.vm = vmButton.getSelection();
        exportOptions.threads = threadsButton.getSelection();
        exportOptions.heap = heapButton.getSelection();
        exportOptions.monitors = monitorsButton.getSelection();
    }
}
