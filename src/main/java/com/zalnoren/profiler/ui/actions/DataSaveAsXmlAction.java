/*
 * Exports the first selected process's profile session as XML. It uses the same guard sequence as
 * the other save actions: license, selection, target and session. It then opens an XmlExportDialog
 * and, after OK, runs a ThreadExportJob behind a progress dialog.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.LicenseCheck;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.dialogs.XmlExportDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public final class DataSaveAsXmlAction extends ProfilerAction {

  /**
   * Exports the measured data as XML.
   */
  public void run(IAction action) {
    // A true license check result stops the action immediately.
    if (LicenseCheck.checkLicense()) {
      return;
    }

    if (processes == null || processes.size() == 0) {
      return;
    }

    // Only the first selected target supplies the session.
    ProfilerTarget process = (ProfilerTarget)processes.get(0);
    if (process == null) {
      return;
    }

    ProfileSession session = process.getStatistics();
    if (session == null) {
      return;
    }

    Shell shell = ProfilerUIPlugin.getActiveShell();

    XmlExportDialog dialog = new XmlExportDialog(shell, session);
    // When the dialog is cancelled, no job is created.
    if (dialog.open() != Window.OK) {
      return;
    }

    IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    ThreadExportJob job = new ThreadExportJob(dialog.getOptions(), process);
    // showInDialog only displays progress for a job that has already been scheduled.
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
    // A null or non-single selection disables the action.
    if (processes.size() == 1) {
      return true;
    }
    return false;
  }

  /**
   * See Javadoc in {@link ProfilerAction#getActionId()}
   */
  String getActionId() {
    // Identifier string returned by this action.
    return "DataSaveAsXml";
  }

}
