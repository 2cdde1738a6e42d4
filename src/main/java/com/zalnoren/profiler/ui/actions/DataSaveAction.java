/*
 * Exports the profile session of the first selected process. run passes a chain of guards, opens
 * an ExportDialog on the active shell, and after OK schedules a StackExportJob built from the
 * dialog's options and shows its progress on the same shell.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.LicenseCheck;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.dialogs.ExportDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * The saving session information action and dialog class.
 *
 */
public final class DataSaveAction extends ProfilerAction {

  /**
   * Choose the file to save the data.
   */
  public void run(IAction action) {
    // A true result from the license check ends the action before any dialog opens.
    if (LicenseCheck.checkLicense()) {
      return;
    }

    if (processes == null || processes.size() == 0) {
      return;
    }

    // Only element 0 is exported, even if more entries are present.
    ProfilerTarget process = (ProfilerTarget)processes.get(0);
    if (process == null) {
      return;
    }

    ProfileSession session = process.getStatistics();
    if (session == null) {
      return;
    }

    Shell shell = ProfilerUIPlugin.getActiveShell();

    ExportDialog dialog = new ExportDialog(shell, session);
    // Cancel or closing the dialog returns here, so no job is created.
    if (dialog.open() != Window.OK) {
      return;
    }

    IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    StackExportJob job = new StackExportJob(dialog.getExportOptions(), process);
    // The job must be scheduled to run; showInDialog only displays its progress.
    job.schedule();
    progressService.showInDialog(shell, job);
  }

  /**
   * Enabled only when exactly one process is selected.
   */
  boolean hasSelectedProcesses() {
    if (processes == null) {
      return false;
    }
    // Null, empty or multi-process selections all return false.
    if (processes.size() == 1) {
      return true;
    }
    return false;
  }

  /**
   * See Javadoc in {@link ProfilerAction#getActionId()}
   */
  String getActionId() {
    // Identifier string for this action.
    return "DataSave";
  }

}
