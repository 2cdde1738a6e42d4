/*
 * Checked exception that wraps an IStatus, which supplies both its message and its cause.
 */
package org.eclipse.core.runtime;

import java.io.PrintStream;
import java.io.PrintWriter;

public class CoreException extends Exception
{
  private static final long serialVersionUID = 1L;

  private IStatus          status;

  public CoreException(IStatus aStatus)
  {
    // aStatus must be non-null, because its message is read before the status is stored.
    super(aStatus.getMessage());
    status = aStatus;
  }

  public Throwable getCause()
  {
    return status.getException();
  }

  public final IStatus getStatus()
  {
    return status;
  }

  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintStream printstream)
  {
    // Holding the stream's lock keeps the whole trace together against other writers that lock the
    // same stream.
    synchronized (printstream)
    {
      super.printStackTrace(printstream);
    }
  }

  public void printStackTrace(PrintWriter printwriter)
  {
    synchronized (printwriter)
    {
      super.printStackTrace(printwriter);
    }
  }
}
