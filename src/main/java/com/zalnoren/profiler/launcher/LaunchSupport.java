package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.ProfilerTarget;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.SocketUtil;

final class LaunchSupport {

	/**
	 * Creates a working copy of the passed ILaunchConfiguration with the
	 * profiler port set to a free local port and the connect host set to
	 * localhost.
	 */
	static ILaunchConfigurationWorkingCopy prepareLaunch(
			ILaunchConfiguration original, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		String localhost = "localhost"; //$NON-NLS-1$
		// -1 means no free local port was found.
		int port = SocketUtil.findFreePort();
		if (port == -1) {
			throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin
					.getSymbolicName2(), NLSMessages.noFreeSocket));
		}
       
		ILaunchConfigurationWorkingCopy workingCopy = original
				.copy("profile"); //$NON-NLS-1$
		Map connMap = workingCopy.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				(Map) null);
		if (connMap == null) {
			connMap = new HashMap(2);
			workingCopy.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
					connMap);
		}
		connMap.put("hostname", localhost); //$NON-NLS-1$
		// The free port goes into PROF_PORT, not the connect map "port" entry.
		workingCopy.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", port); //$NON-NLS-1$

		return workingCopy;
	}

	/**
	 * Checks the registration, then starts profiling for the launch using the
	 * host and profiler port of the configuration.
	 */
	static void finishLaunch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Stays null when there is no connect map or no "hostname" entry.
		String host = null;
		int port;

		// A negative status stops the launch. Values from -2147483647 to -2147483645 show a
		// warning dialog and return without an error. Any other negative value fails with code
		// 1000. A non-negative status is passed on to ProfilerTarget.
		int status = LicenseChecker.checkRegistration(ProfilerUIPlugin.getProfilerDir());
		if (status < 0) {
			if (status >= -2147483647
					&& status <= -2147483645) {
				ProfilerUIPlugin
						.runSync(new RegistrationWarning2());
				return;
			}
			throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin
					.getSymbolicName2(), 1000, NLSMessages.versionExpired,
					null));

		}
		Map connMap = configuration.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				(Map) null);
		if (connMap != null) {
			host = (String) connMap.get("hostname"); //$NON-NLS-1$
		}
		// 5115 is the same default the connection tab and ConnectorOption use.
		port = configuration.getAttribute("com.zalnoren.profiler.launcher.PROF_PORT", 5115); //$NON-NLS-1$

		new ProfilerTarget(configuration, host, port, launch,
				monitor, status, LicenseChecker.getRegistrationInfo()).connect();
	}
}
