/*
 * Represents one profiled application inside the Eclipse workbench. It either connects to a
 * launched JVM over a named pipe or socket connection, or wraps profiler data loaded from disk.
 * After connect(), onStart sends the initial configuration commands through the connection's
 * InstructionVisitor. Agent events then arrive through onEvent, onProgress, onStep and the range
 * callbacks; these update the shared ProfileSession, drive dumps and refresh the profiler views. A
 * static current target decides which target the views show, and updateView, updateViewWithState
 * and showView do nothing for any other target. Command and export methods send instructions back
 * or write the session to files.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.comm.SocketServer;
import com.zalnoren.profiler.comm.NamedPipeServer;
import com.zalnoren.profiler.io.Connection;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.model.ProfilerStore;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.dump.DumpRecord;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.records.IdTriple;
import com.zalnoren.profiler.records.IntRecord;
import com.zalnoren.profiler.records.ClassLoaderRecord;
import com.zalnoren.profiler.records.MethodEvent;
import com.zalnoren.profiler.records.FlagRecord;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.vm.VmPoint;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.launcher.ProfilerLaunchHelper;
import com.zalnoren.profiler.ui.preferences.ProfilerFiltersPreferencePage;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;
import com.zalnoren.profiler.ui.views.BundlesCpuCallTreeView;
import com.zalnoren.profiler.ui.views.BundlesMemCallTreeView;
import com.zalnoren.profiler.ui.views.BundlesView;
import com.zalnoren.profiler.ui.views.ClassView;
import com.zalnoren.profiler.ui.views.CpuCallTreeView;
import com.zalnoren.profiler.ui.views.CpuHotSpotsView;
import com.zalnoren.profiler.ui.views.HeapDumpView;
import com.zalnoren.profiler.ui.views.MemCallTreeView;
import com.zalnoren.profiler.ui.views.MemHotSpotsView;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;
import com.zalnoren.profiler.ui.views.ObjectView;
import com.zalnoren.profiler.ui.views.ViewUpdateScheduler;
import com.zalnoren.profiler.ui.views.ThreadsView;
import com.zalnoren.profiler.ui.views.VMInfoView;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the agent callbacks of ProgressListener and the ExportTarget operations used by
 * views; extends PlatformObject so getAdapter can expose the launch.
 */
