/*
 * Collects text-export settings in a resizable title-area dialog whose body is a TextExportPanel.
 * The dialog listens to the panel's file name field, shows an error while the field is blank and a
 * warning when it names an existing file. OK only proceeds after the panel's extension and
 * overwrite prompts pass. On any close that gets past those prompts, the panel stores its choices,
 * which getOptions then returns.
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
 * A dialog for setting the options for exporting in text file
 * 
 */
public final class TextExportDialog extends TitleAreaDialog implements ModifyListener {
    private final ProfileSession profilerData;

    private TextExportPanel panel;

    /**
     * Creates a dialog
     * @param parentShell the shell which starts the dialog
     * @param profilerData the profiling data for which the memory/CPU dumps are
     *          created
     */
    public TextExportDialog(Shell parentShell, ProfileSession profilerData) {
        super(parentShell);
        this.profilerData = profilerData;
        // OR-ing SWT.RESIZE keeps the inherited style bits and adds a resizable border.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    protected Control createContents(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                "com.zalnoren.profiler.export_dialog_as_text"); //$NON-NLS-1$
        // Title, image and message are set after the base call, which builds the title area they
        // are shown in.
        Control contents = super.createContents(parent);
        getShell().setText(NLSMessages.messageTitle);
        setTitle(NLSMessages.dataExportAsTextDialogTitle);
        setTitleImage(UIImage.getImage("icons/wizban/data_export_text_wiz.png")); //$NON-NLS-1$
        setMessage(NLSMessages.dataExportExportDescription);
        return contents;
    }

    protected Control createDialogArea(Composite parent) {
        // The listener must be set before createControl, because the panel attaches it to the file
        // name field only while building that row; set later, it would never be called.
        panel = new TextExportPanel(parent, profilerData);
        panel.setModifyListener(this);
        return panel.createControl(parent);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setText(NLSMessages.dataExportDialogBtnExport);
        // Starts disabled because the name field starts empty; validate enables it once the
        // trimmed name has a character.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    public boolean close() {
        // Only an OK close runs the prompts. For the name "out", Yes renames it to "out.txt" and
        // Cancel returns false, which keeps the dialog open. The overwrite question then checks
        // the possibly renamed file.
        if (getReturnCode() == IDialogConstants.OK_ID) {
            if (!panel.confirmExtension() || !panel.confirmOverwrite()) {
                return false;
            }
        }
        // Also runs on Cancel, so getOptions returns a filled object after any close that reaches
        // here.
        panel.saveOptions();
        return super.close();
    }
    
    public PrintOptions getOptions() {
        // Null until close has run saveOptions.
        return panel.getOptions();
    }

    /** 
     * Updates the error message when the file name is empty and called when the
     * modify events are fired
     */
    private void validate() {
        String fileName = panel.getFileName();
        // The name is trimmed, so a field holding only spaces counts as empty.
        boolean valid = fileName.length() > 0;
        setErrorMessage(valid ? null : NLSMessages.dataExportSpecifyFile);
        if (valid) {
            File file = new File(fileName);
            // Only an existing path that is not a directory raises the overwrite warning; a new
            // path or a directory clears the message.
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
        // Fires on every change to the name field, including the one confirmExtension makes when
        // it appends the extension.
        validate();
    }
}
