/*
 * Prepares an OSGi framework launch for profiling by writing profiler settings into the working
 * copy that LaunchSupport.prepareLaunch returns, before the inherited launch reads them. The
 * environment, VM arguments and bootstrap attribute are each computed and stored in turn. The base
 * delegate then runs in run mode, and LaunchSupport finishes with the requested mode.
 */
package com.zalnoren.profiler.launcher;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.pde.internal.launching.launcher.LaunchArgumentsHelper;
import org.eclipse.pde.internal.launching.launcher.VMHelper;
import org.eclipse.pde.launching.OSGiLaunchConfigurationDelegate;

/**
 * Profiling support delegate for the launch configuration on OSGi-based application.
 */
public final class ProfilerOSGiLaunchDelegate extends OSGiLaunchConfigurationDelegate {

    public void launch( ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        final ILaunchConfigurationWorkingCopy workingCopy = LaunchSupport.prepareLaunch(config, mode, launch, monitor);

        // helps us to control the environment variables of the launched process (LaunchManager)
        // 1. env vars are resolved via the LaunchManager
        final String[] environment = resolveEnvironment(workingCopy);
        // Each entry is split at its first '=', so "A=b=c" gives key "A" and value "b=c"; entries
        // without '=' are dropped, and a later duplicate name replaces an earlier one.
        final Map envMap = new HashMap();
        for (int i = 0; i < environment.length; i++) {
            final int index = environment[i].indexOf('=');
            if (index != -1) {
                envMap.put(environment[i].substring(0, index), environment[i].substring(index + 1));
            }
        }
        // 2. env vars are then stored in the working copy, replacing the native environment
        workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, envMap);
        // The map was built from the fully resolved environment, so it is complete on its own once
        // append is turned off.
        workingCopy.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, false);

        // manipulation of the VM args
        final String vmArguments = buildVMArguments(workingCopy);
        workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments);

        // A missing bootstrap attribute is read as an empty string before the API jar path is
        // appended.
        final String bootstrap = workingCopy.getAttribute("bootstrap", "");
        workingCopy.setAttribute("bootstrap", ProfilerLaunchHelper.appendApiJarPath(bootstrap));

        // All attributes must be set before this call, because the base delegate reads them from
        // the working copy.
        super.launch(workingCopy, ILaunchManager.RUN_MODE, launch, monitor);
        LaunchSupport.finishLaunch(workingCopy, mode, launch, monitor);
    }

    private static String[] resolveEnvironment(ILaunchConfiguration config) throws CoreException {
        // Yields name=value strings: the resolved environment from the launch manager for this
        // configuration, plus the profiler entries.
        return ProfilerLaunchHelper.addProfilerEnvironment(config, DebugPlugin.getDefault().getLaunchManager().getEnvironment(config));
    }

    private static String buildVMArguments(ILaunchConfiguration workingCopy) throws CoreException {
        final IVMInstall vmh = VMHelper.createLauncher(workingCopy);
        return ProfilerLaunchHelper.buildVmArguments(workingCopy, vmh, LaunchArgumentsHelper.getUserVMArguments(workingCopy));
    }
}
