/*
 * Stand-in for the maker's remote JUnit launcher (com.zalnoren.tools.tee, part of the maker's remote
 * launcher), which isn't available. It holds only the members that the profiler's
 * ProfilerJUnitRemoteLaunchDelegate (004) overrides, and runs a launch through those overrides.
 * No remote runtime is started and no tests are run.
 */
package com.zalnoren.tools.tee.delegate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Remote JUnit launch: asks the subclass for the runtime mode, then lets it attach its agent.
 */
public abstract class JUnitLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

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
