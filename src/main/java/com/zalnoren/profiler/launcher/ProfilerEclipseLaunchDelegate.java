/*
 * Adapts the PDE Eclipse application launch so the started workbench runs with profiler settings.
 * The launch method wraps the inherited launch between the prepare and finish steps of
 * LaunchSupport. The overridden environment, VM argument and classpath hooks are queried by the
 * inherited launch, and they add profiler environment entries, profiler VM arguments and an API
 * jar.
 */
package com.zalnoren.profiler.launcher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.pde.internal.launching.launcher.LaunchArgumentsHelper;
import org.eclipse.pde.internal.launching.launcher.VMHelper;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

/**
 * Profiling support delegate for the launch configuration on Eclipse application.
 */
public final class ProfilerEclipseLaunchDelegate extends EclipseApplicationLaunchConfiguration {

    public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        config = LaunchSupport.prepareLaunch(config, mode, launch, monitor);
        // The base delegate always gets run mode; only LaunchSupport sees the requested mode.
        super.launch(config, ILaunchManager.RUN_MODE, launch, monitor);
        LaunchSupport.finishLaunch(config, mode, launch, monitor);
    }

    public String[] getEnvironment(ILaunchConfiguration config) throws CoreException {
        return ProfilerLaunchHelper.addProfilerEnvironment(config, super.getEnvironment(config));
    }

    public String[] getVMArguments(ILaunchConfiguration config) throws CoreException {
        // Starts from the user's VM arguments rather than the inherited result, then splits the
        // built string into an array with no program arguments.
        final String argsString = ProfilerLaunchHelper.buildVmArguments(config, VMHelper.createLauncher( config), LaunchArgumentsHelper.getUserVMArguments(config));
        return new ExecutionArguments(argsString, "").getVMArgumentsArray();
    }

    public String[] getClasspath(ILaunchConfiguration config) throws CoreException {
        return ProfilerLaunchHelper.appendApiJar(super.getClasspath(config));
    }
}
