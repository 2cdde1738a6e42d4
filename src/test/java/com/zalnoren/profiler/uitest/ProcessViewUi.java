package com.zalnoren.profiler.uitest;

import static com.zalnoren.profiler.uitest.ActionsUi.awaitHeapDumpOfItems;
import static com.zalnoren.profiler.uitest.ActionsUi.awaitTrue;
import static com.zalnoren.profiler.uitest.ActionsUi.contextMenuAction;
import static com.zalnoren.profiler.uitest.ActionsUi.find;
import static com.zalnoren.profiler.uitest.ActionsUi.findItem;
import static com.zalnoren.profiler.uitest.ActionsUi.hideView;
import static com.zalnoren.profiler.uitest.ActionsUi.page;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.freePort;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.startProgram;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.process.EditLaunchConfigurationAction;
import com.zalnoren.profiler.ui.views.HeapDumpView;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The process view's actions (toolbar and context menu) on programs profiled through the stand-in agent, set
 * up as ActionsUi does (from where LaunchSupport.finishLaunch goes on once the licence check has passed, the
 * launch holding the program's process). The plug-in reaches the agent through a tap that passes every byte
 * on and notes the opcode of each command, so a test can tell what the agent was told. Each test profiles a
 * program of its own; one of them with a launch that has triggers.
 */
public class ProcessViewUi {
    /**
     * One entry per profile() call. All of them are torn down once, after the last test of the
     * class.
     */
    private static final List<Profiled> profiled = new ArrayList<>();

    @AfterClass
    public static void stopProfiling() throws Exception {
        for (Profiled p : profiled) {
            // The target is terminated only if it still can be; a test may already have ended or
            // disconnected it.
            if (p.target.canTerminate() && !p.target.isTerminated()) {
                p.target.terminate();
            }
            // Forced even if the program ended by itself; stopping a process that is no longer
            // running has no effect.
            p.program.destroyForcibly();
            p.tap.close();
            // Only saved configurations are deleted, so none of them is left in the workspace.
            if (!p.configuration.isWorkingCopy()) {
                p.configuration.delete();
            }
        }
    }

    /**
     * Disconnect, on the target of a remote Java application launch (the launches it is enabled for), tells
     * the agent to disconnect (command 2): the connection ends, the target stops recording, and the program
     * goes on running.
     */
    @Test(timeout = 120_000)
    public void disconnectEndsTheConnectionButTheProgramRuns() throws Exception {
        Profiled p = profile("ProcessViewUiRemote", IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION);
        ProcessView view = selectInProcessView(p.target);
        IAction disconnect = view.getAction("processDisconnect");
        awaitTrue("Disconnect is not enabled for the remote target", disconnect::isEnabled);
        ui(() -> {
            disconnect.run();
            return null;
        });
        // An opcode is noted only after its whole payload has been passed on, so contains(2) means
        // the agent received the full command.
        awaitTrue("the agent was not told to disconnect", () -> p.tap.ops.contains(2));
        awaitTrue("the agent's side of the connection did not end", () -> p.tap.agentClosed);
        awaitTrue("the target still records", () -> !p.target.isRecording());
        // Gives the program a second to end, if the disconnect were to end it, before checking
        // that it is still alive.
        Thread.sleep(1000);
        assertTrue("the program ended with the connection", p.program.isAlive());
    }

    /**
     * Edit configuration, in the context menu of the launch's entry, opens the launch configuration dialog on
     * that launch's configuration (its name in the dialog's Name field); closed again here.
     */
    @Test(timeout = 120_000)
    public void editConfigurationOpensTheLaunchDialogOnIt() throws Exception {
        Profiled p = profile("ProcessViewUiEdited", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        Tree tree = ui(() -> tree(selectInProcessView(p.launch)));
        IAction edit = ui(() -> contextMenuAction(tree, a -> a instanceof EditLaunchConfigurationAction));
        assertNotNull("no edit configuration action in the launch entry's context menu", edit);
        // the dialog is modal: the action runs later, the dialog is looked at from here meanwhile
        Display.getDefault().asyncExec(edit::run);
        Shell dialog = awaitShell(s -> s.getData() instanceof LaunchConfigurationsDialog);
        try {
            String name = p.configuration.getName();
            awaitTrue("the dialog does not show the configuration " + name,
                () -> find(dialog, Text.class, t -> name.equals(t.getText())) != null);
        } finally {
            // Closed through its Window so the dialog shuts down its own way, even when the check
            // above failed.
            ui(() -> ((Window) dialog.getData()).close());
        }
    }

    /**
     * Remove terminated, once the program has ended (its launch is terminated), removes the launch's entry from
     * the process view and the launch from the launch manager.
     */
    @Test(timeout = 120_000)
    public void removeTerminatedRemovesTheEndedLaunch() throws Exception {
        Profiled p = profile("ProcessViewUiEnded", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        ProcessView view = selectInProcessView(p.launch);
        // The process is attached to the launch by DebugPlugin.newProcess in profile(), so ending
        // it is what makes the launch terminated.
        p.program.destroyForcibly();
        awaitTrue("the launch is not terminated", p.launch::isTerminated);
        IAction remove = view.getAction("processRemoveTerminated");
        awaitTrue("Remove terminated is not enabled", remove::isEnabled);
        ui(() -> {
            remove.run();
            return null;
        });
        awaitTrue("the ended launch is still in the process view", () -> findItem(tree(view).getItems(), p.launch) == null);
        assertFalse(Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).contains(p.launch));
    }

    /**
     * Suspend, on the program's target, tells the agent to suspend (command 12), marks the target suspended and
     * enables Resume; Resume tells the agent to resume (command 13), clears the mark and enables Suspend.
     */
    @Test(timeout = 120_000)
    public void suspendAndResumeTellTheAgentAndTurnTheTargetsState() throws Exception {
        Profiled p = profile("ProcessViewUiSuspended", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        ProcessView view = selectInProcessView(p.target);
        IAction suspend = view.getAction("processSuspend");
        IAction resume = view.getAction("processResume");
        awaitTrue("Suspend is not enabled for the program", suspend::isEnabled);
        assertFalse(ui(resume::isEnabled));
        ui(() -> {
            suspend.run();
            return null;
        });
        // Checked at once: run() marks the target suspended itself. The agent's command arrives
        // asynchronously and is waited for.
        assertTrue("the target is not suspended", p.target.isSuspended());
        awaitTrue("the agent was not told to suspend", () -> p.tap.ops.contains(12));
        assertTrue(ui(resume::isEnabled));
        assertFalse(ui(suspend::isEnabled));

        ui(() -> {
            resume.run();
            return null;
        });
        assertFalse("the target is still suspended", p.target.isSuspended());
        awaitTrue("the agent was not told to resume", () -> p.tap.ops.contains(13));
        assertTrue(ui(suspend::isEnabled));
    }

    /**
     * Terminate and relaunch, on the program's launch, ends the program and then launches its configuration
     * again in the same mode: a new launch, which stops at the launch's licence check with its message.
     */
    @Test(timeout = 120_000)
    public void terminateAndRelaunchEndsTheProgramAndStopsAtTheLicenceCheck() throws Exception {
        Profiled p = profile("ProcessViewUiRelaunched", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        ILaunchConfiguration configuration = p.configuration;
        // Listeners are called on other threads. Both lists are synchronized, and are streamed
        // only inside synchronized blocks, as iterating a synchronized list requires.
        List<ILaunch> added = Collections.synchronizedList(new ArrayList<>());
        List<IStatus> failed = Collections.synchronizedList(new ArrayList<>());
        ILaunchListener launches = new ILaunchListener() {
            public void launchAdded(ILaunch l) {
                added.add(l);
            }

            public void launchChanged(ILaunch l) {
            }

            public void launchRemoved(ILaunch l) {
            }
        };
        JobChangeAdapter jobs = new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                // Only ERROR results are kept, and a job may finish with no result at all.
                if (event.getResult() != null && event.getResult().getSeverity() == IStatus.ERROR) {
                    failed.add(event.getResult());
                }
            }
        };
        // Snapshot of the shells open now, so the finally block closes only dialogs the relaunch
        // opened.
        List<Shell> before = ui(() -> Arrays.asList(Display.getDefault().getShells()));
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(launches);
        Job.getJobManager().addJobChangeListener(jobs);
        try {
            ProcessView view = selectInProcessView(p.launch);
            IAction relaunch = view.getAction("processTerminateRelaunch");
            awaitTrue("Terminate and relaunch is not enabled", relaunch::isEnabled);
            ui(() -> {
                relaunch.run();
                return null;
            });
            // waitFor returns false on timeout, which fails the assertion.
            assertTrue("the program still runs", p.program.waitFor(30, TimeUnit.SECONDS));
            awaitTrue("the launch is not terminated", p.launch::isTerminated);
            awaitTrue("no new launch of " + configuration.getName(), () -> {
                synchronized (added) {
                    // The new launch is told apart from the old one by identity, and matched by
                    // configuration name and profile mode.
                    return added.stream().anyMatch(l -> l != p.launch
                        && configuration.getName().equals(l.getLaunchConfiguration().getName())
                        && ILaunchManager.PROFILE_MODE.equals(l.getLaunchMode()));
                }
            });
            awaitTrue("the relaunch did not stop at the licence check", () -> {
                synchronized (failed) {
                    return failed.stream().anyMatch(s -> NLSMessages.versionExpired.equals(s.getMessage()));
                }
            });
        } finally {
            // Listeners are removed even on failure so later tests do not collect into these
            // lists.
            Job.getJobManager().removeJobChangeListener(jobs);
            DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(launches);
            closeNewShells(before);
        }
    }

    /**
     * Terminate and remove, on a program's launch, asks for confirmation (the launch can still be terminated);
     * on Yes it ends the program and removes the launch from the launch manager and its entry from the view.
     */
    @Test(timeout = 120_000)
    public void terminateAndRemoveEndsTheProgramAndRemovesItsEntry() throws Exception {
        Profiled p = profile("ProcessViewUiRemoved", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        ProcessView view = selectInProcessView(p.launch);
        IAction terminateRemove = view.getAction("processTerminateRemove");
        awaitTrue("Terminate and remove is not enabled", terminateRemove::isEnabled);
        // the confirmation is modal: the action runs later, the question is answered from here meanwhile
        Display.getDefault().asyncExec(terminateRemove::run);
        // Matched by both MessageDialog and title, so that an unrelated message dialog is never
        // answered.
        Shell question = awaitShell(s -> s.getData() instanceof MessageDialog
            && NLSMessages.processViewTerminateAndRemove.equals(s.getText()));
        ui(() -> {
            find(question, Button.class, b -> IDialogConstants.YES_LABEL.equals(b.getText()))
                .notifyListeners(SWT.Selection, new Event());
            return null;
        });
        assertTrue("the program still runs", p.program.waitFor(30, TimeUnit.SECONDS));
        awaitTrue("the launch is still in the launch manager",
            () -> !Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).contains(p.launch));
        awaitTrue("the launch is still in the process view", () -> findItem(tree(view).getItems(), p.launch) == null);
    }

    /**
     * Terminate, on the target of a remote Java application launch that allows terminating, tells the agent to
     * stop (command 1): the program's VM ends (by itself, exit code 0, once the connection is closed).
     */
    @Test(timeout = 120_000)
    public void terminateOnARemoteTargetEndsTheProgramsVm() throws Exception {
        Profiled p = profile("ProcessViewUiRemoteTerminated", IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION,
            c -> c.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, true));
        ProcessView view = selectInProcessView(p.target);
        IAction terminate = view.getAction("processTerminate");
        awaitTrue("Terminate is not enabled for the remote target", terminate::isEnabled);
        ui(() -> {
            terminate.run();
            return null;
        });
        awaitTrue("the agent was not told to stop", () -> p.tap.ops.contains(1));
        assertTrue("the program still runs", p.program.waitFor(30, TimeUnit.SECONDS));
        // Safe to read here because waitFor returned true, so the process has ended.
        assertEquals("the program's exit code", 0, p.program.exitValue());
    }

    /**
     * A launch with two triggers, each on entry of one of the program's own methods (written as the Triggers tab
     * writes them): "export data" (112) on tick() makes the plug-in write its .jpd file (under the export's name,
     * in the working folder), "dump heap" (64) on tock() opens the heap dump view with the program's Items.
     */
    @Test(timeout = 180_000)
    public void triggersOnEntryExportTheDataAndDumpTheHeap() throws Exception {
        hideView(HeapDumpView.className);
        // lastModified may be coarser than the clock. Allowing 2 s of slack keeps a file written
        // right at the start from being missed.
        long started = System.currentTimeMillis() - 2000;
        FileFilter exported = f -> f.getName().matches("mBProfilerData-.*\\.jpd") && f.lastModified() >= started;
        // The working folder of this VM, where the export is expected.
        File folder = new File("").getAbsoluteFile();
        Profiled p = profile("ProcessViewUiTriggers", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION, c -> {
            c.setAttribute("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", 2);
            c.setAttribute("com.zalnoren.profiler.launcher.TRIGGER_0", trigger("tick()", "112"));
            c.setAttribute("com.zalnoren.profiler.launcher.TRIGGER_1", trigger("tock()", "64"));
        });
        try {
            awaitTrue("no .jpd file written in " + folder, () -> {
                for (File f : folder.listFiles(exported)) {
                    try (ZipFile zip = new ZipFile(f)) {
                        // A file still being written either throws or lacks the entry. Only a
                        // complete entry counts as exported.
                        if (zip.getEntry("JProfilerData") != null) {
                            return true;
                        }
                    } catch (IOException e) {
                        // not written yet
                    }
                }
                return false;
            });
            awaitHeapDumpOfItems();
        } finally {
            p.target.terminate();
            p.program.waitFor(30, TimeUnit.SECONDS);
            // Exported files are removed even when the wait failed, so they cannot satisfy a later
            // run's filter.
            for (File f : folder.listFiles(exported)) {
                f.delete();
            }
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** A trigger row of ProfiledProgram's method on entry, as the Triggers tab stores it. */
    private static Map<String, String> trigger(String method, String action) {
        Map<String, String> row = new HashMap<>();
        row.put("com.zalnoren.profiler.launcher.TRIGGER_ENABLED", "true");
        row.put("com.zalnoren.profiler.launcher.TRIGGER_CLASS", ProfiledProgram.class.getName());
        row.put("com.zalnoren.profiler.launcher.TRIGGER_METHOD", method);
        // "1" is entry, the only event these rows use; the exit event is stored as "2".
        row.put("com.zalnoren.profiler.launcher.TRIGGER_EVENT", "1");
        row.put("com.zalnoren.profiler.launcher.TRIGGER_ACTION", action);
        return row;
    }

    /** A program profiled through the stand-in agent, and its launch. */
    private static final class Profiled {
        Process program;
        ILaunchConfiguration configuration;
        Launch launch;
        ProfilerTarget target;
        CommandTap tap;
    }

    /**
     * Starts the program with the stand-in agent and profiles it as ActionsUi does, behind the licence check,
     * with a saved configuration of the given type (remote ones with the loopback host in their connect map).
     */
    private static Profiled profile(String name, String typeId) throws Exception {
        return profile(name, typeId, c -> { });
    }

    /** The same with the settings made on the configuration before it is saved. */
    private static Profiled profile(String name, String typeId, Consumer<ILaunchConfigurationWorkingCopy> settings)
            throws Exception {
        Profiled p = new Profiled();
        int port = freePort();
        p.program = startProgram(port);
        // The tap connects to the program's port. The plug-in is given the tap's port instead, so
        // every command passes through the tap.
        p.tap = new CommandTap(port);
        // Listed before the configuration is made, so the program and tap are already in the
        // teardown list.
        profiled.add(p);

        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationWorkingCopy copy = manager.getLaunchConfigurationType(typeId).newInstance(null, name);
        copy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ProfiledProgram.class.getName());
        copy.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", p.tap.port());
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION.equals(typeId)) {
            Map<String, String> connect = new HashMap<>();
            connect.put("hostname", host);
            connect.put("port", "8000");
            copy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
        }
        settings.accept(copy);
        // doSave returns the saved configuration. The launch and target use that one, not the
        // working copy.
        p.configuration = copy.doSave();
        // The source locator is built for the configuration's type and filled with its defaults,
        // as a normal launch would have it.
        IPersistableSourceLocator locator = manager.newSourceLocator(p.configuration.getType().getSourceLocatorId());
        ((ISourceLookupDirector) locator).initializeDefaults(p.configuration);
        p.launch = new Launch(p.configuration, ILaunchManager.PROFILE_MODE, locator);
        manager.addLaunch(p.launch);
        // Attaching the program's process makes the launch end when the program ends, and lets
        // terminate actions reach it.
        DebugPlugin.newProcess(p.launch, p.program, name);

        ui(() -> page().showView(ProcessView.CLASS_NAME));
        p.target = new ProfilerTarget(p.configuration, host, p.tap.port(), p.launch, new NullProgressMonitor(), 0, null);
        p.target.connect();
        // The agent must have sent something back and the target must accept Suspend; only then is
        // the profiling session considered up.
        awaitTrue("the target of " + name + " does not record", () -> p.tap.agentSpoke && p.target.canSuspend());
        return p;
    }

    /**
     * Stands between the plug-in and the stand-in agent: passes every byte on both ways and notes the opcode of
     * each command the plug-in sends (payload sizes as the stand-in agent reads them). When the agent closes its
     * side, the plug-in's side is closed too.
     */
    private static final class CommandTap {
        final List<Integer> ops = Collections.synchronizedList(new ArrayList<>());
        volatile boolean agentSpoke, agentClosed;
        private final ServerSocket server;
        private volatile Socket plugin, agent;

        CommandTap(int agentPort) throws IOException {
            // Port 0 takes any free port on loopback. The backlog of 1 is enough because only the
            // plug-in's single connection is accepted.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> serve(agentPort), "uitest command tap");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        void close() throws IOException {
            server.close();
            for (Socket s : new Socket[] { plugin, agent }) {
                if (s != null) {
                    s.close();
                }
            }
        }

        private void serve(int agentPort) {
            try {
                plugin = server.accept();
                // The program may not be listening yet. Connecting is retried every 200 ms, and
                // after 20 s the last error ends the tap.
                for (long end = System.currentTimeMillis() + 20_000; agent == null; Thread.sleep(200)) {
                    try {
                        agent = new Socket(InetAddress.getLoopbackAddress(), agentPort);
                    } catch (IOException e) {
                        if (System.currentTimeMillis() > end) {
                            throw e;
                        }
                    }
                }
                // Copies agent to plug-in on its own thread and flushes each chunk. When the
                // agent's side ends, the plug-in's side is closed so the plug-in sees the end too.
                Thread back = new Thread(() -> {
                    try {
                        InputStream in = agent.getInputStream();
                        OutputStream out = plugin.getOutputStream();
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) >= 0; ) {
                            out.write(b, 0, n);
                            out.flush();
                            agentSpoke = true;
                        }
                    } catch (IOException e) {
                        // closed
                    }
                    agentClosed = true;
                    try {
                        plugin.close();
                    } catch (IOException e) {
                        // closed
                    }
                }, "uitest command tap (agent)");
                back.setDaemon(true);
                back.start();
                OutputStream out = agent.getOutputStream();
                // Every byte the parser reads is written to the agent as it is read, so parsing
                // and forwarding stay in step without a separate copy.
                DataInputStream in = new DataInputStream(new FilterInputStream(plugin.getInputStream()) {
                    public int read() throws IOException {
                        int c = super.read();
                        if (c >= 0) {
                            out.write(c);
                        }
                        return c;
                    }

                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n > 0) {
                            out.write(b, off, n);
                        }
                        return n;
                    }
                });
                // Each case consumes the payload length the agent reads for that opcode. An opcode
                // not listed is taken to carry no payload, and a wrong length would misread every
                // later opcode.
                for (int op; (op = in.read()) >= 0; ) {
                    switch (op) {
                    case 48: case 54: case 56:
                        in.skipBytes(1);
                        break;
                    case 50: case 52:
                        in.readFully(new byte[6]);
                        break;
                    case 64: case 124:
                        in.readFully(new byte[4]);
                        break;
                    case 96:
                        in.readFully(new byte[12]);
                        break;
                    case 112:
                        in.readFully(new byte[2]);
                        // Two strings, each prefixed by an unsigned 16-bit length. With strings of
                        // 3 and 5 bytes, opcode 112 is followed by 2 + 2 + 3 + 2 + 5 + 8 = 22
                        // bytes.
                        in.readFully(new byte[in.readUnsignedShort()]);
                        in.readFully(new byte[in.readUnsignedShort()]);
                        in.readFully(new byte[8]);
                        break;
                    case 125:
                        in.readFully(new byte[2]);
                        break;
                    default:
                        break;
                    }
                    // The whole command is flushed to the agent before its opcode is noted.
                    out.flush();
                    ops.add(op);
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** Selects the entry of the element (a target or launch) in the process view, as a click does. */
    static ProcessView selectInProcessView(Object element) throws Exception {
        ProcessView view = (ProcessView) ui(() -> page().showView(ProcessView.CLASS_NAME));
        awaitTrue("no entry in the process view for " + element, () -> {
            Tree tree = tree(view);
            TreeItem item = findItem(tree.getItems(), element);
            if (item == null) {
                return false;
            }
            // setSelection sends no event, so Selection with the item is notified as a click
            // would.
            tree.setSelection(item);
            Event e = new Event();
            e.item = item;
            tree.notifyListeners(SWT.Selection, e);
            return true;
        });
        return view;
    }

    private static Tree tree(ProcessView view) {
        return (Tree) ((Viewer) view.getSite().getSelectionProvider()).getControl();
    }

    private static Shell awaitShell(Predicate<Shell> p) throws Exception {
        AtomicReference<Shell> found = new AtomicReference<>();
        awaitTrue("the dialog did not open", () -> {
            for (Shell shell : Display.getDefault().getShells()) {
                // Hidden and disposed shells are skipped. If several shells match, the last one in
                // the display's list is taken.
                if (!shell.isDisposed() && shell.isVisible() && p.test(shell)) {
                    found.set(shell);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Closes the shells (dialogs, e.g. of a failed launch) opened since. */
    private static void closeNewShells(List<Shell> before) throws Exception {
        ui(() -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if (!before.contains(shell) && !shell.isDisposed()) {
                    System.out.println("uitest closing shell: " + shell.getText());
                    // JFace windows are closed through their Window so their own close handling
                    // runs. Plain shells are closed directly.
                    if (shell.getData() instanceof Window) {
                        ((Window) shell.getData()).close();
                    } else {
                        shell.close();
                    }
                }
            }
            return null;
        });
    }

}
