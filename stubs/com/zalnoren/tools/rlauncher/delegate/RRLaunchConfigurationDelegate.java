/*
 * Stand-in for the maker's remote launcher (com.zalnoren.tools.rlauncher), which isn't available.
 * It holds only the members that the profiler's ProfilerRemoteLaunchDelegate (004) overrides, and
 * runs a launch through those overrides. No remote runtime is started.
 */
package com.zalnoren.tools.rlauncher.delegate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Remote launch: asks the subclass for the runtime mode, then lets it attach its agent.
 */
public abstract class RRLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		// The maker's launcher starts the remote runtime in this mode; the stand-in has none to start.
		getMBSRuntimeMode(configuration, mode);
		doAttachAgent(launch, configuration, monitor);
	}

	protected abstract void doAttachAgent(ILaunch launch, ILaunchConfiguration configuration,
			IProgressMonitor monitor) throws CoreException;

	protected abstract String getMBSRuntimeMode(ILaunchConfiguration configuration, String mode);
}
