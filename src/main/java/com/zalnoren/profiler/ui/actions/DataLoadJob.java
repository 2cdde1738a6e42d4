package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.HeapDumpReader;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;

/**
 * The process of the loading the session information from a file.
 *
 */
public final class DataLoadJob extends Job {
	
	/**
	 * The name of the file from where to load the data.
	 */
	private final String path;
	
	/**
	 * Creates and initializes the data loading process.
	 * 
	 * @param path the name of the file from where to load the data
	 */
	public DataLoadJob(String path) {
		super(NLSMessages.messageTitle);
		this.path = path;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public IStatus run(IProgressMonitor monitor) {
	  
	  // Earlier imported launches are cleared before a new file is read.
	  ProcessView.removeOldLaunches();
	  
	  ProfilerTarget document = null;
		try {
		  
	    // Counters are read before the import and written afterwards under "IMPORT_DATA", so the
	    // recorded values cover the import itself.
	    long[] counters = ProfilerUtils.readCounters(true);
	    
	    // import the data                
	    document = importData(path, monitor);
	    
      ProfilerUtils.writeCounters("IMPORT_DATA", counters);
      
		} catch (Throwable t) {
			// don't report OperationCanceledException
			if (!(t instanceof OperationCanceledException)) {
        // Cancellation is silent. Any other failure is logged and shown to the user in an error
        // dialog.
        ProfilerUtils.error("DataLoadProgress.loadData", "Import profiler data failed", t); //$NON-NLS-1$ //$NON-NLS-2$
        
	      String message = t.getLocalizedMessage();
	      // Some throwables have no message, so the class name and text from toString() are shown
	      // instead.
	      if (message == null) {
	        message = t.toString();
	      }
	      
        // runSync blocks the job until the error dialog is handled on the UI thread.
        ProfilerUIPlugin.runSync(new LoadErrorNotifier(this, message));
			}
		}

		// A null document means the import failed or was cancelled, and the job reports cancel
		// status in both cases.
		if (document == null) {
      return Status.CANCEL_STATUS;
    } 
		
		document.initialize();
		return Status.OK_STATUS;
	}
	
	 /**
   * Reads the session data from the specified stream and creates a corresponding
   * document containing the session.
   * Read errors such as IOException or DataFormatException are rethrown unchanged.
   * 
   * @param path path to the file with the data
   * @param task reference to the progress monitor to use for reporting progress and for detecting cancellation,
   *        or null if cancellation is not supported
   * @return the generated document
   */
  public static ProfilerTarget importData(String path, IProgressMonitor task) {
    try {
      // Errors are not wrapped. The outer catch rethrows them unchanged, even though the method
      // declares no checked exceptions.
      ZipInputStream in = null;
      DataInputStream is = null;
      File previousLaunch = null;
      boolean newPath = false;

      try {
        in = new ZipInputStream(new FileInputStream(path));

        // the data must be stored in the expected zip entry
        ZipEntry zipEntry = in.getNextEntry();
        // Only the first entry is read. A file whose first entry has a different name is rejected
        // as a format error.
        if (zipEntry == null || !zipEntry.getName().equals("JProfilerData")) { //$NON-NLS-1$
          throw new DataFormatException(NLSMessages.importErrorEntry);
        }
        is = new DataInputStream(new BufferedInputStream(in));

        // check for backward compatible
        int version = is.readInt();

        String oldSnapshotName;
        String launchConfigurationContent;
        // Versions up to 65540 carry no snapshot name or launch configuration, so a placeholder
        // name and a minimal local Java launch are used.
        if (version <= 65540) {
          oldSnapshotName = "OldFormatData"; //$NON-NLS-1$
          launchConfigurationContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
                                       "<launchConfiguration type=\"org.eclipse.jdt.launching.localJavaApplication\">" + //$NON-NLS-1$
                                       "<stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" value=\"\"/>" + //$NON-NLS-1$
                                       "</launchConfiguration>"; //$NON-NLS-1$
        } else {
          // read old snapshot name
          oldSnapshotName = is.readUTF();
          // read launch configuration content
          launchConfigurationContent = is.readUTF();
        }
        
        // Computes a free name first. For example, if "Snap.launch" exists, the name becomes
        // "Snap1/Snap.launch"; newPath then records that a subdirectory was created.
        String launchName = uniqueLaunchPath(oldSnapshotName);
        newPath = !launchName.equals(launchFileName(oldSnapshotName));
        // The launch file exists only while the document is built. It is deleted in the finally
        // block below.
        previousLaunch = writeLaunchFile(launchName, launchConfigurationContent);
        
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
        // The document refers to the launch by its relative path under the launches directory.
        sb.append("<launchConfiguration local=\"true\" path=\"").append(launchName).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        ProfilerTarget doc = new ProfilerTarget(sb.toString(), path);
        ProfileSession session = doc.getStatistics();

        // Settings are applied before the data is read, so the readers see them.
        session.setItems(ProfilerTarget.getFilters(true));
        session.setFrames(ProfilerTarget.getFilters(false));

        // The same version threshold as above selects the reader. Both readers receive the monitor
        // for progress and cancellation.
        if (version <= 65540) {
          // read old format
          HeapDumpReader.read(is, version, session, task);
        } else {
          // read new format
          ProfilerDataSerializer.importData(is, version, session, task);
        }

        return doc;
      } finally {
        // The streams are closed on every path. Close failures are ignored so they cannot hide the
        // original error.
        if (is != null) {
          try {
            is.close();
          } catch (IOException ignored) {
          }
        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignored) {
          }
        }
        // The temporary launch file is removed even after a failure. Its subdirectory is removed
        // only when uniqueLaunchPath created one.
        if (previousLaunch != null) {
        	File dir = previousLaunch.getParentFile();
          previousLaunch.delete();
          if (newPath) {
            dir.delete();
          }
        }
      }
    } catch (Throwable t) {
      // Rethrows the original throwable unchanged, including checked ones such as IOException.
      throw rethrow(t);
    }
  }

