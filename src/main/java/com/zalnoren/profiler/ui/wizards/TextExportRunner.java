package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.ui.actions.ProcessExportJob;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * An UI action to initiate text export of the profiler data.
 */
class TextExportRunner implements Runnable {

    private final TextExportPage page;
    private final Shell shell;

    TextExportRunner(final TextExportPage page, final Shell shell) {
        this.page = page;
        this.shell = shell;
    }

    @Override
    public void run() {
        // show the progress of the export job in a dialog
        IProgressService service = PlatformUI.getWorkbench().getProgressService();

        // Reads settings from the page's control after the page closed; the control is still
        // referenced and holds the values last stored.
        ProcessExportJob job = new ProcessExportJob(TextExportPage.getExportOptions(page).getOptions(),
                TextExportPage.getExportTarget(page));
        job.schedule();
        // The job is scheduled first, then its progress is shown in a dialog over the page's
        // shell.
        service.showInDialog(shell, job);
    }
}
