/*
 * Runs a resizable title-area dialog for choosing an XML export file and options, with an
 * XmlExportPanel holding the form. This dialog listens to the panel's file field, and each edit
 * calls updateState to show an error for an empty name or a warning for an existing file and to
 * enable Export. Pressing Export runs the panel's extension and overwrite checks in close, and
 * either can keep the dialog open. After it closes, getSettings returns the data flags plus the
 * stack-trace and back-trace choices.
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

public final class XmlExportDialog extends TitleAreaDialog implements ModifyListener {

    private final ProfileData profileData;

    private XmlExportPanel panel;

    /**
     * Creates export dialog
     * 
     * @param parentShell
     *            the parent shell where the dialog will be displayed
     * @param profileData
     *            the profile data from which will be exported (if needed)
     */
    public XmlExportDialog(Shell parentShell, final ProfileData profileData) {
        super(parentShell);
        // Stored until createDialogArea passes it to the panel.
        this.profileData = profileData;

        int style = getShellStyle();
        style |= SWT.RESIZE;
        // Setting the style in the constructor makes it apply when the shell is created.
        setShellStyle(style);
    }

    protected Control createContents(Composite parent) {
        IWorkbenchHelpSystem hs = PlatformUI.getWorkbench().getHelpSystem();
        hs.setHelp(parent, "com.zalnoren.mbs.mbprofiler.export_dialog_as_xml");

        // The title-area widgets exist only after this call, so the title, image and message are
        // set afterwards.
        Control ctrl = super.createContents(parent);
        Shell shell = getShell();
        shell.setText(NLSMessages.messageTitle);
        setTitle(NLSMessages.dataExportAsXmlDialogTitle);
        setTitleImage(UIImage.getImage("icons/wizban/data_export_xml_wiz.png"));
        setMessage(NLSMessages.dataExportExportDescription);
        return ctrl;
    }

    protected Control createDialogArea(Composite parent) {
        this.panel = new XmlExportPanel(parent, profileData);
        // Must come before buildPanel, which attaches the listener only while building the file
        // row.
        this.panel.setModifyListener(this);
        return panel.buildPanel(parent);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // change the Ok Button text to Export
        final Button okBtn = getButton(IDialogConstants.OK_ID);
        okBtn.setText(NLSMessages.dataExportDialogBtnExport);
        // Stays disabled until the trimmed file name is non-empty.
        okBtn.setEnabled(false);
    }

    public boolean close() {
        if (getReturnCode() == OK) {
            // verify specified file name
            if (!panel.confirmExtension() || !panel.confirmOverwrite()) {
                return false;
            }
        }
        // Runs on Cancel too, so settings are stored on every completed close.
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
        // The error replaces the message in the title area while the name is empty.
        setErrorMessage(valid ? null : NLSMessages.dataExportSpecifyFile);
        if (valid) {
            File f = new File(file);
            // A directory with that name gets no warning; an existing file gets a warning only,
            // and the prompt comes on close.
            if (f.exists() && !f.isDirectory()) {
                setMessage(NLSMessages.dataExportFileExistsWarning,
                        IMessageProvider.WARNING);
            } else {
                // Clears the description set in createContents as well.
                setMessage(null);
            }
        }
        Button okBtn = getButton(IDialogConstants.OK_ID);
        okBtn.setEnabled(valid);
    }

    public void modifyText(ModifyEvent e) {
        updateState();
    }

}