  /**
   * Writes old saved launch file in the ".launches" directory under the debug plug-in state location.
   * 
   * @param launchName the name of the loading snapshot
   * @param launchConfiguration content file launch configuration
   * @return  abstract file of created launch configuration file
   */
  private static File writeLaunchFile(String launchName, String launchConfiguration) throws IOException {
    File dir = DebugPlugin.getDefault().getStateLocation().append(".launches").toFile(); //$NON-NLS-1$
    File file = new File(dir, launchName);
    // The snapshot name comes from the file, so the resolved path is checked before writing.
    checkLaunchFile(dir, file);
    
    FileWriter fw = null;
    try {
      fw = new FileWriter(file);
      // The file is flushed and closed before the path is returned, so the document can read it.
      fw.write(launchConfiguration, 0, launchConfiguration.length());
      fw.flush();
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException ignored) {}
      }
    }
    return file;
  }

  /**
   * Finds the filename of the current snapshot and add postfix if the filename already exists in the
   * ".launches" directory under the debug plug-in state location.
   * 
   * @param oldSnapshotName the name of the loading snapshot
   * @return the name of the snapshot file with the default "launch" extension.
   */
  private static String uniqueLaunchPath(String oldSnapshotName) {
    File dir = DebugPlugin.getDefault().getStateLocation().append(".launches").toFile(); //$NON-NLS-1$
    String fileName = launchFileName(oldSnapshotName);
    File file = new File(dir, fileName);
    // Every candidate, including each suffixed one, must resolve inside the launches directory.
    checkLaunchFile(dir, file);
    int suffix = 0;
    // Suffixes count up from 1 until an unused path is found.
    while (file.exists()) {
      suffix++;
      fileName = new StringBuffer(oldSnapshotName).append(suffix).append("/").append(launchFileName(oldSnapshotName)).toString(); //$NON-NLS-1$
      file = new File(dir, fileName);
      checkLaunchFile(dir, file);
    }
    // Creates the numbered subdirectory when a suffix was needed.
    file.getParentFile().mkdirs();
    return fileName;
  }

  /**
   * Provides the "launch" extension of a given file name.
   * 
   * @param name the name of a snapshot file
   * @return the name of the snapshot file with the default "launch" extension.
   */
  private static String launchFileName(String name) {
    return new StringBuffer(name).append(".launch").toString(); //$NON-NLS-1$
  }

  /**
   * Ensures that the given launch file lies inside the given launches directory.
   *
   * @param dir the launches directory
   * @param file the launch file
   */
  private static void checkLaunchFile(File dir, File file) {
    boolean inside;
    try {
      // The trailing separator keeps a sibling such as ".launches2" from passing the prefix test.
      String base = dir.getCanonicalPath() + File.separator;
      inside = file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as outside the directory.
      inside = false;
    }
    if (!inside) {
      // Rejection is reported as a format error, so the import fails like a malformed file.
      throw rethrow(new DataFormatException(NLSMessages.importErrorEntry));
    }
  }
  
  /**
   * Provides the name of the file to load the data from
   * 
   * @return the name of the file
   */
  static String getPath(DataLoadJob job) {
    return job.path;
  }

  /**
   * Throws the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets checked throwables pass undeclared. The declared return value is
    // never produced.
    throw (T) thrown;
  }
  
}
