/*
 * Lets the user pick a profiler data file, by typing a path or through a file dialog, and loads it
 * in a background job. The path field's modify listener checks the path on every change and keeps
 * the page complete only while it names an existing regular file. The browse button only writes
 * into that field, so its result goes through the same check. performImport reads the field, so
 * createControl must have run first; it validates once more, then schedules the load job with a
 * progress dialog.
 */
package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.actions.DataLoadJob;
import com.zalnoren.profiler.ui.dialogs.ExportOptionsPanel;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

import java.io.File;

/**
 * An import page to import profiler data from a file.
 * 
 */
final class ImportPage extends WizardPage implements ModifyListener {

    /**
     * Created in createControl; every method that reads it needs the control to exist.
     */
    private Text fileNameText;

    ImportPage(final String dialogTitle) {
        super(dialogTitle, NLSMessages.dataImportTitle, null);
        setMessage(NLSMessages.dataImportImportDescription);
    }

    public void createControl(Composite parent) {
        initializeDialogUnits(parent);

        final Composite composite = new Composite(parent, SWT.NONE);
        // Three columns: the label, the path field that takes the spare width, and the browse
        // button.
        composite.setLayout(new GridLayout(3, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final Label label = new Label(composite, SWT.NONE);
        label.setText(NLSMessages.dataImportFromLabel);

        fileNameText = new Text(composite, SWT.BORDER);
        fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fileNameText.addModifyListener(this);

        final Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText(NLSMessages.dataImportBrowseLabel);
        // The filters are those of the export panel, so files written by the export are offered.
        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                FileDialog d = new FileDialog(getShell(), SWT.OPEN);
                d.setFilterExtensions(ExportOptionsPanel.FILE_FILTERS);
                // The dialog opens at the current path, so reopening it starts from the last
                // choice.
                d.setFileName(fileNameText.getText());
                String file = d.open();
                // A null result means the user cancelled the file dialog.
                if (file != null) {
                    // Setting the text fires modifyText, which validates the chosen file.
                    fileNameText.setText(file);
                }
            }
        });

        setControl(composite);
        // The page starts incomplete and shows no error, since validation first runs on the first
        // edit.
        setPageComplete(false);
    }

    public void modifyText(final ModifyEvent event) {
        setPageComplete(isInputValid());
    }

    private boolean isInputValid() {
        final String filePath = fileNameText.getText();
        // An empty path, a missing file or a directory all fail with the same message.
        if ("".equals(filePath) || !new File(filePath).isFile()) {
            setErrorMessage(NLSMessages.dataImportSpecifyFile);
            return false;
        }
        setErrorMessage(null);
        return true;
    }

    /**
     * Starts the load job for the selected file, as the load action does.
     * 
     * @return <code>true</code> if the import was started.
     */
    boolean performImport() {
        // Checked again because the file may have been removed since the last edit.
        if (!isInputValid()) {
            return false;
        }
        IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
        DataLoadJob job = new DataLoadJob(fileNameText.getText());
        // The method returns once the job is queued, not when the data has loaded.
        job.schedule();
        progressService.showInDialog(ProfilerUIPlugin.getActiveShell(), job);
        return true;
    }
}
