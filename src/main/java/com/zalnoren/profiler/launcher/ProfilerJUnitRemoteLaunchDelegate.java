/*
 * Adapts the JUnit launch delegate for profiling by handing agent attachment and runtime-mode
 * selection to ProfilerLaunchSupport, which the remote delegate shares.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.tools.tee.delegate.JUnitLaunchConfigurationDelegate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public final class ProfilerJUnitRemoteLaunchDelegate extends
		JUnitLaunchConfigurationDelegate {

	protected void doAttachAgent(ILaunch launch,
			ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
		ProfilerLaunchSupport.attachAgent(launch, configuration, monitor);
	}

	/**
	 * The mode argument is passed through, but the shared helper decides from the configuration
	 * alone.
	 */
	protected String getMBSRuntimeMode(ILaunchConfiguration configuration,
			String mode) {
		return ProfilerLaunchSupport.getRuntimeMode(configuration, mode);
	}
}