public final class ProfilerTarget extends PlatformObject
	implements ProgressListener, ExportTarget {
	/**
	 * The target the profiler views currently show; both constructors assign it, and setCurrent,
	 * onStart and reset change it. Being static, it is shared by all targets, so the last one
	 * constructed or selected wins.
	 */
	private static ProfilerTarget current;
	
	private final ILaunch launch;
	private final String hostName;
	private final int port;
	/**
	 * True when no address was given, so waitForConnection waits for the profiled process to
	 * report its address instead of sending one; it also makes disconnectTarget ask for
	 * confirmation.
	 */
	private final boolean hasNoAddress;
	private final int stackDepth;
	/**
	 * Feature switches read once from the launch configuration; onStart sends an enable command
	 * for each one that is set, in the order memory, CPU, VM, threads.
	 */
	private final boolean memoryEnabled;
	private final boolean cpuEnabled;
	private final boolean vmEnabled;
	private final boolean threadsEnabled;
	/**
	 * Enabled triggers from loadTriggers, or null when the configuration lists none; onStart sends
	 * each to the agent.
	 */
	private final List triggers; // of MethodEvent
	/**
	 * When positive, onStart also sends the restrictions of listener, so listener must be non-null
	 * in that case.
	 */
	private final int updateInterval;
	/**
	 * Session model taken from the communicator; its lock guards the class loader and memory reads
	 * in onEvent and the whole binary export.
	 */
	private final ProfileSession profilerData;
	private final KeyedCertificate listener;
	/**
	 * True only for the loaded-from-disk constructor; buildTargetName uses it to pick the imported
	 * name format.
	 */
	private final boolean standalone;
	/**
	 * Parent monitor for connect, replaced by a NullProgressMonitor when null. terminate cancels
	 * it while connecting, and waitForConnection polls it.
	 */
	private IProgressMonitor progressMonitor;
	/**
	 * Set during each connection attempt; while it is true canSuspend and canDisconnect are false
	 * and canTerminate is true.
	 */
	private boolean connecting;
	/**
	 * Suspended state, set by suspend and resume after their command is sent and by FlagRecord
	 * events; while it is set, recordSample and clearData do nothing.
	 */
	private boolean suspended;
	/**
	 * Once set, isRecording is false; handleConnectFailure, terminate, onStop and the loaded-data
	 * constructor set it.
	 */
	private boolean terminated;
	/**
	 * Set when an IntRecord event arrives; it also ends recording.
	 */
	private boolean disconnected;
	/**
	 * Guards that keep the memory warning and the NS variants of the dump warnings from repeating
	 * for this target.
	 */
	private boolean memoryWarningShown;
	private boolean heapWarningShown;
	private boolean monitorsWarningShown;
	/**
	 * Dump-in-progress flags, set by setMode and cleared by onStep, onStop and the package
	 * accessors.
	 */
	private boolean heapDumping;
	private boolean monitorsDumping;
	/**
	 * Passed to each MemorySession as its temp mode. setTempsKept only stores it, so it reaches a
	 * session at the next onStart or MemorySession event; applyCommand 88 and 89 change the
	 * session's mode directly without touching this field.
	 */
	private boolean keepTemps;
	private boolean aggregated;
	/**
	 * CPU recording settings chosen by startRecording and reused by continueRecording, so a
	 * resumed recording keeps its original mode and rate even if preferences changed.
	 */
	private int cpuMode;
	private int sampleRate;
	/**
	 * Remote address, given to the launch constructor or read from the process in
	 * waitForConnection when hasNoAddress is set.
	 */
	private String address;
	/**
	 * Connection to the agent; null for loaded data.
	 */
	private Connection communicator;
	/**
	 * Display name cached by getName; setTargetName overrides it, as handleConnectFailure does.
	 */
	private String targetName;
	// Progress job of a running heap dump
	private HeapDumpJob progressTask;
	/**
	 * Counter snapshot taken by setMode before a dump command is sent, exposed to the package
	 * through getStartTimesOf.
	 */
	private long[] startTimes;

	/**
	 * Constructs profiler target when the profiler data is loaded from disk.
	 * 
	 * @param id that will be displayed in process view as a target mark
	 * @param host host name shown for the loaded data
	 */
	public ProfilerTarget(final String id, final String host) throws CoreException {
		// Becomes current at once, before any view registration.
		current = this;
		this.hasNoAddress = false;
		this.address = null;
		this.port = -1;
		// Builds its own launch object from the id, so getLaunch never returns null for this
		// target.
		this.launch = new ProfileLaunch(new ProfileLaunchConfiguration(id));
		this.hostName = host;
		this.progressMonitor = null;
		this.updateInterval = 0;
		this.listener = null;
		this.stackDepth = -1;
		this.memoryEnabled = false;
		this.cpuEnabled = false;
		this.vmEnabled = false;
		this.threadsEnabled = false;
		this.keepTemps = false;
		this.triggers = null;
		this.communicator = null;
		// Offline data with no communicator. getModel() therefore always returns null here,
		// and every send method becomes a no-op.
		this.profilerData = new ProfilerStore();
		this.standalone = true;
		// Loaded data is never live. isRecording() is false, and canTerminate() is driven by this
		// flag.
		this.terminated = true;
	}

	/**
	 * Constructs profiler target a launching profiled the application.
	 * 
	 * @param configuration of the external process
	 * @param targetName address of the profiled process, null or empty to wait for an incoming connection
	 * @param port number used by the profiler
	 * @param launch run of the profiled application
	 * @param progressMonitor is used to indicate the status of the operation
	 * @param updateInterval sent to the profiled application when positive
	 * @param listener license info
	 */  
	public ProfilerTarget(final ILaunchConfiguration configuration, 
		final String targetName, final int port, 
		final ILaunch launch, final IProgressMonitor progressMonitor, 
		final int updateInterval, final KeyedCertificate listener) throws CoreException {
		current = this;
		this.hasNoAddress = (targetName == null) || (targetName.length() == 0);
		this.address = targetName;
		this.port = port;
		this.launch = launch;
		this.hostName = null;
		this.progressMonitor = progressMonitor;
		this.updateInterval = updateInterval;
		this.listener = listener;

		// Defaults when an attribute is missing: depth 30, memory, VM and threads on, CPU off,
		// temps not kept.
		this.stackDepth = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.STACK_DEPTH", 30);
		this.memoryEnabled = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.ENABLE_MEMORY", 
			true);
		this.cpuEnabled = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.ENABLE_CPU", 
			false);
		this.vmEnabled = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.ENABLE_VM", 
			true);
		this.threadsEnabled = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.ENABLE_THREADS", 
			true);
		this.keepTemps = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.KEEP_TEMPS", 
			false);
		// Triggers are read once here, so later edits to the configuration don't affect this run.
		this.triggers = loadTriggers(configuration);

		String c = configuration.getAttribute(
			IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, 
			(String)null);
		// The IPC connector selects the named pipe server; any other or missing connector falls
		// back to sockets.
		if("com.zalnoren.profiler.launcher.ipcConnector".equals(c)) {
			this.communicator = new NamedPipeServer(this);
		} else {
			this.communicator = new SocketServer(this);
		}
		// profilerData is taken from the communicator rather than created here.
		this.profilerData = this.communicator.getSession();
		this.standalone = false;
	}

	/** External initialization */
	public void initialize() {
		// Registers with the process view, then makes this the current target, which pushes
		// filters and notifies every profiler view.
		ProcessView.addNewTarget(this);
		ProfilerTarget.setCurrent(this);
	}

	/** Connects to the profiled application   */
	public void connect() throws CoreException {
		if (this.progressMonitor == null) {
			this.progressMonitor = new NullProgressMonitor();
		}

		// One unit of the parent monitor is split into 10 ticks, one for each failed attempt in
		// waitForConnection.
		IProgressMonitor monitor = new SubProgressMonitor(this.progressMonitor, 1);
		monitor.beginTask(NLSMessages.establishingConnection, 10);
		// One-slot holder that BlockedJobsRunnable may fill with a dialog; the finally block
		// closes it whether or not the connection succeeds.
		Dialog[] d = new Dialog[1];
		try {
			ProfilerUIPlugin.runSync(
				new BlockedJobsRunnable(this, d, monitor));
			waitForConnection(monitor);
		} finally {
			closeDialogs(d);
		}
		// Not reached when waitForConnection throws; the exception then passes to the caller after
		// the dialog is closed.
		monitor.done();
	}

	/*******************************************
	 * Infrastructure
	 *******************************************/

	/** Connects to the profiled application, trying up to ten times */
	private void waitForConnection(final IProgressMonitor m) throws CoreException {
		// Up to ten attempts, numbered 0 to 9. A failed attempt sleeps 500 ms and ticks the
		// monitor, and the tenth failure is rethrown as a CoreException; the worst case spends
		// nine sleeps, about 4.5 s, besides the attempts.
		for (int i = 0; i < 10; i++) {
			// Cancellation is read from the parent monitor, which terminate sets while connecting.
			if (this.progressMonitor.isCanceled()) {
				handleConnectFailure();
				return;
			}

			m.subTask(NLSMessages.establishingConnection);
			try {
				this.connecting = true;
				// Only the first attempt passes true to addTarget.
				ProcessView.addTarget(this, i == 0);

				if (this.hasNoAddress) {
					// Loops on 500 ms read timeouts until the process reports its address. Only
					// cancellation or a non-timeout exception leaves the loop, and the exception
					// counts as a failed attempt.
					while (true) {
						if (this.progressMonitor.isCanceled()) {
							handleConnectFailure();
							return;
						}
						try {
							this.address = 
								this.communicator.readString(
									this.port, 500);
							break;
						} catch (SocketTimeoutException ste) {
							// wait again
						}
					}
				} else if (this.communicator != null) {
					// With a known address it is written to the communicator with the port; a null
					// communicator skips this and the attempt still counts as success.
					this.communicator.writeString(
						this.address, this.port);
				}
				this.connecting = false;
				return;
			} catch(final Throwable e) {
				// On the last attempt the target is marked failed before throwing, so the process
				// view already shows the failure text.
				if (i == 9) {
					handleConnectFailure();
					throw new CoreException(
						new Status(IStatus.ERROR, 
							ProfilerUIPlugin.getSymbolicName2(),
							NLSMessages.failedToConnectToRemoteVm + e.getMessage(), 
							e));
				}
				try {
					Thread.sleep(500);
				} catch (final InterruptedException ie) {
					// do nothing
				}
				m.worked(1);
			}
		}
	}

	/** Called when error is encountered while connecting to the target */
	private void handleConnectFailure() {
		// Leaves the target terminated and named with the failure message, so it stays in the
		// process view but isRecording is false.
		this.connecting = false;
		this.terminated = true;

		setTargetName(NLSMessages.failedToConnectApplication);
		ProcessView.updateTarget(this);
	}

	private static void closeDialogs(final Dialog[] d) {
		// Closing runs through runSync; nothing happens if BlockedJobsRunnable left the slot
		// empty.
		if (d[0] != null) {
			ProfilerUIPlugin.runSync(new DialogCloser(d));
		}
	}

	/** @return list of MethodEvent representing loaded triggers entries */
	private static List loadTriggers(final ILaunchConfiguration configuration) throws CoreException {
		// Returns null, not an empty list, when the count is zero or negative; a list can still
		// come back empty when every entry is skipped.
		final int count = configuration.getAttribute(
			"com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 0);
		if(count <= 0) {
			return null;
		}

		final List list = new ArrayList();
		for(int i = 0; i < count; i++) {
			final Map map = configuration.getAttribute(
				"com.zalnoren.profiler.launcher.TRIGGER_"+String.valueOf(i), 
				(Map)null);
			// Entries are skipped silently when missing, disabled, without class, event or action,
			// or when event or action isn't a number.
			if(map == null) {
				continue;
			}

			final String enabled = (String)map.get("com.zalnoren.profiler.launcher.TRIGGER_ENABLED");
			// A missing enabled value counts as enabled; only a present value other than true (any
			// letter case) disables the entry.
			if((enabled != null) && !Boolean.valueOf(enabled).booleanValue()) {
				continue;
			}

			final String className = (String)map.get("com.zalnoren.profiler.launcher.TRIGGER_CLASS");
			if(className == null) {
				continue;
			}
			String method = (String)map.get("com.zalnoren.profiler.launcher.TRIGGER_METHOD");
			// An empty or * method is stored as null.
			if((method != null) && (method.length() == 0 || method.equals("*"))) {
				method = null;
			}
			byte event;
			int action;
			try {
				final String s = (String)map.get("com.zalnoren.profiler.launcher.TRIGGER_EVENT");
				if(s == null) {
					continue;
				}
				event = (byte)Integer.parseInt(s);
				final String d = (String)map.get("com.zalnoren.profiler.launcher.TRIGGER_ACTION");
				if(d == null) {
					continue;
				}
				action = Integer.parseInt(d);
			} catch(final NumberFormatException e) {
				continue;
			}
			final MethodEvent trigger = new MethodEvent(event, className, method, action);
			// For these four actions, entries and exits are filled from preferences. entries is 1
			// for real-time CPU, else 2 when the sampling wait filter is on, else 0, the same
			// choice startRecording makes. exits is the timing filter for 40 and 41 and the
			// sampling interval for 36 and 37; e.g. action 40 with real-time on gives entries 1
			// and the timing filter value.
			if((action == 36) ||
				(action == 37) ||
				(action == 40) ||
				(action == 41)) {
				final boolean cpu = (action == 40) ||
					(action == 41);
				trigger.entries = 0;
				if(ProfilerPreferencePage.getCpuUseRealTime()) {
					trigger.entries = 1;
				} else if(ProfilerPreferencePage.getSamplingFilterWait()) {
					trigger.entries = 2;
				}
				trigger.exits = cpu ? ProfilerPreferencePage.getTimingFilter() :
					ProfilerPreferencePage.getSamplingInterval();
			}
			list.add(trigger);
		}

		return list;
	}

	/** @return the target that is currently considered as the active one */
	public static ProfilerTarget getInstance() {
		return current;
	}

	/*******************************************
	 * Commands
	 *******************************************/

	public void onStart() {
		// Filters and temp mode are applied to the session before any command is sent.
		this.profilerData.setFrames(
			getFilters(true));
		this.profilerData.setItems(
			getFilters(false));
		final MemorySession ms = this.profilerData.getBuffer();
		if(ms != null) {
			ms.setTempMode(
				this.keepTemps);
		}

		final InstructionVisitor c = getModel();
		try {
			// Commands go out in a fixed order: type end, stack depth, optional restrictions,
			// triggers, feature enables, then visitAll. An exception stops the remaining commands
			// and is only logged.
			c.visitTypeEnd();
			c.visitIntMark(this.stackDepth);
			if(this.updateInterval > 0) {
				c.visitIntEnd(this.listener.getRestrictions());
			}

			if(this.triggers != null) {
				for(Iterator i = this.triggers.iterator(); i.hasNext();) {
					final MethodEvent trigger = (MethodEvent)i.next();
					// Each trigger has its own try, so a failing trigger is logged and the rest
					// are still sent.
					try {
						c.visitMember(
							trigger.kind, trigger.depth, 
							trigger.className, trigger.methodName, 
							trigger.entries, trigger.exits);
					} catch(final Exception e) {
						ProfilerUtils.error("ProfilerTarget.eventStarted",
							"Setting of trigger " + trigger.toString() + " failed", e);
					}
				}
			}

			if(this.memoryEnabled) {
				c.visitByte(
					(byte)1);
			}
			if(this.cpuEnabled) {
				// CPU is enabled through startRecording, which picks mode and rate from
				// preferences.
				startRecording();
			}
			if(this.vmEnabled) {
				c.visitByteMark(
					(byte)1);
			}
			if(this.threadsEnabled) {
				c.visitByteEnd(
					(byte)1);
			}

			c.visitAll();
		} catch (final Exception ioe) {
			ProfilerUtils.error("ProfilerTarget.eventStarted",
				"Send of initialization commands failed", ioe);
		}

		// The debug target is added even when sending the commands failed.
		this.launch.addDebugTarget(new ProfilerDebugTarget(this.launch, this));

		ProcessView.addTarget(this, true);
		// Listeners and views are cleared of any current target here; onEvent makes this target
		// current again when its AgentHeader arrives.
		ProfilerListenerRegistry.notifyAsync((ProfilerTarget)null);
		ProfilerTarget.setCurrent(null);
	}

	public void onStop() {
		// Stops the periodic view updates registered in onEvent, drops the connection and clears
		// dump state so no progress job is driven any more.
		ViewUpdateScheduler.removeView(this);
		if(this.communicator != null) {
			this.communicator.disconnect();
		}
		this.terminated = true;
		this.monitorsDumping = false;
		this.heapDumping = false; 
		this.progressTask = null;
		// Notifies with current, which may be another target.
		ProfilerListenerRegistry.notifyAsync(current);
		ProcessView.updateTarget(this);
		// State 0 reaches the views only if this target is current, since updateView checks that.
		refreshViews(0);
	}

	private void refreshViews(final int stateDataAvailable) {
		// Sends one state to the same set of views that setCurrent notifies.
		updateView(ClassView.className, this, stateDataAvailable);
		updateView(ObjectView.viewName, this, stateDataAvailable);

		updateView(MemCallTreeView.viewId, this, stateDataAvailable);
		updateView(MemHotSpotsView.className, this, stateDataAvailable);

		updateView(CpuCallTreeView.className, this, stateDataAvailable);
		updateView(CpuHotSpotsView.viewId, this, stateDataAvailable);

		updateView(VMInfoView.className, this, stateDataAvailable);

		updateView(ThreadsView.className, this, stateDataAvailable);

		updateView(HeapDumpView.className, this, stateDataAvailable);
		updateView(MonitorsDumpView.className, this, stateDataAvailable);

		updateView(BundlesView.className, this, stateDataAvailable);
		updateView(BundlesMemCallTreeView.className, this, stateDataAvailable);
		updateView(BundlesCpuCallTreeView.className, this, stateDataAvailable);
	}

	/*******************************************
	 * Profiler events
	 *******************************************/
	public void onEvent(final Marker event) {
		// Dispatches on the event's runtime type, and the first matching branch wins; afterwards
		// every event updates the process view marker and some also notify listeners.
		if(event instanceof AgentHeader) {
			final AgentHeader header = (AgentHeader)event;
		} else if((event instanceof ClassInfo)) {
			final ClassInfo ci = (ClassInfo)event;
			int classLoaderId = 0;
			int classId = 0;
			int sessionId = 0;
			// Under the session lock, a loader with flags 0 is marked 1 so it is reported once;
			// its keys and the memory session id (-1 without a session) are copied out.
			synchronized(this.profilerData.getLock()) {
				if((ci.loader != null) && (ci.loader.flags == 0)) {
					ci.loader.flags = 1;
					classLoaderId = ci.loader.object.intKey;
					classId = ci.loader.object.hashKey;
					sessionId = this.profilerData.getBuffer() == null ? -1 : this.profilerData.getBuffer().getSessionId();
				}
			}
			// The command is sent outside the lock; nothing is sent when the copied loader id is
			// 0, whether the loader was already marked or its key is 0.
			if(classLoaderId != 0) {
				final InstructionVisitor c = getModel();
				if(c != null) {
					c.visitIntTriple(
						classLoaderId, classId, sessionId);
				}
			}
		} else if((event instanceof ClassLoaderRecord)) {
			final ClassLoaderRecord clr = (ClassLoaderRecord)event;
			final InstructionVisitor c = getModel();
			if(c != null) {
				// Every class loader record first sends visitClose; a replaced record also sends
				// its entry value, loader id and session id.
				c.visitClose();
				if(clr.replaced) {
					c.visitIntTriple(
						clr.entryValue, clr.loaderId, 
						this.profilerData.getBuffer() == null ? -1 : this.profilerData.getBuffer().getSessionId());
				}
			}
			HeapObject obj = null;
			String classText = null;
			synchronized(this.profilerData.getLock()) {
				final MemorySession ms = this.profilerData.getIndex();
				// Object details are read only when a memory session exists and is either not
				// running or the target is suspended.
				if((ms != null) && (!ms.isRunning() || this.suspended)) {
					obj = ms.getLiveObject(
						clr.entryValue);
					classText = ms.getString(
						clr.loaderId);
				}
			}
			// The object view is updated outside the lock, and only if it is already open.
			if(obj != null) {
				final ObjectView objectView = 
					(ObjectView)ProfilerTarget.findView(ObjectView.viewName, false);
				if(objectView != null) {
					objectView.scheduleUpdate(obj, classText);
				}
			}
			// Checked once per target; the flag is set even when the helper preference suppresses
			// the dialog.
			if(!this.memoryWarningShown && (clr.kind == 97) &&
				((clr.status == 1) ||
					(clr.status == 2))) {
				this.memoryWarningShown = true;
				if(!ProfilerPreferencePage.getProfilerHelper()) {
					ProfilerUIPlugin.runSync(new ProfilerHelperWarningRunnable(
						this, clr));
				}
			}
		} else if((event instanceof MemorySession)) {
			((MemorySession)event).setTempMode(this.keepTemps);
			// A new memory session gets the current temp mode before its views refresh; the bundle
			// memory call tree is also bound to this target.
			updateViewWithState(ClassView.className, this, (SessionBase)event);
			updateViewWithState(ObjectView.viewName, this, (SessionBase)event);
			updateViewWithState(MemCallTreeView.viewId, this, (SessionBase)event);
			updateViewWithState(MemHotSpotsView.className, this, (SessionBase)event);
			updateView(BundlesView.className, this, 1);
			final ViewController v = updateView(BundlesMemCallTreeView.className, this, 1);
			if(v != null) {
				v.setTarget(this);
			}
		} else if((event instanceof SessionCpuTime)) {
			// Timing and sampling CPU sessions refresh the same views.
			updateViewWithState(CpuCallTreeView.className, this, (SessionBase)event);
			updateViewWithState(CpuHotSpotsView.viewId, this, (SessionBase)event);
			updateView(BundlesView.className, this, 1);
			final ViewController v = updateView(BundlesCpuCallTreeView.className, this, 1);
			if(v != null) {
				v.setTarget(this);
			}
		} else if((event instanceof CpuSampleSession)) {
			updateViewWithState(CpuCallTreeView.className, this, (SessionBase)event);
			updateViewWithState(CpuHotSpotsView.viewId, this, (SessionBase)event);
			updateView(BundlesView.className, this, 1);
			final ViewController v = updateView(BundlesCpuCallTreeView.className, this, 1);
			if(v != null) {
				v.setTarget(this);
			}
		} else if((event instanceof VmSession)) {
			updateViewWithState(VMInfoView.className, this, (SessionBase)event);
		} else if((event instanceof ThreadTrace)) {
			updateViewWithState(ThreadsView.className, this, (SessionBase)event);
		} else if((event instanceof HeapDump)) {
			// Dump results are handled through runSync with this target passed twice.
			ProfilerUIPlugin.runSync(
				new FindInHeapDumpRunnable(this, this));
		} else if((event instanceof MonitorsDump)) {
			ProfilerUIPlugin.runSync(
				new MonitorsDumpTask(this, this));
		} else if((event instanceof VmPoint)) {
			// Replies to the agent with a zero value; a failed reply is ignored.
			final InstructionVisitor c = getModel();
			if(c != null) {
				try {
					c.visitIntValue(0);
				} catch(final Exception ioe) {
					// Ignore
				}
			}
		} else if((event instanceof MethodEvent)) {
			// Trigger actions and IdTriple commands both end in applyCommand; unknown trigger
			// actions throw from applyTrigger.
			applyTrigger((MethodEvent)event);
		} else if((event instanceof IdTriple)) {
			applyCommand(((IdTriple)event).kind);
		} else if((event instanceof FlagRecord)) {
			final FlagRecord eventEnd = (FlagRecord)event;
			// On suspend the class and object views get state 6 and a -127 thread event is added;
			// on resume a -126 event is added.
			this.suspended = eventEnd.flag;
			if(this.suspended) {
				updateView(ClassView.className, this, 6);
				updateView(ObjectView.viewName, this, 6);
				ThreadTrace.addEvent(this.profilerData, 
					(byte)-127, 
					eventEnd.value);
			} else {
				ThreadTrace.addEvent(this.profilerData, 
					(byte)-126, 
					eventEnd.value);
			}
		} else if(event instanceof IntRecord) {
			// Any IntRecord marks the target disconnected, which ends isRecording.
			this.disconnected = true;
		}
		ProcessView.updateMarker(this, event);

		// Session and dump events notify listeners; the AgentHeader also starts periodic view
		// updates and makes this target current, undoing the clear done in onStart.
		if(((event instanceof SessionBase)) || ((event instanceof DumpRecord))) {
			ProfilerListenerRegistry.notifyAsync(current);
		} else if((event instanceof AgentHeader)) {
			ProfilerListenerRegistry.notifyAsync(current);
			ViewUpdateScheduler.addView(this);
			ProfilerTarget.setCurrent(this);
		}
	}

	/**
	 * Logs the error first, then shows the error dialog through runSync.
	 */
	public void onError(final Throwable e) {
		// Reported errors should be put on log
		ProfilerUtils.error("ProfilerTarget.eventError", null, e);

		ProfilerUIPlugin.runSync(new ErrorDialogRunnable(this, e));
	}

	/** Display warning depending on type */
	public void onProgress(final int type) {
		final boolean showToggle;
		final String text;
		final String toggleText;
		final String toggleId;
		// Types 1 and 2 report a failed heap or monitors dump: the plain message when there is no
		// header or its flag is set, otherwise the NS message, shown once per target. Types 3 and
		// 4 are memory warnings that a preference can suppress and that offer a toggle with an id.
		// Type 5 reports an evaluation timeout, and any other type throws.
		switch(type) {
			case 1:
				ProfilerListenerRegistry.notifyAsync(current);
				showToggle = false;

				AgentHeader header = this.profilerData.getRoot();
				// The heap dump checks loaderTracked; the monitors dump below checks allocTracked.
				if((header == null) || header.loaderTracked) {
					text = NLSMessages.warningHeapDumpFailed;
				} else {
					if(this.heapWarningShown) {
						return;
					}
					this.heapWarningShown = true;
					text = NLSMessages.warningHeapDumpFailedNS;
				}
				toggleText = null;
				toggleId = null;
				break;
			case 2:
				ProfilerListenerRegistry.notifyAsync(current);
				showToggle = false;

				header = this.profilerData.getRoot();
				if((header == null) || header.allocTracked) {
					text = NLSMessages.warningMonitorsDumpFailed;
				} else {
					if(this.monitorsWarningShown) {
						return;
					}
					this.monitorsWarningShown = true;
					text = NLSMessages.warningMonitorsDumpFailedNS;
				}
				toggleText = null;
				toggleId = null;
				break;
			case 3:
				if(ProfilerPreferencePage.getAlarmingMemory()) {
					// Returning here skips the dialog entirely.
					return;
				} else {
					showToggle = true;
					text = NLSMessages.warningMemUsageAlarming;
					toggleText = NLSMessages.profilerPreferencePageWarningAlarmingMemory;
					toggleId = "warning.alaraming_memory";
					break;
				}
			case 4:
				if(ProfilerPreferencePage.getCriticalMemory()) {
					return;
				} else {
					showToggle = true;
					text = NLSMessages.warningMemUsageCritical;
					toggleText = NLSMessages.profilerPreferencePageWarningCriticalMemory;
					toggleId = "warning.critical_memory";
					break;
				}
			case 5:
				ProfilerListenerRegistry.notifyAsync(current);

				showToggle = false;
				text = NLSMessages.warningEvaluationTimeout;
				toggleText = null;
				toggleId = null;
				break;
			default:
				throw new IllegalArgumentException("Unknown warning type: " + type);
		}

		// Display the info warning dialog
		ProfilerUIPlugin.runSync(new WarningDialogRunnable(this, 
			showToggle, text, toggleText, toggleId));
	}

	/**
	 * Clears state of heap dump or monitors dump depending on
	 * command passed.
	 */
	public void onStep(final int type) {
		// Types other than 1 and 2 are ignored; clearing progressTask turns the later range
		// callbacks into no-ops.
		if(type == 1) {
			// Clear heap dump state
			this.heapDumping = false;
			this.progressTask = null;
			ProfilerListenerRegistry.notifyAsync(current);
		} else if(type == 2) {
			// Clear monitors dump state
			this.monitorsDumping = false;
			ProfilerListenerRegistry.notifyAsync(current);
		}
	}

	public void onRange(final int code, final int d) {
		if(false) {
			ProfilerUtils.debug("ProfilerTarget.eventProgressLength,", 
				code + " " + ProfilerUtils.numberFormat.format(d));
		}

		// Only code 1 is handled, and only while a heap dump job exists; the value goes to the job
		// through setExitCode.
		if((code == 1) && (this.progressTask != null)) {
			this.progressTask.setExitCode(d);
		}
	}

	public void onRangeEnd(final int code, final int d) {
		// Ticks the heap dump job under the same conditions as onRange.
		if((code == 1) && (this.progressTask != null)) {
			this.progressTask.scheduleTick();
		}
	}

	public boolean isCancelled(final int code) {
		// Lets the agent poll for cancellation of the heap dump job; false when no job exists or
		// for any other code.
		if((code == 1) && (this.progressTask != null)) {
			return this.progressTask.isCancelled();
		}
		return false;
	}

	public static void setCurrent(final ProfilerTarget target) {
		// Static; a null target clears the views and listeners.
		ProfilerTarget.current = target;
		if(target != null) {
			// Filters are rebuilt from preferences each time a target becomes current, so
			// preference changes reach its session.
			final ProfileSession d = target.getStatistics();
			d.setFrames(getFilters(true));
			d.setItems(getFilters(false));
		}
		// notifyView doesn't check current, so every open view receives the target, null included.
		ProfilerTarget.notifyView(ClassView.className, target);
		ProfilerTarget.notifyView(ObjectView.viewName, target);
		ProfilerTarget.notifyView(MemCallTreeView.viewId, target);
		ProfilerTarget.notifyView(MemHotSpotsView.className, target);
		ProfilerTarget.notifyView(CpuCallTreeView.className, target);
		ProfilerTarget.notifyView(CpuHotSpotsView.viewId, target);
		ProfilerTarget.notifyView(VMInfoView.className, target);
		ProfilerTarget.notifyView(ThreadsView.className, target);
		ProfilerTarget.notifyView(HeapDumpView.className, target);
		ProfilerTarget.notifyView(MonitorsDumpView.className, target);
		ProfilerTarget.notifyView(BundlesView.className, target);
		ProfilerTarget.notifyView(BundlesMemCallTreeView.className, target);
		ProfilerTarget.notifyView(BundlesCpuCallTreeView.className, target);
		ProfilerListenerRegistry.notifyAsync(target);
	}

	private void applyTrigger(final MethodEvent trigger) {
		// The trigger's depth field carries the action. Only these seven values are forwarded, so
		// commands 88 to 90 are reachable only through IdTriple events.
		switch(trigger.depth) {
			case 80:
			case 81:
			case 82:
			case 83:
			case 112:
			case 113:
			case 114:
				applyCommand(trigger.depth);
				return;
			default:
				throw new IllegalArgumentException("Invalid trigger action");
		}
	}

	private void applyCommand(final int command) {
		// Memory commands are ignored when no memory session exists; unknown commands throw.
		final MemorySession ms = this.profilerData.getBuffer();
		switch(command) {
			case 80:
				if(ms != null) {
					ms.start();
				}
				break;
			case 81:
				if(ms != null) {
					ms.pause();
				}
				break;
			case 82:
				if(ms != null) {
					ms.pause();
				}
				break;
			case 83:
				if(ms != null) {
					ms.markStarted();
				}
				break;
			case 88:
				if(ms != null) {
					ms.setTempMode(true);
				}
				break;
			case 89:
				if(ms != null) {
					ms.setTempMode(false);
				}
				break;
			case 90:
				if(ms != null) {
					ms.onStart();
				}
				break;
			case 112:
			{
				// Binary and XML exports run only with a launch configuration; the text export
				// runs always.
				if(getLaunch().getLaunchConfiguration() != null) {
					final PrintOptions options = new PrintOptions();
					// Each export uses a file name from createExportFileName with index 0, 1 or 2
					// by format. Memory and CPU data are included only for sessions that exist and
					// have stopped; e.g. a running CPU session gives cpu false.
					options.fileName = ProfilerDataSerializer.createExportFileName(0);
					options.memory = (ms != null) && 
						!ms.isRunning();
					final RealTimeSession cs = this.profilerData.getTable();
					options.cpu = (cs != null) && 
						!cs.isRunning();
					exportData(options, 
						new NullProgressMonitor());
				}
				break;
			}
			case 113:
			{
				final PrintOptions options = new PrintOptions();
				options.fileName = ProfilerDataSerializer.createExportFileName(1);
				options.memory = (ms != null) && 
					!ms.isRunning();
				final RealTimeSession cs = this.profilerData.getTable();
				options.cpu = (cs != null) && 
					!cs.isRunning();
				// Text export uses the second value of the first separator pair.
				options.separator = TreeTableClipboard.separators[0][1];
				exportText(options, 
					new NullProgressMonitor());
				break;
			}
			case 114:
			{
				if (getLaunch().getLaunchConfiguration() != null) {
					final PrintOptions options = new PrintOptions();
					options.fileName = ProfilerDataSerializer.createExportFileName(2);
					options.memory = (ms != null) && 
						!ms.isRunning();
					final RealTimeSession cs = this.profilerData.getTable();
					options.cpu = (cs != null) && 
						!cs.isRunning();
					exportXml(options, 
						new NullProgressMonitor());
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid API command");
		}
	}

	/** 
	 * Obtains viewpart from the first workbench window.
	 *
	 * @param viewId the view id
	 * @param create will create the view
	 */
	public static IViewPart findView(final String viewId, final boolean create) {
		// One-slot holder filled by ViewFinder through runSync; it stays null when there is no
		// window, or when the view isn't found and create is false.
		IViewPart[] view = new IViewPart[1];
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		if(windows != null && windows.length > 0) {
			// Always the first window, not the active one.
			final IWorkbenchWindow window = windows[0];
			ProfilerUIPlugin.runSync(new ViewFinder(window,
				viewId, view, create));
		}
		return view[0];
	}

	private static IViewPart openViewPart() {
		// Returns whatever ActiveViewFinder stores, possibly null.
		final IViewPart[] infoView = new IViewPart[1];
		ProfilerUIPlugin.runSync(new ActiveViewFinder(infoView));

		return infoView[0];
	}

	private static IWorkbenchPage getActivePage() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Null without an active workbench window.
		if(window == null) {
			return null;
		}
		return window.getActivePage();
	}

	/**
	 * Passes the target to the view if it is open.
	 */
	private static void notifyView(final String viewId, final ExportTarget target) {
		// Casts to ViewController, so every id passed must name a view implementing it.
		final ViewController view = (ViewController)findView(viewId, false);
		if(view != null) {
			view.setTarget(target);
		}
	}

	/**
	 * Passes the state to the view if the target is the current one.
	 * @param viewId the view id
	 * @param target the target
	 * @param state
	 */
	private static ViewController updateView(final String viewId, 
		final ExportTarget target, final int state) {
		// Returns null for any target that is not current.
		if(ProfilerTarget.current != target) {
			return null;
		}
		final ViewController view = (ViewController)findView(viewId, false);
		if(view != null) {
			// Only schedules an update; the view must already be open.
			view.scheduleUpdate(state);
		}
		return view;
	}

	/**
	 * Notifies view that data are available.
	 * @param viewId the view id
	 * @param target the target
	 */
	private static ViewController updateViewWithState(final String viewId, 
		final ExportTarget target, final SessionBase context) {
		if(ProfilerTarget.current != target) {
			return null;
		}
		ViewController view = (ViewController)findView(viewId, false);
		if(view == null) {
			// A closed view is opened only when view tracking allows it and a perspective managed
			// by the debug view settings is active.
			view = (ViewController)findView(viewId, isViewTracked(viewId) && isPerspectiveViewEnabled());
		}
		if(view != null) {
			// A running session rebinds the view to the target; a stopped one schedules state 1.
			if(context.isRunning()) {
				view.setTarget(target);
			} else {
				view.scheduleUpdate(1);
			}
		}
		return view;
	}

	/**
	 * Shows specified view.
	 * @param viewId the view id
	 * @param target the target
	 */
	private static ViewController showView(final String viewId, 
		final ExportTarget target) {
		if(ProfilerTarget.current != target) {
			return null;
		}
		ViewController view = (ViewController)findView(viewId, false);
		if(view == null) {
			// Unlike updateViewWithState, tracking isn't checked; the view is activated before it
			// gets the target.
			view = (ViewController)findView(viewId, isPerspectiveViewEnabled());
		}
		if(view != null) {
			view.setActive(true);
			view.setTarget(target);
		}
		return view;
	}

	private static boolean isPerspectiveViewEnabled() {
		final IPreferenceStore store = ProfilerUIPlugin.getDebugPreferenceStore();
		final String target = store.getString("org.eclipse.debug.ui.manage_view_perspectives");
		// With the default setting only the profiler perspective counts. Otherwise the
		// comma-separated perspective ids are checked in order, the first active one returns true,
		// and a list without ids gives false.
		if(target.equals(store.getDefaultString("org.eclipse.debug.ui.manage_view_perspectives"))) {
			return isViewInPerspective("com.zalnoren.profiler.ui.profilerPerspective");
		}
		final StringTokenizer st = new StringTokenizer(target, ",");
		do {
			if(!st.hasMoreTokens()) {
				break;
			}
			if(isViewInPerspective(st.nextToken())) {
				return true;
			}
		} while(true);
		return false;
	}

	private static boolean isViewInPerspective(final String id) {
		// PerspectiveActiveChecker runs through runSync and stores its answer in b[0].
		final boolean[] b = new boolean[1];
		ProfilerUIPlugin.runSync(new PerspectiveActiveChecker(id,
			b));
		return b[0];
	}

	/**
	 * Checks the view tracking status.
	 * @param viewPartId
	 * @return true if views are not tracked or the view may be opened
	 */
	private static boolean isViewTracked(final String viewPartId) {
		final boolean trackViews = ProfilerUIPlugin.getDebugPreferenceStore().getBoolean("org.eclipse.debug.ui.track_views");
		if(trackViews) {
			// With tracking on, returns false when PerspectiveManager reports a user binding for
			// the view.
			return !PerspectiveManager.hasUserViewBinding(viewPartId);
		}
		return true;
	}

	public static boolean isRemoteLaunch(final ILaunch l) {
		final String launcherId = ProfilerLaunchHelper.getTypeIdentifier(
			l.getLaunchConfiguration());
		// Remote Java application, or any launch type whose id starts with the remote OSGi prefix.
		return launcherId.equals("org.eclipse.jdt.launching.remoteJavaApplication") || 
			launcherId.startsWith("org.eclipse.jdt.launching.remoteOsgi");
	}

	/**
	 * Returns filters to be made on the data.
	 * @param ignored <b>true</b> for the ignore filters, <b>false</b> for the method filters;
	 * <b>null</b> is returned when the chosen kind is disabled
	 */
	public static MethodRef[] getFilters(final boolean ignored) {
		// Ignore filters depend on the memory filter switch and method filters on the CPU filter
		// switch; a switch that is off yields null without reading the list.
		return (ignored ? 
			ProfilerFiltersPreferencePage.isMemoryFilterUsed() : 
			ProfilerFiltersPreferencePage.isCpuFilterUsed()) ?
				buildFilters(ignored) : null;
	}

	/**
	 * Builds current ignore or filter data from preference store.
	 * @param ignored <b>true</b> for the ignore filters, <b>false</b> for the method filters
	 */
	public static MethodRef[] buildFilters(final boolean ignored) {
		final IPreferenceStore store = 
			ProfilerUIPlugin.getInstance().getPreferenceStore();
		// Null when no filters are stored; when every filter is disabled for this kind, an empty
		// array instead.
		final int count = store.getInt(
			"filters.methods.count");
		if(count == 0) {
			return null;
		}
		final ArrayList filters = new ArrayList(count);
		for(int i = 0; i < count; i++) {
			// Index i ties together a filter's class, method and separate memory and CPU enable
			// flags.
			if((ignored ? ProfilerFiltersPreferencePage.isMemoryFilterEnabled(i) : 
				ProfilerFiltersPreferencePage.isCpuFilterEnabled(i)) == false) {
				continue;
			}

			final MethodRef f = new MethodRef(0);
			f.owner = new ClassInfo(0);
			String className = store.getString(
				"filters.method.class."+i);
			// A trailing .* loses only the star: org.x.* becomes org.x. with its dot kept.
			if(className.endsWith(".*")) {
				className = className.substring(0, className.length()-1);
			}
			f.owner.className = className;

			final String method = store.getString(
				"filters.method.name."+i);
			// An empty or * method leaves name, signature and return type unset; otherwise the
			// method text is turned into an internal signature and split into those three parts.
			if((method.length() > 0) && !method.equals("*")) {
				final String signature = Signatures.toInternalSignature(method);
				f.name = Signatures.getMethodName(
					signature);
				f.signature = Signatures.getParameterTypes(
					signature);
				f.returnType = Signatures.getReturnType(
					signature);
			}

			filters.add(f);
		}
		return (MethodRef[])filters.toArray(
			new MethodRef[filters.size()]);
	}

	/*******************************************
	 * Command States
	 *******************************************/
	public void reset() {
		try {
			// Terminates when allowed, otherwise disconnects without the confirmation dialog; a
			// failure is only logged. The current target is cleared afterward if it was this one.
			if(canTerminate()) {
				terminate();
			} else if(canDisconnect()) {
				disconnectTarget(false);
			}
		} catch(final DebugException de) {
			ProfilerUtils.warning("ProfilerTarget.delete",
				"Terminate/disconnect failed with: " + de.getMessage(), de);
		}
		if(ProfilerTarget.current == this) {
			ProfilerTarget.setCurrent(null);
		}
	}

	public boolean isStandalone() {
		return this.standalone;
	}

	/**
	 * @return Returns the connecting.
	 */
	public boolean isConnecting() {
		return this.connecting;
	}

	public boolean isRecording() {
		// Recording means neither terminated nor disconnected; a suspended target still counts.
		return this.terminated || this.disconnected ? false : true;
	}

	public boolean isHeapDumping() {
		return this.heapDumping;
	}

	public boolean isMonitorsDumping() {
		return this.monitorsDumping;
	}

	public ILaunch getLaunch() {
		return this.launch;
	}

	public String getHostName() {
		return this.hostName;
	}

	public InstructionVisitor getModel() {
		// Copies the field so the null check and the call use the same reference.
		Connection c = this.communicator;
		return (c == null ? null : c.getVisitor());
	}

	public ProfileSession getStatistics() {
		return this.profilerData;
	}

	public void setTargetName(final String name) {
		this.targetName = name;
	}

	public String getName() {
		// Built on first use and cached; whatever buildTargetName returns, including the message
		// left after a CoreException, is kept.
		if (this.targetName == null) {
			this.targetName = buildTargetName(
				this.launch.getLaunchConfiguration(), this);
		}
		return this.targetName;
	}

	private static String buildTargetName(final ILaunchConfiguration configuration, 
		final ExportTarget target) {
		String message = "";
		try {
			String name = "";
			// The main class depends on the launch type: local Java uses the configured main type,
			// both PDE types use a launcher class chosen by the OSGi framework version, and other
			// types leave the name empty.
			final String type = configuration.getType().getIdentifier();
			if (type.equals("org.eclipse.jdt.launching.localJavaApplication")) {
				name = configuration.getAttribute("org.eclipse.jdt.launching.MAIN_TYPE", "");
			} else if (type.equals("org.eclipse.pde.ui.EquinoxLauncher")) {
				name = "org.eclipse.core.launcher.Main";
				if(getOsgiVersion() >= 3.3) {
					name = "org.eclipse.equinox.launcher.Main";
				}
			} else if (type.equals("org.eclipse.pde.ui.RuntimeWorkbench")) {
				name = "org.eclipse.core.launcher.Main";
				if(getOsgiVersion() >= 3.3) {
					name = "org.eclipse.equinox.launcher.Main";
				}
			}

			// Imported data is labelled with host and name; live targets with name, address and
			// port.
			if (target.isStandalone()) {
				message = NLS.bind(NLSMessages.processViewTargetNameImported, 
					new Object[] {
					target.getHostName(),
					name
				}
				);
			} else {
				message = NLS.bind(NLSMessages.processViewTargetName, 
					new Object[] {
					name,
					target.getAddress(),
					new Integer(target.getPort())
				}
				);
			}
		} catch (final CoreException e) {
			ProfilerUtils.warning("ProfilerTarget.getTargetName",
				"Getting target name failed with: " + e.getMessage(), e);
		}
		return message;
	}

	private static double getOsgiVersion() {
		final Bundle b = Platform.getBundle("org.eclipse.osgi");
		if(b == null) {
			// 3.5 is assumed when the framework bundle or its version header is missing.
			return 3.5d;
		}
		final String bundleVersion = (String)b.getHeaders().get("Bundle-Version");
		if(bundleVersion == null) {
			return 3.5d;
		}
		final Version v = new Version(bundleVersion);
		// Major plus minor over ten: 3.2.1 gives 3.2, which selects the older launcher class;
		// 3.4.0 gives 3.4, which selects the equinox one.
		return (double)v.getMajor() + ((double)v.getMinor()) / 10;
	}

	public String getAddress() {
		return this.address;
	}

	public int getPort() {
		return this.port;
	}

	public int getSampleRate() {
		return this.sampleRate;
	}

	public void refreshAll() {
		// Only switches when another target is current, so calling it on the current target
		// doesn't notify the views again.
		if(ProfilerTarget.current != this) {
			setCurrent(this);
		}
	}

	/*******************************************
	 * UI controls
	 *******************************************/

	public boolean isEventEnabled(final int event) {
		final ProfileSession data = this.profilerData;
		// Without data nothing is enabled; before the agent header arrives everything is. After
		// that, ids 1 to 6 map to header flags and any other id is false.
		if(data == null) {
			return false;
		}
		final AgentHeader header = data.getRoot();
		if(header == null) {
			return true;
		}
		switch(event) {
			case 1: return header.classesUsable;
			case 2: return header.entryTracked;
			case 3: return header.exitTracked;
			case 4: return header.loaderTracked;
			case 5: return header.allocTracked;
			case 6: return header.extraFlag;
			default: return false;
		}
	}

	public void startRecording() {
		final InstructionVisitor c = getModel();
		// Does nothing without a connection. Mode is 1 for real-time, else 2 when the sampling
		// wait filter is on, else 0. Aggregated mode sends the timing filter through
		// visitInsnRangeEnd, otherwise the sampling interval through visitInsnRange, both with
		// command byte 1.
		if(c != null) {
			this.aggregated = ProfilerPreferencePage.getCpuMode();
			this.cpuMode = 0;
			if(ProfilerPreferencePage.getCpuUseRealTime()) {
				this.cpuMode = 1;
			} else if(ProfilerPreferencePage.getSamplingFilterWait()) {
				this.cpuMode = 2;
			}
			if(this.aggregated) {
				this.sampleRate = ProfilerPreferencePage.getTimingFilter();
				c.visitInsnRangeEnd(
					(byte)1, this.cpuMode, this.sampleRate);
			} else {
				this.sampleRate = ProfilerPreferencePage.getSamplingInterval();
				c.visitInsnRange(
					(byte)1, this.cpuMode, this.sampleRate);
			}
		}
	}

	/**
	 * Continue (byte 2) and pause (byte 0) pick timing or sampling from the existing CPU session
	 * type, not from the current preference.
	 */
	public void continueRecording() {
		final InstructionVisitor c = getModel();
		if(c != null) {
			// Reuses the mode and rate stored by startRecording.
			if(this.profilerData.getTable() instanceof SessionCpuTime) {
				c.visitInsnRangeEnd(
					(byte)2, this.cpuMode, this.sampleRate);
			} else {
				c.visitInsnRange(
					(byte)2, this.cpuMode, this.sampleRate);
			}
		}
	}

	public void pause() {
		final InstructionVisitor c = getModel();
		if(c != null) {
			if(this.profilerData.getTable() instanceof SessionCpuTime) {
				// Pause sends zero mode and zero rate.
				c.visitInsnRangeEnd(
					(byte)0, 0, 0);
			} else {
				c.visitInsnRange(
					(byte)0, 0, 0);
			}
		}
	}

	public void setRange(final byte command, final byte opts) {
		final InstructionVisitor c = getModel();
		if(c != null) {
			c.visitBytePair(command, opts);
		}
	}

	public void setMode(final byte command) {
		final InstructionVisitor c = getModel();
		if(c != null) {
			// Counters are taken before the command is sent; getStartTimesOf exposes them.
			this.startTimes = ProfilerUtils.readCounters(true);
			// Command 60 marks a heap dump and starts a HeapDumpJob shown in a progress dialog
			// before the command goes out, so range callbacks for that dump find the job. Command
			// 62 marks a monitors dump, and any other command just sends the tag.
			if(command == 60) {
				this.heapDumping = true;
				final IProgressService progressService = PlatformUI.getWorkbench().
					getProgressService();
				this.progressTask = new HeapDumpJob(this);
				this.progressTask.schedule();
				progressService.showInDialog(
					ProfilerUIPlugin.getActiveShell(), this.progressTask);
			} else if(command == 62) {
				this.monitorsDumping = true;
			}
			c.visitByteTag(command);
		}
	}

	public void recordSample(final int what, final int height, 
		final int width) {
		// Ignored while suspended or without a connection.
		if(isSuspended()) {
			return;
		}
		final InstructionVisitor c = getModel();
		if(c != null) {
			c.visitIntTriple(
				what, height, width);
		}
	}

	public void clearData() {
		// Same guards as recordSample.
		if(isSuspended()) {
			return;
		}
		final InstructionVisitor c = getModel();
		if(c != null) {
			c.visitDone();
		}
	}

	/**
	 * Exports the profiler data together with the launch configuration.
	 * @return the error message or <b>null</b> on success
	 */
	public String exportData(final PrintOptions options, final IProgressMonitor monitor) {
		// Checked before locking: a missing launch or configuration returns a message instead of
		// exporting.
		if(this.launch == null) {
			return NLSMessages.exportErrorLaunch;
		}
		final ILaunchConfiguration configuration = this.launch.getLaunchConfiguration();
		if(configuration == null) {
			return NLSMessages.exportErrorLaunchConfig;
		}
		String error;
		// The session lock is held for the whole write, so code taking the same lock, such as
		// onEvent's class loader handling, waits until the file is done.
		synchronized(this.profilerData.getLock()) {
			error = writeBinaryExport(options, monitor, configuration, this.profilerData);
		}
		return error;
	}

	private static String writeBinaryExport(final PrintOptions options, final IProgressMonitor monitor, 
		final ILaunchConfiguration configuration, final ProfileSession data) {
		final long[] times = ProfilerUtils.readCounters(true);
		String error = null;
		ZipOutputStream zip = null;
		DataOutputStream out = null;
		try {
			// The file is a zip with one entry holding a format int, the configuration name, its
			// attributes as XML, and then the serialized data.
			zip = new ZipOutputStream(new FileOutputStream(options.fileName));
			zip.putNextEntry(new ZipEntry("JProfilerData"));
			out = new DataOutputStream(new BufferedOutputStream(zip));
			out.writeInt(394241);
			out.writeUTF(configuration.getName());
			out.writeUTF(serializeAttributes(configuration.getAttributes(), 
				configuration.getType().getIdentifier()));
			ProfilerDataSerializer.exportData(out, options, data, monitor);
		} catch(final Throwable e) {
			// Cancellation leaves error null; any other failure is logged and its localized
			// message, or toString when that is null, becomes the result.
			if(!(e instanceof OperationCanceledException)) {
				ProfilerUtils.error("ProfilerTarget.save", "Export profiler data failed", e);
				error = e.getLocalizedMessage();
				if(error == null) {
					error = e.toString();
				}
			}
		} finally {
			// The monitor is finished in every case; closing out also closes the zip stream
			// beneath it, and the later zip calls ignore their IOException.
			monitor.done();
			if(out != null) {
				try {
					out.close();
				} catch(final IOException e) {
					// Ignore
				}
			}
			if(zip != null) {
				try {
					zip.flush();
					zip.close();
				} catch(final IOException e) {
					// Ignore
				}
			}
			// A failed export deletes its file; problems while deleting are ignored.
			if(error != null) {
				try {
					new File(options.fileName).delete();
				} catch(final Exception e) {
					// Ignore
				}
			}
		}
		// Timing is recorded after the streams close, whether or not the export succeeded.
		ProfilerUtils.writeCounters("EXPORT_DATA_AS_BINARY", times);
		return error;
	}

	/** Serializes the launch configuration attributes as launch configuration XML */
	private static String serializeAttributes(final Map attributes, final String type) 
		throws CoreException, IOException, ParserConfigurationException, TransformerException {
		// Builds a launchConfiguration root carrying the type, with one element per attribute.
		final Document document = LaunchManager.getDocument();
		final Element root = document.createElement("launchConfiguration");
		root.setAttribute("type", type);
		document.appendChild(root);
		for(final Iterator i = attributes.keySet().iterator(); i.hasNext();) {
			final String key = (String)i.next();
			// A null key fails the whole export; null values are skipped.
			if(key == null) {
				throw new DebugException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), 
					NLSMessages.exportErrorLaunchKey));
			}
			final Object value = attributes.get(key);
			if(value == null) {
				continue;
			}
			root.appendChild(createAttributeElement(document, key, value));
		}
		return LaunchManager.serializeDocument(document);
	}

	private static Element createAttributeElement(final Document document, final String key, 
		final Object value) {
		// The element tag follows the value's runtime type; a type outside these six yields null.
		if(value instanceof String) {
			return createValueElement(document, "stringAttribute", key, (String)value);
		}
		if(value instanceof Integer) {
			return createValueElement(document, "intAttribute", key, ((Integer)value).toString());
		}
		if(value instanceof Boolean) {
			return createValueElement(document, "booleanAttribute", key, ((Boolean)value).toString());
		}
		if(value instanceof Map) {
			return createMapElement(document, "mapAttribute", key, (Map)value);
		}
		if(value instanceof List) {
			return createListElement(document, "listAttribute", key, (List)value);
		}
		if(value instanceof Set) {
			return createSetElement(document, "setAttribute", key, (Set)value);
		}
		return null;
	}

	private static Element createValueElement(final Document document, final String tag, 
		final String key, final String value) {
		final Element element = createKeyElement(document, tag, key);
		element.setAttribute("value", value);
		return element;
	}

	private static Element createMapElement(final Document document, final String tag, 
		final String key, final Map map) {
		final Element element = createKeyElement(document, tag, key);
		// Each map entry becomes a mapEntry with key and value; values are cast to String.
		for(final Iterator i = map.keySet().iterator(); i.hasNext();) {
			final String entryKey = (String)i.next();
			element.appendChild(createValueElement(document, "mapEntry", entryKey, 
				(String)map.get(entryKey)));
		}
		return element;
	}

	private static Element createListElement(final Document document, final String tag, 
		final String key, final List list) {
		return createCollectionElement(document, tag, key, list, "listEntry");
	}

	private static Element createSetElement(final Document document, final String tag, 
		final String key, final Set set) {
		return createCollectionElement(document, tag, key, set, "setEntry");
	}

	private static Element createCollectionElement(final Document document, final String tag, 
		final String key, final Collection collection, final String entryTag) {
		final Element element = createKeyElement(document, tag, key);
		// Entries must be strings; any other type raises ClassCastException, which
		// writeBinaryExport reports as the export error.
		for(final Iterator i = collection.iterator(); i.hasNext();) {
			final String value = (String)i.next();
			final Element entry = document.createElement(entryTag);
			entry.setAttribute("value", value);
			element.appendChild(entry);
		}
		return element;
	}

	private static Element createKeyElement(final Document document, final String tag, 
		final String key) {
		final Element element = document.createElement(tag);
		element.setAttribute("key", key);
		return element;
	}

	/**
	 * Exports the profiler data as XML.
	 * @return the error message or <b>null</b> on success
	 */
	public String exportXml(final PrintOptions options, final IProgressMonitor monitor) {
		final long[] times = ProfilerUtils.readCounters(true);
		PrintStream out = null;
		String error = null;
		try {
			// FileOutputStream truncates an existing file. Cancellation and errors are handled as
			// in writeBinaryExport, and a failed file is deleted.
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(options.fileName)));
			ProfilerDataSerializer.exportXml(out, options, this.profilerData, monitor);
		} catch(final Throwable e) {
			if(!(e instanceof OperationCanceledException)) {
				ProfilerUtils.error("ProfilerTarget.saveAsXml", "Export profiler data as XML failed", e);
				error = e.getLocalizedMessage();
				if(error == null) {
					error = e.toString();
				}
			}
		} finally {
			if(out != null) {
				out.close();
			}
			if(error != null) {
				try {
					new File(options.fileName).delete();
				} catch(final Exception e) {
					// Ignore
				}
			}
		}
		ProfilerUtils.writeCounters("EXPORT_DATA_AS_XML", times);
		return error;
	}

	/**
	 * Exports the profiler data as text.
	 * @return the error message or <b>null</b> on success
	 */
	public String exportText(final PrintOptions options, final IProgressMonitor monitor) {
		final long[] times = ProfilerUtils.readCounters(true);
		PrintStream out = null;
		String error = null;
		try {
			// Same flow as exportXml, using the text serializer and its own counter label.
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(options.fileName)));
			ProfilerDataSerializer.exportText(out, options, this.profilerData, monitor);
		} catch(final Throwable e) {
			if(!(e instanceof OperationCanceledException)) {
				ProfilerUtils.error("ProfilerTarget.saveAsText", "Export profiler data as text failed", e);
				error = e.getLocalizedMessage();
				if(error == null) {
					error = e.toString();
				}
			}
		} finally {
			if(out != null) {
				out.close();
			}
			if(error != null) {
				try {
					new File(options.fileName).delete();
				} catch(final Exception e) {
					// Ignore
				}
			}
		}
		ProfilerUtils.writeCounters("EXPORT_DATA_AS_TEXT", times);
		return error;
	}

	public boolean isTempsKept() {
		return this.keepTemps;
	}

	public void setTempsKept(final boolean keepTemps) {
		this.keepTemps = keepTemps;
	}

	public boolean canResume() {
		// Only a live, suspended target can resume.
		if(isRecording() && this.suspended) {
			return true;
		}
		return false;
	}

	public boolean canSuspend() {
		// Suspending also requires the connection to be established.
		if(isRecording() && !this.suspended && 
			!this.connecting) {
			return true;
		}
		return false;
	}

	public boolean isSuspended() {
		return this.suspended;
	}

	public void resume() throws DebugException {
		// The flag changes only after the command is sent; on failure handleException either
		// rethrows or, for a closed connection, returns with the flag unchanged.
		try {
			final InstructionVisitor c = getModel();
			if(c != null) {
				c.visitLine();
			}
			this.suspended = false;
		} catch (final Exception ioe) {
			handleException(ioe);
		}
	}

	public void suspend() throws DebugException {
		// Mirrors resume with the suspend command.
		try {
			final InstructionVisitor c = getModel();
			if(c != null) {
				c.visitLabel();
			}
			this.suspended = true;
		} catch (final Exception ioe) {
			handleException(ioe);
		}
	}

	public boolean canTerminate() {
		// Returns false only when not connecting, the target is terminated or is a remote launch
		// not on the MBS transport, and it either can't disconnect or the configuration disallows
		// termination. So while connecting it is always true, letting terminate cancel the
		// connection; a live local launch also gives true.
		if(!this.connecting && 
			((isRemoteLaunch(this.launch) && 
				!ProfilerLaunchHelper.isRemoteMbsTransport(
					this.launch.getLaunchConfiguration(), true)) || 
				this.terminated) && 
			(!canDisconnect() || !allowTerminate())) {
			return false;
		}
		return true;
	}

	public boolean isTerminated() {
		return this.terminated;
	}

	public void terminate() throws DebugException {
		// While connecting, terminating only cancels the monitor, and waitForConnection then marks
		// the failure; otherwise the terminate command is sent and the flag set.
		if(this.connecting && (this.progressMonitor != null)) {
			this.progressMonitor.setCanceled(true);
		} else {	
			try {
				final InstructionVisitor c = getModel();
				if(c != null) {
					c.visitStart();
				}
				this.terminated = true;
			} catch (final Exception ioe) {
				handleException(ioe);
			}
		}
	}

	private boolean allowTerminate() {
		// False when there is no configuration or reading the attribute fails.
		boolean allow = false;
		try {
			final ILaunchConfiguration c = this.launch.getLaunchConfiguration();
			if (c != null) {
				allow = c.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
			}
		} catch (final CoreException e) {
			ProfilerUtils.warning("ProfilerTarget.allowTerminate",
				"Getting attribute failed with: " + e.getMessage(), e);
		}
		return allow;
	}

	public boolean canDisconnect() {
		// True only for live remote launches not on the MBS transport, after the connection is
		// established.
		return (isRemoteLaunch(this.launch) && 
			!this.terminated && 
			!this.disconnected && 
			!this.connecting && 
			!ProfilerLaunchHelper.isRemoteMbsTransport(
				this.launch.getLaunchConfiguration(), true)) ? true : false;
	}

	public void disconnect() throws DebugException {
		// Passes true, so the confirmation dialog may appear.
		disconnectTarget(true);
	}
	
	private void disconnectTarget(final boolean yesno) throws DebugException {
		try {
			// Asks only when the workbench isn't closing, confirmation is requested, and the
			// target is suspended or waited for an incoming address. A true answer in r[0]
			// abandons the disconnect: a change event is fired for the launch's debug target and a
			// cancel DebugException is thrown.
			if(!PlatformUI.getWorkbench().isClosing() && 
				yesno && (isSuspended() || this.hasNoAddress)) {
				final boolean[] r = new boolean[1];
				ProfilerUIPlugin.runSync(new ApplicationConfirmRunnable(this, r));
				if(r[0]) {
					final IDebugTarget target = getLaunch().getDebugTarget();
					final DebugPlugin debugPlugin = DebugPlugin.getDefault();
					if(debugPlugin != null) {
						debugPlugin.fireDebugEventSet(new DebugEvent[] {
							new DebugEvent(target, DebugEvent.CHANGE, DebugEvent.CONTENT)
						}
						);
					}
					throw new DebugException(Status.CANCEL_STATUS);
				}
			}
			// A suspended target on the MBS transport is resumed before the disconnect command is
			// sent.
			if(isSuspended() && 
				ProfilerLaunchHelper.isRemoteMbsTransport(
					this.launch.getLaunchConfiguration(), false)) {
				resume();
			}
			final InstructionVisitor c = getModel();
			if(c != null) {
				c.visitEnd();
			}
		} catch (final DebugException de) {
			// Rethrown as is, so the cancel and resume errors aren't wrapped by the generic
			// handler below.
			throw de;
		} catch (final Exception ioe) {
			handleException(ioe);
		}
	}

	public boolean isDisconnected() {
		return this.disconnected;
	}

	private static void handleException(final Exception e) throws DebugException {
		// Errors caused by a closed connection are swallowed; any other becomes a DebugException
		// carrying the original message.
		if (!ProfilerStreamThread.isConnectionClosed(e)) {
			throw new DebugException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), e.getMessage()));
		}
	}

	/**
	 * ILaunch class, loaded by name on the first getAdapter call and cached.
	 */
	static Class launchClass;
	public Object getAdapter(final Class adapter) {
		Class c = ProfilerTarget.launchClass;
		if(c == null) {
			try {
				c = ProfilerTarget.launchClass = 
					Class.forName("org.eclipse.debug.core.ILaunch");
			} catch(final ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		// Requests for ILaunch return the launch; all others go to PlatformObject.
		if (adapter == c) {
			return this.getLaunch();
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Package-level accessors that give other classes in this package access to private fields and
	 * helpers.
	 */
	static int getPortOf(final ProfilerTarget ref) {
		return ref.port;
	}

	static IViewPart getView() {
		return ProfilerTarget.openViewPart();
	}

	static ViewController findViewFor(final String viewId, final ExportTarget target) {
		return ProfilerTarget.showView(viewId, target);
	}

	/**
	 * Sets the heap dump flag directly, without the listener notification onStep sends.
	 */
	static void setHeapDumpingOf(final ProfilerTarget ref, final boolean flag) {
		ref.heapDumping = flag;
	}

	static void setProgressTaskOf(final ProfilerTarget ref, final HeapDumpJob task) {
		ref.progressTask = task;
	}

	static long[] getStartTimesOf(final ProfilerTarget ref) {
		return ref.startTimes;
	}

	static void setMonitorsDumpingOf(final ProfilerTarget ref, final boolean flag) {
		ref.monitorsDumping = flag;
	}

	static IWorkbenchPage getActivePageOf() {
		return ProfilerTarget.getActivePage();
	}

	/**
	 * True when the target waited for an incoming address.
	 */
	static boolean isLocalOf(final ProfilerTarget ref) {
		return ref.hasNoAddress;
	}
}
