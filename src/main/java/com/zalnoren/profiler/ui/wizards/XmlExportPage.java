/*
 * Wizard page that collects the options for exporting one target's profiler data as XML and starts
 * the export. createControl builds an XmlExportPanel and registers this page as its modify
 * listener, so each edit runs validation again, which sets the page message and whether the page
 * is complete. performExport confirms the extension and the overwrite, saves the options, then
 * posts an XmlExportRunner to the UI thread. That runner fetches the panel and the target through
 * the static accessors, schedules a ThreadExportJob and shows it in a progress dialog.
 */
package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.dialogs.XmlExportPanel;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * An export page to to export profiler data as XML.
 * 
 */
final class XmlExportPage extends WizardPage implements ModifyListener {

    /**
     * Null when the wizard had no single target, in which case the page never completes.
     */
    private final ProfilerTarget target;
    /**
     * Only set in createControl, so validation and export depend on the control having been built.
     */
    private XmlExportPanel exportOptions;

    XmlExportPage(final String dialogTitle, final ProfilerTarget target) {
        // sets the title of the wizard page
        super(dialogTitle, NLSMessages.dataExportAsXmlDialogTitle, null); 
        // sets the description of the wizard page
        setMessage(NLSMessages.dataExportExportDescription);

        this.target = target;
    }

    public void createControl(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.export_wizard_as_xml");
        
        initializeDialogUnits(parent);

        // create a composite with standard margins and spacing
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ProfileSession record = null;
        if (target != null) {
            // Session statistics of the target go to the panel, or null when there is no target.
            record = target.getStatistics();
        }
        
        exportOptions = new XmlExportPanel(composite, record);
        exportOptions.setModifyListener(this);
        exportOptions.createControl(composite);

        setControl(composite);
        // Starts incomplete; only a modify event from the panel can enable Finish.
        setPageComplete(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     * 
     */
    public void modifyText(final ModifyEvent event) {
        setPageComplete(isInputValid());
    }

    /**
     * Validates the input of the wizard page.
     * 
     * @return whether the input is valid.
     */
    private boolean isInputValid() {
        // Checked before the file name, so a missing target hides any file-name error.
        if (target == null) {
            setErrorMessage(NLSMessages.dataExportNoTargetError);
            return false;
        }

        final String filePath = exportOptions.getFileName();
        // Only an exactly empty string fails; the text is not trimmed, so spaces pass this check.
        if ("".equals(filePath)) {
            setErrorMessage(NLSMessages.dataExportSpecifyFile);
            return false;
        }

        final File file = new File(filePath);
        // An existing regular file is accepted with an overwrite warning: an existing data.xml
        // gives WARNING and true, while an existing directory path is valid with the normal
        // description.
        if (file.exists() && !file.isDirectory()) {
            setErrorMessage(null);
            setMessage(NLSMessages.dataExportFileExistsWarning, WizardPage.WARNING);
            return true;
        }

        // no errors
        setErrorMessage(null);
        setMessage(NLSMessages.dataExportExportDescription);
        return true;
    }

    /**
     * Performs the operation of the wizard page.
     * 
     * @return <code>true</code> if the operation should be committed, <code>false</code> otherwise.
     */
    boolean performExport() {
        // A false result from either confirmation stops before saving and keeps the wizard open.
        if (!exportOptions.confirmExtension()) {
            return false;
        }
        if (!exportOptions.confirmOverwrite()) {
            return false;
        }

        // Options are persisted before the export is queued.
        exportOptions.saveOptions();

        final Shell shell = getShell();
        // Posted asynchronously, so this returns true before the export job exists.
        ProfilerUIPlugin.runAsync(new XmlExportRunner(this, shell));
        
        return true;
    }

    /**
     * Static accessors that let XmlExportRunner read the panel and the target of a page.
     */
    static XmlExportPanel getExportOptions(XmlExportPage instance) {
    	return instance.exportOptions;
    }
    static ProfilerTarget getExportTarget(XmlExportPage instance) {
    	return instance.target;
    }
}
