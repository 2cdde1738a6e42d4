/*
 * Collects XML-export settings in a resizable title-area dialog built around an XmlExportPanel,
 * which supplies the widgets and stores the chosen options. The dialog registers itself as the
 * listener on the panel's file name field and revalidates on each edit. It flags a blank name as
 * an error and an existing file as a warning, and it enables OK only for a non-blank name. On OK
 * it runs the panel's extension and overwrite prompts before letting the dialog close.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog for setting the options for exporting in XML file
 * 
 */
public final class XmlExportDialog extends TitleAreaDialog implements ModifyListener {
    private final ProfileSession profilerData;

    private XmlExportPanel panel;

    /**
     * Creates a dialog
     * @param parentShell the shell which starts the dialog
     * @param profilerData the profiling data for which the snapshots are created
     */
    public XmlExportDialog(Shell parentShell, ProfileSession profilerData) {
        super(parentShell);
        this.profilerData = profilerData;
        // Adding SWT.RESIZE to the inherited style lets the user resize the shell.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    protected Control createContents(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                "com.zalnoren.profiler.export_dialog_as_xml"); //$NON-NLS-1$
        // The base call creates the title area, so title, image and message can only be set after
        // it returns.
        Control contents = super.createContents(parent);
        getShell().setText(NLSMessages.messageTitle);
        setTitle(NLSMessages.dataExportAsXmlDialogTitle);
        setTitleImage(UIImage.getImage("icons/wizban/data_export_xml_wiz.png")); //$NON-NLS-1$
        setMessage(NLSMessages.dataExportExportDescription);
        return contents;
    }

    protected Control createDialogArea(Composite parent) {
        panel = new XmlExportPanel(parent, profilerData);
        // This must come before createControl: the panel hooks the listener onto the file name
        // field only while creating it.
        panel.setModifyListener(this);
        return panel.createControl(parent);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setText(NLSMessages.dataExportDialogBtnExport);
        // Disabled at first, since the field starts empty; validate turns it on when the trimmed
        // name is non-blank.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    public boolean close() {
        if (getReturnCode() == IDialogConstants.OK_ID) {
            // Skipped unless OK was pressed. For "data", Yes gives "data.xml", No keeps "data",
            // and Cancel returns false so the dialog stays open. The overwrite prompt sees the
            // final name.
            if (!panel.confirmExtension() || !panel.confirmOverwrite()) {
                return false;
            }
        }
        // Runs on Cancel as well, so options exist after any close that gets this far.
        panel.saveOptions();
        return super.close();
    }
    
    public PrintOptions getOptions() {
        // Returns null before close has called saveOptions.
        return panel.getOptions();
    }

    /** 
     * Updates the error message when the file name is empty and called when the
     * modify events are fired
     */
    private void validate() {
        String fileName = panel.getFileName();
        // Whitespace-only input is trimmed to empty and treated as invalid.
        boolean valid = fileName.length() > 0;
        setErrorMessage(valid ? null : NLSMessages.dataExportSpecifyFile);
        if (valid) {
            File file = new File(fileName);
            // Directories and new paths clear the message; only an existing non-directory file
            // triggers the warning.
            if (!file.exists() || file.isDirectory()) {
                setMessage(null);
            } else {
                setMessage(NLSMessages.dataExportFileExistsWarning,
                        IMessageProvider.WARNING);
            }
        }
        getButton(IDialogConstants.OK_ID).setEnabled(valid);
    }

    public void modifyText(ModifyEvent e) {
        // Every edit to the name field lands here, including the extension append from
        // confirmExtension.
        validate();
    }
}
