/*
 * Writes the first selected process's profile session as text. run checks the license, selection
 * and session, then shows a TextExportDialog. After OK it runs a ProcessExportJob with the chosen
 * options behind a progress dialog.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.LicenseCheck;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.dialogs.TextExportDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public final class DataSaveAsTextAction extends ProfilerAction {

  /**
   * Saves the measured data as text.
   */
  public void run(IAction action) {
    // When checkLicense returns true, nothing further happens.
    if (LicenseCheck.checkLicense()) {
      return;
    }

    if (processes == null || processes.size() == 0) {
      return;
    }

    // A null first element or null session below also ends the action silently.
    ProfilerTarget process = (ProfilerTarget)processes.get(0);
    if (process == null) {
      return;
    }

    ProfileSession session = process.getStatistics();
    if (session == null) {
      return;
    }

    Shell shell = ProfilerUIPlugin.getActiveShell();

    TextExportDialog dialog = new TextExportDialog(shell, session);
    // Any result other than Window.OK abandons the export before options are read.
    if (dialog.open() != Window.OK) {
      return;
    }

    IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    ProcessExportJob job = new ProcessExportJob(dialog.getOptions(), process);
    // Scheduling starts the job; the progress service then shows it modally on the active shell.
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
    // The action is enabled only when the list holds exactly one entry.
    if (processes.size() == 1) {
      return true;
    }
    return false;
  }

  /**
   * See Javadoc in {@link ProfilerAction#getActionId()}
   */
  String getActionId() {
    // Identifier returned for this action.
    return "DataSaveAsText";
  }

}
