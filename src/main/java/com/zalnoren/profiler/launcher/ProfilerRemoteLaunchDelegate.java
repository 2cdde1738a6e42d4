/*
 * Adapts the remote launch delegate for profiling: agent attachment and runtime-mode selection go
 * to ProfilerLaunchSupport, so a remote launch gets the same connect-map setup, port attribute and
 * "profile" or "profile_jvmti" mode as the JUnit variant.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.tools.rlauncher.delegate.RRLaunchConfigurationDelegate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public final class ProfilerRemoteLaunchDelegate extends RRLaunchConfigurationDelegate {
    
    protected void doAttachAgent(ILaunch launch,
            ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
        ProfilerLaunchSupport.attachAgent(launch, configuration, monitor);
    }

    protected String getMBSRuntimeMode(ILaunchConfiguration configuration,
            String mode) {
        return ProfilerLaunchSupport.getRuntimeMode(configuration, mode);
    }

}
