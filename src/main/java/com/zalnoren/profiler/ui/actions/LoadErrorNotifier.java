package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

/**
 * Used to report about errors during data load.
 * 
 *
 */
class LoadErrorNotifier implements Runnable {
  
  /**
   * Instance of the load data job
   */
  final DataLoadJob job;
  
  /**
   * The message to display
   */
  private final String message;
  
  
  /**
   * Initializes the message to be displayed.
   * 
   * @param message the message to display
   */
  LoadErrorNotifier(DataLoadJob job, String message) {
    // The job is kept so the dialog can name the file that failed.
    this.job = job;
    this.message = message;
  }

  /**
   * See Javadoc in {@link Runnable}
   */
  public void run() {
    // display the error message
    MessageDialog.openError(
        ProfilerUIPlugin.getActiveShell(), 
        NLSMessages.messageTitle, 
        NLS.bind(NLSMessages.importError, DataLoadJob.getPath(job)) 
            + message);
  }
  
}
