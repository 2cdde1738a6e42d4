package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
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

/**
 * A panel for creating the contents of the export dialog as XML.
 * 
 */
public final class XmlExportPanel {
    /**
     * Shared filter list for the browse dialog; "*" lets the user pick any file.
     */
    static final String[] filterExtensions = new String[] {"*.xml", "*"}; //$NON-NLS-1$ //$NON-NLS-2$
    
    final Composite parent;
    private final ProfileSession profilerData;
    
    private ModifyListener modifyListener;

    Text fileNameText;
    
    Button memoryButton;
    Button cpuButton;
    Button vmButton;
    Button threadsButton;
    Button heapButton;
    Button monitorsButton;
    Button stackTraceButton;
    Button backTraceButton;
    
    private PrintOptions options;
    
    /**
     * Creates an XML export panel
     * @param parent the parent of the panel
     * @param profilerData the profiler data which is to be exported
     */
    public XmlExportPanel(Composite parent, ProfileSession profilerData) {
        this.parent = parent;
        this.profilerData = profilerData;
        this.modifyListener = null;
    }
    
    /**
     * Sets a modify listener for the panel
     */
    public void setModifyListener(ModifyListener listener) {
        this.modifyListener = listener;
    }
    
    /**
     * Creates the contents of the panel
     * @param parent the parent of the contents
     * @return the control of the contents
     */
    public Control createControl(Composite parent) {
        // create the composite
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginTop = layout.marginLeft = layout.marginRight = layout.marginBottom = 5;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // create the file name controls
        createFileNameRow(composite);
        
        // create option groups
        createOptionGroups(composite, 3);

        // force the file name text to receive focus
        fileNameText.forceFocus();
        
        return composite;
    }

    /**
     * Creates panel contents for setting the file name
     */
    private void createFileNameRow(Composite composite) {
        // file name label
        Label fileNameLabel = new Label(composite, SWT.NONE);
        fileNameLabel.setLayoutData(new GridData());
        fileNameLabel.setText(NLSMessages.dataExportDialogLabelFileName);
        // file name text
        fileNameText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        fileNameText.setLayoutData(data);
        if (modifyListener != null) {
            fileNameText.addModifyListener(modifyListener);
        }
        // browse button
        Button browseButton = new Button(composite, SWT.PUSH);
        data = new GridData(SWT.END, SWT.CENTER, false, false);
        data.widthHint = 72;
        browseButton.setLayoutData(data);
        browseButton.setText(NLSMessages.dataExportDialogBtnBrowse);
        browseButton.addSelectionListener(new XmlBrowseListener(this));        
    }
    
    /**
     * Creates the options groups
     * @param composite the parent for the groups
     * @param numColumns the number of columns in the composite
     */
    private void createOptionGroups(Composite composite, int numColumns) {
        // One listener instance is shared by all six data checkboxes to keep the stack trace box
        // in step with them.
        StackOptionsListener stackOptionsListener = new StackOptionsListener(this);
        boolean enabled;
        Group group;
        
        // create memory group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupMemory, numColumns);
        MemorySession marker = profilerData == null ? null
                : profilerData.getIndex();
        enabled = marker != null && !marker.isRunning();
        memoryButton = createCheckbox(group, NLSMessages.dataExportDialogChkMemory,
                enabled);
        memoryButton.addSelectionListener(stackOptionsListener);
        
        // create CPU group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupCpu, numColumns);
        RealTimeSession samples = profilerData == null ? null : profilerData.getSamples();
        enabled = samples != null && !samples.isRunning();
        cpuButton = createCheckbox(group, NLSMessages.dataExportDialogChkCpu, enabled);
        cpuButton.addSelectionListener(stackOptionsListener);

        // create VM group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupVm, numColumns);
        enabled = profilerData == null ? false : profilerData.getAnnotations() != null;
        vmButton = createCheckbox(group, NLSMessages.dataExportDialogChkVm, enabled);
        vmButton.addSelectionListener(stackOptionsListener);
        
        // create threads group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupThreads, numColumns);
        enabled = profilerData == null ? false : profilerData.getCounters() != null;
        threadsButton = createCheckbox(group, NLSMessages.dataExportDialogChkThreads, enabled);
        threadsButton.addSelectionListener(stackOptionsListener);
        
        // create heap group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupHeap, numColumns);
        enabled = profilerData == null ? false : profilerData.getSettings() != null;
        heapButton = createCheckbox(group, NLSMessages.dataExportDialogChkHeap, enabled);
        heapButton.addSelectionListener(stackOptionsListener);
        
        // create monitors group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupMonitors, numColumns);
        enabled = profilerData == null ? false : profilerData.getFilter() != null;
        monitorsButton = createCheckbox(group, NLSMessages.dataExportDialogChkMonitors, enabled);
        monitorsButton.addSelectionListener(stackOptionsListener);
        
        // create general group
        group = createGroup(composite, NLSMessages.dataExportAsXmlDialogGroupGeneral, numColumns);
        // Stack trace can be chosen whenever a session exists, but it starts unchecked.
        enabled = profilerData == null ? false : true;
        stackTraceButton = createCheckbox(group, NLSMessages.dataExportAsXmlDialogChkStackTrace, enabled);
        stackTraceButton.setSelection(false);
        // Back traces need CPU samples of the SessionCpuTime kind.
        enabled = samples == null ? false : samples instanceof SessionCpuTime;
        backTraceButton = createCheckbox(group, NLSMessages.dataExportAsXmlDialogChkBackTrace, 
          enabled && cpuButton.getSelection());
        if (enabled) {
          // enabled is true here, so the box always starts unchecked even when createCheckbox
          // checked it.
          backTraceButton.setSelection(!enabled);
        }
        // cpuButton now has two listeners: the stack options one and this back trace one.
        cpuButton.addSelectionListener(new BackTraceToggleListener(this, enabled));
    }
    
