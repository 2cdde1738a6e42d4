/*
 * Wizard page that collects the options for exporting one target's profiler data as text and
 * starts the export. createControl builds a TextExportPanel and registers this page as its modify
 * listener, so each edit runs validation again, which sets the page message and whether the page
 * is complete. performExport confirms the extension and the overwrite, saves the options, then
 * posts a TextExportRunner to the UI thread. That runner reads the panel and the target through
 * the static accessors, schedules a ProcessExportJob and shows it in a progress dialog.
 */
package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.dialogs.TextExportPanel;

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
 * An export page to to export profiler data as text.
 * 
 */
final class TextExportPage extends WizardPage implements ModifyListener {

    /**
     * Null when the wizard found no single target; the page can then never become complete.
     */
    private final ProfilerTarget target;
    /**
     * Assigned only in createControl, so validation and export rely on the control already
     * existing.
     */
    private TextExportPanel exportOptions;

    TextExportPage(final String dialogTitle, final ProfilerTarget target) {
        // sets the title of the wizard page
        super(dialogTitle, NLSMessages.dataExportAsTextDialogTitle, null); 
        // sets the description of the wizard page
        setMessage(NLSMessages.dataExportExportDescription);

        this.target = target;
    }

    public void createControl(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.export_wizard_as_text");
        
        initializeDialogUnits(parent);

        // create a composite with standard margins and spacing
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ProfileSession record = null;
        if (target != null) {
            // The panel receives the target's session statistics, or null without a target.
            record = target.getStatistics();
        }
        
        exportOptions = new TextExportPanel(composite, record);
        exportOptions.setModifyListener(this);
        exportOptions.createControl(composite);

        setControl(composite);
        // The page starts incomplete; Finish becomes possible only after a modify event from the
        // panel.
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
        // Tested before the file name, so a missing target hides any file-name error.
        if (target == null) {
            setErrorMessage(NLSMessages.dataExportNoTargetError);
            return false;
        }

        final String filePath = exportOptions.getFileName();
        // Only an exactly empty string is rejected; untrimmed spaces pass this check.
        if ("".equals(filePath)) {
            setErrorMessage(NLSMessages.dataExportSpecifyFile);
            return false;
        }

        final File file = new File(filePath);
        // An existing regular file is accepted with an overwrite warning: an existing report.txt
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
        // Either confirmation returning false ends the export before options are saved and leaves
        // the wizard open.
        if (!exportOptions.confirmExtension()) {
            return false;
        }
        if (!exportOptions.confirmOverwrite()) {
            return false;
        }

        // Options are stored before the export is queued.
        exportOptions.saveOptions();

        final Shell shell = getShell();
        // Posted asynchronously, so this returns true before the export job is created.
        ProfilerUIPlugin.runAsync(new TextExportRunner(this, shell));
        
        return true;
    }

    /**
     * Static accessors that let TextExportRunner read the panel and the target of a page.
     */
    static TextExportPanel getExportOptions(TextExportPage instance) {
    	return instance.exportOptions;
    }
    static ProfilerTarget getExportTarget(TextExportPage instance) {
    	return instance.target;
    }
}
