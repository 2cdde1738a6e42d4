/*
 * LaunchConfiguration built from a name that can initialise a ProfileLaunch's source locator,
 * logging any CoreException as a warning instead of passing it on.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.internal.core.LaunchConfiguration;

final class ProfileLaunchConfiguration extends LaunchConfiguration {

    ProfileLaunchConfiguration(String name) throws CoreException {
        super(name);
    }

    protected void attachSourceLocator(ProfileLaunch launch) {
        try {
            super.initializeSourceLocator(launch);
        } catch (CoreException e) {
            ProfilerUtils.warning("ProfileLaunchConfiguration.attachSourceLocator", e.getMessage(), e);
        }
    }
}
