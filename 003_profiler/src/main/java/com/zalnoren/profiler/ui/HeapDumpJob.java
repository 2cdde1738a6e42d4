/*
 * Runs as a background job that waits for a heap-dump reader and shows its progress on the job's
 * monitor while the reader runs, polling every 100 ms. The first phase waits with an unknown total
 * until setTotalWork supplies one or the reader stops. The second phase keeps waiting until the
 * reader stops. Cancelling clears the stored monitor, so isCancelled then reports true to the
 * other thread.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that follows the reading of a heap dump and reports its progress
 * to the job's progress monitor.
 */
final class HeapDumpJob extends Job {

  private final ExportTarget   reader;
  /**
   * Kept so isCancelled and getMonitor can reach the monitor of the running job; it is null before
   * run starts and after a cancel.
   */
  private          IProgressMonitor monitor;
  /**
   * Volatile so that a total set by another thread through setTotalWork is seen by the polling
   * loop in run.
   */
  private volatile int totalWork = IProgressMonitor.UNKNOWN;

  HeapDumpJob(final ExportTarget reader) {
    super(NLSMessages.messageTitle);
    this.reader = reader;
}

  public IStatus run(final IProgressMonitor monitor) {
    this.monitor = monitor;
    this.monitor.beginTask(NLSMessages.heapDumpViewProgressMain,
                           IProgressMonitor.UNKNOWN);
    this.monitor.subTask(NLSMessages.heapDumpViewProgressRequest);
    // Leaves this loop once a real total has arrived or the reader has stopped, whichever comes
    // first.
    while ((totalWork == IProgressMonitor.UNKNOWN) && pollReader()) {
      if (this.monitor.isCanceled()) {
        this.monitor = null;
        return Status.CANCEL_STATUS;
      }
    }
    // With debug logging off, the task is restarted so the bar uses the known total instead of
    // UNKNOWN.
    if (!ProfilerLog.isDebugEnabled()) {
      this.monitor.done();
        this.monitor.beginTask(NLSMessages.heapDumpViewProgressMain, totalWork);
    }
    this.monitor.subTask(NLSMessages.heapDumpViewProgressRead);
    while (pollReader()) {
      if (this.monitor.isCanceled()) {
        this.monitor = null;
        return Status.CANCEL_STATUS;
      }
    }
    this.monitor.done();
    return Status.OK_STATUS;
  }

  /**
   * Returns false at once when the reader has stopped; otherwise sleeps 100 ms and returns true,
   * even if the sleep was interrupted.
   */
  private boolean pollReader() {
    if (!reader.isRunning()) {
      return false;
    }
    try {
      Thread.sleep(100);
    } catch (final InterruptedException e) { /* ignore */ }
    return true;
  }

  boolean isCancelled() {
    if (monitor == null || monitor.isCanceled()) {
      return true;
    }
    return false;
  }

  void setTotalWork(final int totalWork) {
    this.totalWork = totalWork;
  }

  void launchInUi() {
    ProfilerUIPlugin.asyncExec(new HeapDumpJobStarter(this));
  }

  static IProgressMonitor getMonitor(final HeapDumpJob from) {
    return from.monitor;
  }
}
