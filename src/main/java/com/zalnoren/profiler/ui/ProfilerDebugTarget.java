/*
 * Adapts a ProfilerTarget to the Eclipse debug model so a launch can list it as a debug target.
 * The name and the terminate, disconnect and suspend/resume queries and actions are forwarded to
 * the model. Threads, breakpoints and memory retrieval are unsupported, so those methods return
 * empty, false or null or do nothing. The launch serves getLaunch and supplies the process.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * Debug target that delegates its state and control to the profile document.
 */
final class ProfilerDebugTarget extends PlatformObject implements
		IDebugTarget {

	private final ILaunch launch;
	private final ProfilerTarget model;

	ProfilerDebugTarget(ILaunch launch, ProfilerTarget model) {
		this.launch = launch;
		this.model = model;
	}

	public String getName() {
		return model.getName();
	}

	/**
	 * The launch's first process, or null when it has none.
	 */
	public IProcess getProcess() {
		IProcess[] processes = launch.getProcesses();
		if (processes.length > 0) {
			return processes[0];
		}
		return null;
	}

	public boolean hasThreads() {
		return false;
	}

	public IThread[] getThreads() {
		return new IThread[0];
	}

	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	public IDebugTarget getDebugTarget() {
		return this;
	}

	public ILaunch getLaunch() {
		return launch;
	}

	/**
	 * The model identifier is the plugin name returned by ProfilerUIPlugin.getSymbolicName2.
	 */
	public String getModelIdentifier() {
		return ProfilerUIPlugin.getSymbolicName2();
	}

	public boolean canTerminate() {
		return model.canTerminate();
	}

	public boolean isTerminated() {
		return model.isTerminated();
	}

	public void terminate() throws DebugException {
		model.terminate();
	}

	public boolean canDisconnect() {
		return model.canDisconnect();
	}

	public boolean isDisconnected() {
		return model.isDisconnected();
	}

	public void disconnect() throws DebugException {
		model.disconnect();
	}

	public boolean canResume() {
		return model.canResume();
	}

	public boolean canSuspend() {
		return model.canSuspend();
	}

	public boolean isSuspended() {
		return model.isSuspended();
	}

	public void resume() throws DebugException {
		model.resume();
	}

	public void suspend() throws DebugException {
		model.suspend();
	}

	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	public boolean supportsStorageRetrieval() {
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return null;
	}

	/**
	 * Code holding only this debug target gets the ProfilerTarget by asking for
	 * ProfilerTarget.class; any other type goes to the platform adapter lookup.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == ProfilerTarget.class) {
			return model;
		}
		return super.getAdapter(adapter);
	}
}
