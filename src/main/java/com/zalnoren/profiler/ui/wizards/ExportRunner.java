package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.ui.actions.StackExportJob;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * An UI action to initiate export of the profiler data.
 */
class ExportRunner implements Runnable {

    private final ExportPage page;
    private final Shell shell;

    ExportRunner(final ExportPage page, final Shell shell) {
        this.page = page;
        this.shell = shell;
    }

    @Override
    public void run() {
        // show the progress of the export job in a dialog
        IProgressService service = PlatformUI.getWorkbench().getProgressService();

        // Reads settings from the page after the wizard closed, together with the target set at
        // page creation.
        StackExportJob job = new StackExportJob(ExportPage.getExportOptions(page).getExportOptions(),
                ExportPage.getExportTarget(page));
        job.schedule();
        // The job is already scheduled when its progress dialog opens over the shell.
        service.showInDialog(shell, job);
    }
}
