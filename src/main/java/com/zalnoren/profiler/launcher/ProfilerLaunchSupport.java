/*
 * Prepares a profiling launch: attachAgent works on a copy of the configuration, fills in the
 * connect map's host, reads its port, stores that port under a profiler attribute and hands the
 * copy to LaunchSupport to finish. Nothing is done when the launch already has a profile target
 * that is recording. getRuntimeMode picks the mode string from whether the configuration uses the
 * JVMTI interface.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

final class ProfilerLaunchSupport {
    
    public static void attachAgent(ILaunch launch,
            ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
        ProfilerTarget session = ProcessView.findProfileTarget(launch);
        if (session != null && session.isRecording()) {
            return;
        }
        // Edits go to a working copy named "profile" rather than to the passed configuration.
        ILaunchConfigurationWorkingCopy wc = configuration.copy("profile");
        
        Map connectMap = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, 
                (Map)null);
        
        if (connectMap == null) {
            connectMap = new HashMap(2);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap);
        }
        // the remote transport id doubles as the host name when none is set
        String hostValue = wc.getAttribute("mtoolkit.rlauncher.transport.id", (String) null);
        // An existing hostname is kept; the transport id, which may be null, is only a fallback.
        if (connectMap.get("hostname") == null) {
            connectMap.put("hostname", hostValue);
        }
        // Port 5115 is used when the map has no port, holds a non-String value, or holds a string
        // like "abc" that fails to parse.
        int port = 5115;
        Object portString = connectMap.get("port");
        if (portString instanceof String) {
            try {
                port = Integer.parseInt((String) portString);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        wc.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", port);
        LaunchSupport.finishLaunch(wc, "profile", launch, monitor);
    }
    
    public static String getRuntimeMode(ILaunchConfiguration configuration,
            String mode) {
        boolean isJVMTI = ProfilerLaunchHelper.isJvmtiInterface(configuration, null);
        return isJVMTI ? "profile_jvmti" : "profile";
    }

}
