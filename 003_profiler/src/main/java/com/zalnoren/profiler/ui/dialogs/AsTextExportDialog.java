/*
 * Runs a resizable title-area dialog that collects a target file and options for a plain-text
 * export of profile data, with a DataExportPanel holding the form. createDialogArea builds the
 * panel and registers this dialog as its modify listener, so each edit of the file name runs
 * updateState, which sets the error or warning line and switches the Export button on or off. On
 * Export, close asks the panel to confirm the extension and then the overwrite, and stays open if
 * either check returns false.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public final class AsTextExportDialog extends TitleAreaDialog implements ModifyListener {

    private final ProfileData profileData;

    private DataExportPanel panel;

    /**
     * Creates export dialog
     * 
     * @param parentShell
     *            the parent shell where the dialog will be displayed
     * @param profileData
     *            the profile data from which will be exported (if needed)
     */
    public AsTextExportDialog(Shell parentShell, final ProfileData profileData) {
        super(parentShell);
        // Kept so createDialogArea, which the base class calls later, can hand the same data to
        // the panel.
        this.profileData = profileData;

        // SWT.RESIZE is added to the inherited style here, before any shell exists, so the user
        // can enlarge the dialog.
        int style = getShellStyle();
        style |= SWT.RESIZE;
        setShellStyle(style);
    }

    protected Control createContents(Composite parent) {
        IWorkbenchHelpSystem hs = PlatformUI.getWorkbench().getHelpSystem();
        hs.setHelp(parent, "com.zalnoren.mbs.mbprofiler.export_dialog_as_text");

        // The base call builds the title area, dialog area and button bar, so the title, image and
        // message can only be set after it.
        Control ctrl = super.createContents(parent);
        Shell shell = getShell();
        shell.setText(NLSMessages.messageTitle);
        setTitle(NLSMessages.dataExportAsTextDialogTitle);
        setTitleImage(UIImage.getImage("icons/wizban/data_export_text_wiz.png"));
        setMessage(NLSMessages.dataExportExportDescription);
        return ctrl;
    }

    protected Control createDialogArea(Composite parent) {
        panel = new DataExportPanel(parent, profileData);
        // The listener is registered before createControl builds the widgets.
        panel.setModifyListener(this);
        return panel.createControl(parent);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // change the Ok Button text to Export
        Button okBtn = getButton(IDialogConstants.OK_ID);
        okBtn.setText(NLSMessages.dataExportDialogBtnExport);
        // Export starts disabled because no file is named yet; updateState turns it on once the
        // name is non-empty.
        okBtn.setEnabled(false);
    }

    public boolean close() {
        // Only an Export press is validated. Returning false keeps the dialog open so the name can
        // be corrected.
        if (getReturnCode() == OK) {
            // verify specified file name
            if (!panel.confirmExtension() || !panel.confirmOverwrite()) {
                return false;
            }
        }
        // Runs for Cancel as well as Export, so settings are captured on every close that passes
        // the checks.
        panel.saveSettings();
        return super.close();
    }

    /**
     * Returns selected export options. Should be called only after closing
     * the dialog.
     * 
     * @return the settings specified by the user
     */
    public PrintOptions getSettings() {
        return panel.getSettings();
    }

    private void updateState() {
        String file = panel.getFileName();
        boolean valid = file.length() > 0;
        // While the name is empty, the error text takes the message's place in the title area, so
        // the message is left untouched.
        setErrorMessage(valid ? null : NLSMessages.dataExportSpecifyFile);
        if (valid) {
            File f = new File(file);
            // A directory with that name gets no warning. An existing file only warns here; the
            // confirmation prompt comes from the panel on close.
            if (f.exists() && !f.isDirectory()) {
                setMessage(NLSMessages.dataExportFileExistsWarning,
                        IMessageProvider.WARNING);
            } else {
                // Clearing the message also removes the description set in createContents.
                setMessage(null);
            }
        }
        Button okBtn = getButton(IDialogConstants.OK_ID);
        okBtn.setEnabled(valid);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(ModifyEvent e) {
        updateState();
    }

}
