package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A panel for creating the contents of the export dialog as text.
 * 
 */
public final class TextExportPanel {
    final Composite parent;
    private final ProfileSession profilerData;
    
    private ModifyListener modifyListener;

    Text fileNameText;
    Combo delimiterCombo;
    
    private Button memoryButton;
    private Button cpuButton;
    private Button vmButton;
    private Button threadsButton;
    Button heapButton;
    Button heapOutRefsButton;
    private Button monitorsButton;
    
    private PrintOptions options;
    
    /**
     * Creates a text export panel
     * @param parent the parent of the panel
     * @param profilerData the profiler data which is to be exported
     */
    public TextExportPanel(Composite parent, ProfileSession profilerData) {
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
        // Three columns hold label, text and browse button; the delimiter combo and the option
        // groups span the last two or all three.
        GridLayout layout = new GridLayout(3, false);
        layout.marginTop = layout.marginLeft = layout.marginRight = layout.marginBottom = 5;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // create the file name and delimiter controls
        createFileNameRow(composite);
        // The file name row is built first, so the fields it sets exist before the delimiter row
        // and option groups use them.
        createDelimiterRow(composite);
        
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
        // The listener is attached only if it was set before createControl; setting it later has
        // no effect on this text.
        if (modifyListener != null) {
            fileNameText.addModifyListener(modifyListener);
        }
        // browse button
        Button browseButton = new Button(composite, SWT.PUSH);
        data = new GridData(SWT.END, SWT.CENTER, false, false);
        data.widthHint = 72;
        browseButton.setLayoutData(data);
        browseButton.setText(NLSMessages.dataExportDialogBtnBrowse);
        browseButton.addSelectionListener(new TextBrowseListener(this));        
    }
    
    /**
     * Creates contents for setting the delimiter for exporting as text
     */
    private void createDelimiterRow(Composite composite) {
        // create the label
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData());
        label.setText(NLSMessages.dataExportAsTextDialogLabelDelimiter);
        // create the combo
        delimiterCombo = new Combo(composite, SWT.DROP_DOWN);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalSpan = 2;
        delimiterCombo.setLayoutData(data);
        for (int i = 0; i < TreeTableClipboard.separators.length; i++) {
            delimiterCombo.add(TreeTableClipboard.separators[i][0]);
        }
        // The combo lists column 0 of separatorOptions as captions but starts with the column 1
        // value of the first entry, so the text shown is that value, not a caption.
        delimiterCombo.setText(TreeTableClipboard.separators[0][1]);
        // The combo allows typing, so a free-typed delimiter is kept; only picking from the list
        // swaps in the value.
        delimiterCombo.addSelectionListener(new DelimiterListener(this));
    }
    
    /**
     * Creates the options groups
     * @param composite the parent for the groups
     * @param numColumns the number of columns in the composite
     */
    private void createOptionGroups(Composite composite, int numColumns) {
        boolean enabled;
        Group group;
        
        // create memory group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupMemory, numColumns);
        MemorySession marker = profilerData == null ? null
                : profilerData.getIndex();
        // Memory data can be exported only when a marker exists and is not still running; a null
        // session disables it.
        enabled = marker != null && !marker.isRunning();
        memoryButton = createCheckbox(group, NLSMessages.dataExportDialogChkMemory,
                enabled);
        
        // create CPU group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupCpu, numColumns);
        RealTimeSession samples = profilerData == null ? null : profilerData.getSamples();
        enabled = samples != null && !samples.isRunning();
        cpuButton = createCheckbox(group, NLSMessages.dataExportDialogChkCpu, enabled);

        // create VM group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupVm, numColumns);
        // With no session every option starts disabled and unchecked, because createCheckbox uses
        // one flag for both states.
        enabled = profilerData == null ? false : profilerData.getAnnotations() != null;
        vmButton = createCheckbox(group, NLSMessages.dataExportDialogChkVm, enabled);
        
        // create threads group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupThreads, numColumns);
        enabled = profilerData == null ? false : profilerData.getCounters() != null;
        threadsButton = createCheckbox(group, NLSMessages.dataExportDialogChkThreads, enabled);
        
        // create heap group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupHeap, numColumns);
        enabled = profilerData == null ? false : profilerData.getSettings() != null;
        heapButton = createCheckbox(group, NLSMessages.dataExportDialogChkHeap, enabled);
        // The outgoing references box shares the heap flag, so it starts enabled exactly when the
        // heap box does.
        heapOutRefsButton = createCheckbox(group, NLSMessages.dataExportAsTextDialogChkHeapOutRefs, enabled);
        // The toggle listener keeps the references box enabled only while heap is both available
        // and checked.
        heapButton.addSelectionListener(new HeapToggleListener(this, enabled));
        
        // create monitors group
        group = createGroup(composite, NLSMessages.dataExportDialogGroupMonitors, numColumns);
        enabled = profilerData == null ? false : profilerData.getFilter() != null;
        monitorsButton = createCheckbox(group, NLSMessages.dataExportDialogChkMonitors, enabled);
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
        // An available option starts enabled and checked; an unavailable one starts disabled and
        // unchecked.
        checkBox.setEnabled(selected);
        checkBox.setSelection(selected);
        return checkBox;
    }
    
    /**
     * Gets the options which are used for the export
     * @return the printing options object
     */
    public PrintOptions getOptions() {
        // This stays null until saveOptions has run once.
        return options;
    }
    
    /**
     * Retrieves the file name from the text buffer
     * @return the file name
     */
    public String getFileName() {
        // The text is trimmed here, but saveOptions stores the untrimmed text.
        return fileNameText.getText().trim();
    }

    /**
     * Asks whether to add the export type extension to the file name
     * @return false if the user cancelled
     */
    public boolean confirmExtension() {
        String extension = "txt"; //$NON-NLS-1$
        String fileName = getFileName();
        // The check is case sensitive, so a name ending in ".TXT" still triggers the question.
        if (!fileName.endsWith("." + extension)) { //$NON-NLS-1$
            String msg = NLS.bind(NLSMessages.dataExportDialogAddExtensionToName, extension);
            String[] labels = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
            MessageDialog dialog = new MessageDialog(parent.getShell(), NLSMessages.dataExportDialogTitle, null, msg, MessageDialog.QUESTION, labels, 0);
            int rc = dialog.open();
            // Button indices follow the labels array: 0 is Yes, 1 is No, 2 is Cancel. Closing the
            // question box returns another code and counts like No.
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
        // A directory also exists here, so it gets the overwrite question too.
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
        // The whole options object is reused, so calling this again overwrites every field.
        options.fileName = fileNameText.getText();

        options.memory = memoryButton.getSelection();
        options.cpu = cpuButton.getSelection();
        options.vm = vmButton.getSelection();
        options.threads = threadsButton.getSelection();
        options.heap = heapButton.getSelection();
        options.monitors = monitorsButton.getSelection();
        options.separator = getDelimiter();
        options.includeSystem = ProfilerPreferencePage.getShowSystemThreads();
        options.heapOutRefs = heapOutRefsButton.getSelection();
        // Text export never includes stack traces.
        options.fullTraces = false;
    }
    
    /**
     * Gets the value of the delimiter combo box
     * @return the delimiter entered in the combo box, or the default delimiter if the text is empty
     */
    private String getDelimiter() {
        String delimiter = delimiterCombo.getText();
        if (delimiter.length() == 0) {
            // An empty combo falls back to the first entry's value, then unescapes it like any
            // typed text.
            delimiter = TreeTableClipboard.separators[0][1];
        }
        return TreeTableClipboard.unescape(delimiter);
    }
}
