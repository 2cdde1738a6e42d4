/*
 * Shows a titled dialog in which the user picks an export file and the data sections to export,
 * and hands back the chosen PrintOptions. The form itself comes from ExportOptionsPanel, and this
 * dialog listens to its file name field to refresh the title-area messages and the Export button.
 * On close, the panel's confirmations can keep the dialog open; otherwise the selections are
 * stored for getExportOptions.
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Export dialog implementation.
 */
public final class ExportDialog extends TitleAreaDialog implements ModifyListener {
    private final ProfileSession session;
    private ExportOptionsPanel exportPanel;
    
    /**
     * Initializes a new export dialog.
     * @param shell parent shell
     * @param session current profile session
     */
    public ExportDialog(final Shell shell, final ProfileSession session) {
        super(shell);
        this.session = session;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents(final Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.export_dialog"); //$NON-NLS-1$
        
        Control control = super.createContents(parent);
        getShell().setText(NLSMessages.messageTitle);
        setTitle(NLSMessages.dataExportDialogTitle);
        setTitleImage(UIImage.getImage("icons/wizban/data_export_wiz.png")); //$NON-NLS-1$
        setMessage(NLSMessages.dataExportExportDescription);
        return control;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TrayDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        exportPanel = new ExportOptionsPanel(parent, session);
        // The listener has to be set before createContents, which attaches it to the file field
        // only if it is present at that point.
        exportPanel.setModifyListener(this);
        return exportPanel.createContents(parent);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        
        // The OK button becomes Export and stays disabled until updateMessage sees a non-empty
        // file name.
        final Button okButton = getButton(IDialogConstants.OK_ID);
        okButton.setText(NLSMessages.dataExportDialogBtnExport);
        okButton.setEnabled(false);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#close()
     */
    @Override
    public boolean close() {
        // The extension question runs before the overwrite check, so a name changed to end in .jpd
        // is the one tested for existence. Cancel on either question returns false and keeps the
        // dialog open.
        if (getReturnCode() == Window.OK) {
            if (!exportPanel.confirmExtension() || !exportPanel.confirmOverwrite()) {
                return false;
            }
        }
        
        // Options are saved on every close that gets this far, Cancel included, so
        // getExportOptions returns a value afterwards.
        exportPanel.saveOptions();
        return super.close();
    }
    
    /**
     * Gets export options.
     * @return export options
     */
    public PrintOptions getExportOptions() {
        return exportPanel.getExportOptions();
    }
       
    /**
     * An empty trimmed name shows an error and disables Export. The name of an existing plain file
     * shows a warning but still allows Export. Any other name, including an existing directory,
     * clears the message.
     */
    private void updateMessage() {
        final String fileName = exportPanel.getFileName();
        final boolean flag = fileName.length() > 0;
        setErrorMessage(flag ? null : NLSMessages.dataExportSpecifyFile);
        if (flag) {
            final File file = new File(fileName);
            if (file.exists() && !file.isDirectory()) {
                setMessage(NLSMessages.dataExportFileExistsWarning, IMessageProvider.WARNING);
            } else {
                setMessage(null);
            }
        }
        getButton(IDialogConstants.OK_ID).setEnabled(flag);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(final ModifyEvent e) {
        updateMessage();
    }    
}
