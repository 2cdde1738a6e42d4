package com.zalnoren.profiler.launcher;

import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * A launch configuration tab that chooses the profiling interface itself. When the launch dialog
 * holds such a tab, the profiler options tab leaves out its own interface selection.
 */
public interface ProfilerLaunchTab extends ILaunchConfigurationTab {
}
