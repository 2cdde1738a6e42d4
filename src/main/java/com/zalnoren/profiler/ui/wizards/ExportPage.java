/*
 * Wizard page that collects the options for exporting one target's profiler data and starts the
 * export. createControl builds an ExportOptionsPanel and registers this page as its modify
 * listener, so each change runs validation again, which sets the page message and whether the page
 * is complete. performExport confirms the extension and the overwrite, saves the options, then
 * posts an ExportRunner to the UI thread. That runner reads the panel and the target back through
 * the static accessors, schedules a StackExportJob and shows it in a progress dialog.
 */
package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.dialogs.ExportOptionsPanel;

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
 * An export page to to export profiler data.
 * 
 */
final class ExportPage extends WizardPage implements ModifyListener {

    /**
     * May be null when the wizard found no single target; validation then never lets the page
     * complete.
     */
    private final ProfilerTarget target;
    /**
     * Null until createControl runs, so validation and export need the control to exist first.
     */
    private ExportOptionsPanel exportOptions;

    ExportPage(final String dialogTitle, final ProfilerTarget target) {
        // sets the title of the wizard page
        super(dialogTitle, NLSMessages.dataExportDialogTitle, null);
        // sets the description of the wizard page
        setMessage(NLSMessages.dataExportExportDescription);

        this.target = target;
    }

    public void createControl(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.export_wizard");
        
        initializeDialogUnits(parent);

        // create a composite with standard margins and spacing
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ProfileSession record = null;
        if (target != null) {
            // The panel gets the target's session statistics, or null when there is no target.
            record = target.getStatistics();
        }
        
        exportOptions = new ExportOptionsPanel(composite, record);
        exportOptions.setModifyListener(this);
        exportOptions.createContents(composite);

        setControl(composite);
        // The page starts incomplete; only a modify event from the panel can enable Finish.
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
        // Checked first, so a missing target hides any file-name error.
        if (target == null) {
            setErrorMessage(NLSMessages.dataExportNoTargetError);
            return false;
        }

        final String filePath = exportOptions.getFileName();
        // Only an exactly empty name is rejected; the text is not trimmed, so a name of spaces
        // passes this check.
        if ("".equals(filePath)) {
            setErrorMessage(NLSMessages.dataExportSpecifyFile);
            return false;
        }

        final File file = new File(filePath);
        // An existing regular file is still valid but shows an overwrite warning: an existing
        // out.txt gives WARNING and true, while an existing directory falls through and is valid
        // with the normal description.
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
        // A false result from either confirmation stops the export before anything is saved and
        // keeps the wizard open.
        if (!exportOptions.confirmExtension()) {
            return false;
        }
        if (!exportOptions.confirmOverwrite()) {
            return false;
        }

        // Options are saved before the export is queued.
        exportOptions.saveOptions();

        final Shell shell = getShell();
        // Posted asynchronously, so this returns true before the export job is even created.
        ProfilerUIPlugin.runAsync(new ExportRunner(this, shell));
        
        return true;
    }

    /**
     * Static accessors that let ExportRunner reach the panel and the target of a page.
     */
    static ExportOptionsPanel getExportOptions(ExportPage instance) {
    	return instance.exportOptions;
    }
    static ProfilerTarget getExportTarget(ExportPage instance) {
    	return instance.target;
    }
}
