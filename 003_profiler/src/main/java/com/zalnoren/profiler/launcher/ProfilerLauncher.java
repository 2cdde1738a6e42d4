/*
 * Prepares and starts a profiling launch. createFreePortCopy writes hostname localhost into the
 * connect map of a configuration working copy and puts a free socket port in PROF_PORT.
 * launchProfiler checks registration first, then reads those two values back and passes them, with
 * the license code and registration info, to a ProfilerTarget that connects. Without PROF_PORT
 * set, launchProfiler uses port 5115.
 */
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

/**
 * ProfilerUIPlugin helper class which encapsulates information important for the proper 
 * connection of the IDE to the profiled VM.<p>  
 */
/* package */
final class ProfilerLauncher {
        
    static ILaunchConfigurationWorkingCopy createFreePortCopy(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        String host = "localhost"; //$NON-NLS-1$
        // SocketUtil.findFreePort returns -1 when no port is available, and the launch then fails
        // with an error status.
        int port =  SocketUtil.findFreePort();
        if (port == -1) {
            CoreException e = new CoreException(new Status(IStatus.ERROR,
                ProfilerUIPlugin.getSymbolicName2(), NLSMessages.noFreeSocket));
            throw e;
        }
        
        // The edits go to this working copy, named profile, not to the passed configuration.
        ILaunchConfigurationWorkingCopy copy = configuration.copy("profile"); //$NON-NLS-1$
        // set the connection information
        Map connectMap = copy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
        // When there is no connect map yet, an empty one is created and attached.
        if (connectMap == null) {
            connectMap = new HashMap(2);
            copy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap);
        } 
        connectMap.put("hostname", host); //$NON-NLS-1$
        // launchProfiler reads this port back.
        copy.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", port); //$NON-NLS-1$
        return copy;
    }
    
    static void launchProfiler(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // A negative code stops the launch; zero or positive codes are passed on to
        // ProfilerTarget.
        final int licenseCode = LicenseChecker.checkRegistration(ProfilerUIPlugin.getProfilerDir());
        if (licenseCode < 0) { //The launch has been terminated
            // The three codes from -Integer.MAX_VALUE to -Integer.MAX_VALUE + 2 show the warning
            // dialog asynchronously and return without error or target; any other negative code
            // fails with status code 1000.
            if (licenseCode >= -Integer.MAX_VALUE && licenseCode <= -Integer.MAX_VALUE + 2) {
                ProfilerUIPlugin.runAsync(new ExpiredWarningTask());
            } else {                
                throw new CoreException(new Status(IStatus.ERROR,
                                                   ProfilerUIPlugin.getSymbolicName2(),
                                                   1000,
                                                   NLSMessages.versionExpired,
                                                   null));
            }
            return;
        }
        
        Map connectMap = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
        // host stays null when the configuration has no connect map.
        String host = (connectMap != null) ? (String) connectMap.get("hostname") //$NON-NLS-1$ 
                                       : null;
        int port = configuration.getAttribute("com.zalnoren.profiler.launcher.PROF_PORT", 5115); //$NON-NLS-1$
        
        ProfilerTarget profilerTarget = new ProfilerTarget(configuration, host, port, launch, monitor, licenseCode, LicenseChecker.getRegistrationInfo());
        profilerTarget.connect();
    }    
}
