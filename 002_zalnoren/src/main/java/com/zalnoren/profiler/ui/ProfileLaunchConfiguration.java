package com.zalnoren.profiler.ui;

import org.eclipse.debug.internal.core.LaunchConfiguration;

/**
 * Exposes the source-locator setup of the platform configuration to ProfileLaunch.
 */
final class ProfileLaunchConfiguration extends LaunchConfiguration {

    ProfileLaunchConfiguration(String name) {
        super(name);
    }

    protected void attachSourceLocator(ProfileLaunch launch) {
        super.initializeSourceLocator(launch);
    }
}
