/*
 * Adapts the standard JDT Java application launch for profiling. The launch method runs the
 * inherited launch on the configuration that LaunchSupport prepared, then lets LaunchSupport
 * finish. The three hooks add profiler environment entries, VM arguments and the API jar.
 */
package com.zalnoren.profiler.launcher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.JavaLaunchDelegate;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Profiling support delegate for the launch configuration on normal java-based application.
 */
public final class ProfilerJavaLaunchDelegate extends JavaLaunchDelegate {

    public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        config = LaunchSupport.prepareLaunch(config, mode, launch, monitor);
        // Passing run mode keeps the base delegate on its normal run path; the requested mode is
        // handed to finishLaunch.
        super.launch(config, ILaunchManager.RUN_MODE, launch, monitor);
        LaunchSupport.finishLaunch(config, mode, launch, monitor);
    }

    public String[] getEnvironment(ILaunchConfiguration config) throws CoreException {
        return ProfilerLaunchHelper.addProfilerEnvironment(config, super.getEnvironment(config));
    }

    public String getVMArguments(ILaunchConfiguration config) throws CoreException {
        // The VM install passed here is the one configured for this launch, as computed by
        // JavaRuntime.
        return ProfilerLaunchHelper.buildVmArguments(config, JavaRuntime.computeVMInstall(config), super.getVMArguments(config));
    }

    public String[] getClasspath(ILaunchConfiguration config) throws CoreException {
        return ProfilerLaunchHelper.appendApiJar(super.getClasspath(config));
    }
}
