/*
 * Handles remote Java launches by running only the finish step of LaunchSupport, with no
 * preparation and no process started here.
 */
package com.zalnoren.profiler.launcher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;

/**
 * Standard Java remote launch (Java Remote Application) handler.
 */
public final class ProfilerJavaRemoteLaunchDelegate extends AbstractJavaLaunchConfigurationDelegate {

    public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // The requested mode is passed through unchanged.
        LaunchSupport.finishLaunch(config, mode, launch, monitor);
    }
}
