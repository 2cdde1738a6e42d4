/*
 * Imports a saved profile archive in a background job. run clears old launches, times importData
 * with the profiler counters and, on success, initializes the new ProfilerTarget; failures other
 * than cancellation are logged and shown through ImportErrorNotifier. importData reads a version,
 * launch data and profile data from the archive's first zip entry. It writes a launch file under
 * the debug plugin's .launches directory so the target can be built from it, and deletes that file
 * again before returning.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.data.ExportCancelledException;
import com.zalnoren.profiler.data.LegacyProfileReader;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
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

public final class ImportDataJob extends Job {

    private final String fileName;

    public ImportDataJob(String fileName) {
        super(NLSMessages.messageTitle);

        this.fileName = fileName;
    }

    public IStatus run(IProgressMonitor monitor) {
        ProcessView.autoRemoveOldLaunches();
        
        ProfilerTarget target = null;
        
        try {
            // These counters are the baseline for the IMPORT_DATA record; a failing import skips
            // writing it.
            long[] start = ProfilerUtils.readCounters(true);
            
            target = importData(fileName, monitor);
            
            ProfilerUtils.writeCounters("IMPORT_DATA", start);
        } catch (Throwable t) {
            // ExportCancelledException means the user cancelled and stays silent; any other
            // Throwable, errors included, is logged and shown in a dialog.
            if (!(t instanceof ExportCancelledException)) {
                ProfilerUtils.error("DataLoadProgress.loadData", "Import profiler data failed", t);
                
                String errorText = t.getLocalizedMessage();

                // getLocalizedMessage may be null, so toString supplies at least the exception
                // class name.
                if (errorText == null) {
                    errorText = t.toString();
                }

                ProfilerUIPlugin.runSync(new ImportErrorNotifier(this, errorText));
            }
        }

        // A null target means the import failed or was cancelled; only a successful import reaches
        // initialize.
        if (target == null) {
            return Status.CANCEL_STATUS;
        }

        target.initialize();
        
        return Status.OK_STATUS;
    }

    public static ProfilerTarget importData(String fileName,
        final IProgressMonitor monitor) throws Exception {
        
        ZipInputStream zipStream = null;
        DataInputStream dataStream = null;
        File launchFile = null;
        boolean tmpDir = false;

        try {
            zipStream = new ZipInputStream(new FileInputStream(fileName));
            ZipEntry entry = zipStream.getNextEntry();

            // Only the first entry is read and it must be named JProfilerData, otherwise
            // DataFormatException is thrown before any launch file is written.
            if ((entry == null) ||
                !entry.getName().equals("JProfilerData")) {
            	
                throw new DataFormatException(NLSMessages
                    .importErrorEntry);
            }
            
            dataStream = new DataInputStream(
                new BufferedInputStream(zipStream));
            int version = dataStream.readInt();
            String launchName;
            String launchConfig;

            // Versions up to 65540 carry no launch data, so a fixed name and a minimal local Java
            // application configuration stand in; newer versions store both as UTF strings after
            // the version.
            if (version <= 65540) {
                launchName = "OldFormatData";
                launchConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<launchConfiguration type=\"org.eclipse.jdt.launching.localJavaApplication\"><stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" value=\"\"/></launchConfiguration>";
            } else {
                launchName = dataStream.readUTF();
                launchConfig = dataStream.readUTF();
            }

            String launchPath = uniqueLaunchName(launchName);
            // tmpDir is true when uniqueLaunchName had to pick a numbered subdirectory, which the
            // finally block then removes as well.
            tmpDir = !launchPath
                .equals(getLaunchFileName(launchName));
            launchFile = writeLaunchFile(launchPath, launchConfig);
        	
            // The target gets a configuration referring to the written launch file by its path
            // relative to .launches, not the stored configuration text.
            launchConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            	+ "<launchConfiguration local=\"true\" path=\"" 
            	+ launchPath + "\"/>\n";

            ProfilerTarget target = new ProfilerTarget(launchConfig, fileName);
            ProfileData profilerData = target.getProfilerData();

            profilerData.setIncludeFilters(ProfilerTarget.getFilters(true));
            profilerData.setExcludeFilters(ProfilerTarget.getFilters(false));
            
            // The same version threshold as above chooses the legacy reader or the current
            // serializer for the rest of the stream.
            if (version <= 65540) {
                LegacyProfileReader.read(dataStream, version,
                    profilerData, monitor);
            } else {
                ProfilerDataSerializer.importData(dataStream,
                    version, profilerData, monitor);
            }

            return target;
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ioex) {
                    // ignore
                }
            }

            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException ioex) {
                    // ignore
                }
            }

            // The launch file is deleted whether the import succeeded or not; File.delete removes
            // the numbered directory only if it is empty by then.
            if (launchFile != null) {
                File temp = launchFile.getParentFile();

                launchFile.delete();

                if (tmpDir) {
                    temp.delete();
                }
            }
        }
    }

    /**
     * Writes config into the named file under .launches, throwing IOException for any name whose
     * canonical path is outside that directory.
     */
    private static File writeLaunchFile(String name, String config) throws IOException {
        File dir = 
            DebugPlugin.getDefault().getStateLocation()
                .append(".launches").toFile();

        File launchFile = new File(dir, name);
        if (!isInLaunchDir(dir, launchFile)) {
            throw new IOException(name);
        }
        FileWriter launchWriter = null;
        
        try {
    		launchWriter = new FileWriter(launchFile);
    		launchWriter.write(config, 0, config.length());
    		launchWriter.flush();
        } finally {
            if (launchWriter != null) {
                try {
                    launchWriter.close();
                } catch (IOException ioex) {
                    // ignore
                }
            }
        }
        return launchFile;
	}

    /**
     * Returns a free path relative to .launches: base.launch, else base1/base.launch,
     * base2/base.launch and so on. For base App with App.launch and App1/App.launch present the
     * result is App2/App.launch. The parent directory is created before returning.
     */
    private static String uniqueLaunchName(String base) {
		File dir = 
            DebugPlugin.getDefault().getStateLocation()
                .append(".launches").toFile();

        String fileName = getLaunchFileName(base);
		File launchFile = new File(dir, fileName);
        int num = 0;
        
        while (launchFile.exists()) {
            num++;
            fileName = new StringBuffer(String.valueOf(base)).append(num).append('/')
                .append(getLaunchFileName(base)).toString();
            launchFile = new File(dir, fileName);
        }
        
        if (!isInLaunchDir(dir, launchFile)) {
            throw new IllegalArgumentException(fileName);
        }
        
        launchFile.getParentFile().mkdirs();
        
		return fileName;
	}

    /**
     * Appending the separator means a sibling such as .launchesX, or the directory itself, does
     * not count as inside; a failed canonicalization counts as outside.
     */
    private static boolean isInLaunchDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException ioex) {
            return false;
        }
    }

    private static String getLaunchFileName(String launchName) {
		return new StringBuffer(String.valueOf(launchName)).append(".launch").toString();
	}

    /**
     * Gives ImportErrorNotifier access to the private file name.
     */
    static String getFileName(ImportDataJob job) {
        return job.fileName;
    }

}
