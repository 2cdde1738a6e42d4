/*
 * Declares the contract for a profiled target. It inherits disconnect, suspend/resume and
 * terminate control from the Eclipse debug model. On top of that it adds queries about connection
 * and dump state, recording control, sample, range and mode settings, and export of the collected
 * data. ViewController.setTarget takes this type. Each of the three export methods takes
 * PrintOptions and an IProgressMonitor and returns a String.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.core.model.ITerminate;

public interface ExportTarget extends IDisconnect, ISuspendResume, ITerminate {

    void reset();
    boolean isStandalone();
    boolean isConnecting();
    boolean isRecording();
    boolean isHeapDumping();
    boolean isMonitorsDumping();
    ILaunch getLaunch();
    String getHostName();
    
    InstructionVisitor getModel();

    ProfileSession getStatistics();
    void setTargetName(final String name);

    String getName();
    String getAddress();
    int getPort();
    int getSampleRate();
    
    void refreshAll();
    boolean isEventEnabled(int event);
    void startRecording();
    void continueRecording();
    void pause();
    void setRange(byte option, byte option2);
    void setMode(byte option);
    void recordSample(int cmd, int value, int count);
    void clearData();
    String exportData(PrintOptions options, IProgressMonitor monitor);
    String exportXml(PrintOptions options, IProgressMonitor monitor);
    String exportText(PrintOptions options, IProgressMonitor monitor);
    boolean isTempsKept();
    void setTempsKept(boolean enabled);
}