    /**
     * Creates a convenient group for the options dialog
     * @param composite the parent of the group
     * @param title the title of the group
     * @param numColumns the number of columns in the parent
     * @return the result group
     */
    private static Group createGroup(Composite composite, String title, int numColumns) {
        Group group = new Group(composite, SWT.NONE);
        group.setText(title);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.horizontalSpan = numColumns;
        group.setLayoutData(data);
        group.setLayout(new GridLayout());
        return group;
    }
    
    /**
     * Creates a convenient check box button for the given option dialog group
     * @param parent the parent of the button
     * @param caption the caption of the button
     * @param selected whether the button is selected
     * @return the result check box
     */
    private static Button createCheckbox(Composite parent, String caption, boolean selected) {
        Button checkBox = new Button(parent, SWT.CHECK);
        checkBox.setLayoutData(new GridData());
        checkBox.setText(caption);
        checkBox.setEnabled(selected);
        checkBox.setSelection(selected);
        return checkBox;
    }
    
    /**
     * Gets the options which are used for the export
     * @return the printing options object
     */
    public PrintOptions getOptions() {
        return options;
    }
    
    /**
     * Retrieves the file name from the text buffer
     * @return the file name
     */
    public String getFileName() {
        return fileNameText.getText().trim();
    }

    /**
     * Asks whether to add the export type extension to the file name
     * @return false if the user cancelled
     */
    public boolean confirmExtension() {
        String extension = "xml"; //$NON-NLS-1$
        String fileName = getFileName();
        if (!fileName.endsWith("." + extension)) { //$NON-NLS-1$
            String msg = NLS.bind(NLSMessages.dataExportDialogAddExtensionToName, extension);
            String[] labels = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
            MessageDialog dialog = new MessageDialog(parent.getShell(), NLSMessages.dataExportDialogTitle, null, msg, MessageDialog.QUESTION, labels, 0);
            int rc = dialog.open();
            if (rc == 0) {
                fileName += "." + extension; //$NON-NLS-1$
                fileNameText.setText(fileName);
            } else if (rc == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the user whether to overwrite a file if it exists
     * @return true if there is no file or it's OK to overwrite it
     */
    public boolean confirmOverwrite() {
        String fileName = getFileName();
        File file = new File(fileName);
        if (file.exists()) {
            String msg = NLS.bind(NLSMessages.dataExportDialogFileExistsError, fileName);
            if (!MessageDialog.openQuestion(null, NLSMessages.messageTitle, msg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves export options
     */
    public void saveOptions() {
        if (options == null) {
            options = new PrintOptions();
        }
        // The untrimmed text is stored, unlike getFileName.
        options.fileName = fileNameText.getText();
        options.memory = memoryButton.getSelection();
        options.cpu = cpuButton.getSelection();
        options.vm = vmButton.getSelection();
        options.threads = threadsButton.getSelection();
        options.heap = heapButton.getSelection();
        options.monitors = monitorsButton.getSelection();
        options.fullTraces = stackTraceButton.getSelection();
        // A disabled box can still be checked; its checked state is saved as it stands.
        options.backTrace = backTraceButton.getSelection();
    }
}
