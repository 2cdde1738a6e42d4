/*
 * Builds the launch dialog tabs for remote Java applications: remote connection, source lookup and
 * common settings, in that order. The mode argument does not change which tabs are created.
 */
package com.zalnoren.profiler.launcher;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

/**
 * Profiling support related tabs for remote java application.
 */
public final class RemoteJavaApplicationTabGroup extends AbstractLaunchConfigurationTabGroup {

    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        setTabs(new ILaunchConfigurationTab[] {
                new RemoteConnectionTab(),
                new SourceLookupTab(),
                new CommonTab() });
    }
}
