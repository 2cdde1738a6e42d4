/*
 * Static helpers that give the profiler's working directory and print a status's message and any
 * attached exception trace to standard output.
 */
package com.zalnoren.profiler;

import org.eclipse.core.runtime.IStatus;

public final class ProfilerUIPlugin {
  
    private ProfilerUIPlugin() {
    }
    
    public static String getProfilerDir() {
        return ".";
    }

    public static void log(IStatus aStatus) {
        System.out.println(aStatus.getMessage());
        // The trace is printed only when the status carries an exception.
        if(aStatus.getException() != null)
            aStatus.getException().printStackTrace(System.out);
    }
}
