package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.ui.actions.ThreadExportJob;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * An UI action to initiate XML export of the profiler data.
 */
class XmlExportRunner implements Runnable {

    private final XmlExportPage page;
    private final Shell shell;

    XmlExportRunner(final XmlExportPage page, final Shell shell) {
        this.page = page;
        this.shell = shell;
    }

    @Override
    public void run() {
        // show the progress of the export job in a dialog
        IProgressService service = PlatformUI.getWorkbench().getProgressService();

        // Uses settings from the control after the page closed; the export target is the one fixed
        // when the page was built.
        ThreadExportJob job = new ThreadExportJob(XmlExportPage.getExportOptions(page).getOptions(),
                XmlExportPage.getExportTarget(page));
        job.schedule();
        // Scheduling precedes showing the dialog, which tracks the running job over the given
        // shell.
        service.showInDialog(shell, job);
    }
}
