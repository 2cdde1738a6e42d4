package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.LicenseCheck;
import com.zalnoren.profiler.ui.dialogs.ExportOptionsPanel;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * The loading of the session information action and dialog class.
 *
 */
public final class DataLoadAction implements IWorkbenchWindowActionDelegate {

  /**
   * Does nothing
   */
  public void init(IWorkbenchWindow window) {}

  /**
   * Does nothing.
   */
  public void dispose() {}

  /**
   * Show the file dialog for selecting the file with the profiler data.
   */
  public void run(IAction action) {
    // A true result from the license check ends the action before any file dialog is shown.
    if (LicenseCheck.checkLicense()) {
      return;
    }

    Shell shell = ProfilerUIPlugin.getActiveShell();

    // The filters are shared with the export options panel, so files written by the save actions
    // are offered here.
    FileDialog d = new FileDialog(shell, SWT.OPEN);
    d.setFilterExtensions(ExportOptionsPanel.FILE_FILTERS);
    String file = d.open();
    // A null result means the user cancelled, so no job is created.
    if (file == null) {
      // cancel was pressed
      return;
    }

    IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    DataLoadJob job = new DataLoadJob(file);
    // The job is scheduled before the progress dialog is shown. The dialog only tracks the job;
    // loading runs on the job thread.
    job.schedule();
    progressService.showInDialog(shell, job);
  }

  /**
   * Does nothing.
   */
  public void selectionChanged(IAction action, ISelection selection) {}
}
