/*
 * Minimal ILaunch in "profile" mode that holds only a launch configuration and a source locator.
 * It keeps no attributes, debug targets or processes, has no children, and reports itself
 * terminated and not terminable. The constructor passes the new launch to its configuration so
 * that the configuration can initialise the source locator.
 */
package com.zalnoren.profiler.ui;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public final class ProfileLaunch extends PlatformObject implements ILaunch {
    private ILaunchConfiguration configuration;
    private ISourceLocator sourceLocator;

    /**
     * attachSourceLocator runs after the configuration field is set, so it sees a usable launch; a
     * CoreException there is logged as a warning and not thrown.
     */
    ProfileLaunch(ProfileLaunchConfiguration config) {
        configuration = config;
        config.attachSourceLocator(this);
    }

    public ILaunchConfiguration getLaunchConfiguration() {
        return configuration;
    }

    public ISourceLocator getSourceLocator() {
        return sourceLocator;
    }

    public void setSourceLocator(ISourceLocator locator) {
        sourceLocator = locator;
    }

    /**
     * Attributes are not stored: setAttribute discards the value, and getAttribute always returns
     * null.
     */
    public String getAttribute(String name) {
        return null;
    }

    public void setAttribute(String name, String value) {
    }

    public void addDebugTarget(IDebugTarget target) {
    }

    public void removeDebugTarget(IDebugTarget target) {
    }

    public IDebugTarget getDebugTarget() {
        return null;
    }

    public IDebugTarget[] getDebugTargets() {
        return new IDebugTarget[0];
    }

    public void addProcess(IProcess process) {
    }

    public void removeProcess(IProcess process) {
    }

    public IProcess[] getProcesses() {
        return new IProcess[0];
    }

    public Object[] getChildren() {
        return new Object[0];
    }

    public boolean hasChildren() {
        return false;
    }

    public String getLaunchMode() {
        return "profile"; //NON-NLS-1
    }

    public boolean canTerminate() {
        return false;
    }

    /**
     * The launch reads as terminated from creation on; canTerminate is false and terminate does
     * nothing.
     */
    public boolean isTerminated() {
        return true;
    }

    public void terminate() {
    }

    /**
     * ILaunch yields this object and ILaunchConfiguration yields the current configuration; any
     * other type goes to PlatformObject's adapter lookup.
     */
    public Object getAdapter(Class adapter) {
        if (adapter.equals(ILaunch.class)) {
            return this;
        }
        if (adapter.equals(ILaunchConfiguration.class)) {
            return getLaunchConfiguration();
        }

        return super.getAdapter(adapter);
    }

    /**
     * This replaces what both getLaunchConfiguration and the adapter return, and keeps the source
     * locator already set.
     */
    public void setLaunchConfiguration(ILaunchConfiguration configuration) {
        this.configuration = configuration;
    }
}
