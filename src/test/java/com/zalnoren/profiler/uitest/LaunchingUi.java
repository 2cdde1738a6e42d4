package com.zalnoren.profiler.uitest;

import static com.zalnoren.profiler.uitest.ProfilerViewsUi.freePort;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.startProgram;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.stop;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.launcher.dialogs.ProfilerOptions;
import com.zalnoren.profiler.launcher.dialogs.triggers.TriggersTab;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * In the running workbench (start/uitest.sh): the profile launch of a remote Java application, the Profiler
 * options and Triggers tabs of the launch dialog, and the triggers tab's refusal of a bad class name.
 */
public class LaunchingUi {
    /**
     * Attribute keys are this prefix plus the short name, e.g. PREFIX + "PROF_PORT" gives
     * "com.zalnoren.profiler.launcher.PROF_PORT".
     */
    private static final String PREFIX = "com.zalnoren.profiler.launcher.";
    /**
     * Polling limit for the process view, in milliseconds. It stays under the test's 120 s timeout
     * so the assertion message is reported instead of a timeout.
     */
    private static final long WAIT = 60_000;
    /**
     * Every shell that open() makes is listed here so cleanUp disposes it, even when an assertion
     * failed midway.
     */
    private final List<Shell> shells = new ArrayList<>();
    private Process program;
    private ProfilerTarget target;

    @After
    public void cleanUp() throws Exception {
        // Shells are disposed before the target and program are stopped.
        ui(() -> {
            for (Shell s : shells) {
                s.dispose();
            }
            return null;
        });
        stop(target, program);
    }

    /**
     * Profile on a remote Java application stops at the licence check with its message; behind it, the
     * launch goes on as LaunchSupport.finishLaunch does (host from the connect map, port from PROF_PORT),
     * connects to the program run with the stand-in agent, and the program shows in the process view under
     * the launch.
     */
    @Test(timeout = 120_000)
    public void remoteProfileLaunchConnectsAndShowsInTheProcessView() throws Exception {
        int port = freePort();
        program = startProgram(port);

        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationWorkingCopy configuration = manager
            .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION)
            .newInstance(null, "RemoteProfiledProgram");
        // as the remote connection tab stores them
        Map<String, String> connect = new HashMap<>();
        connect.put("hostname", InetAddress.getLoopbackAddress().getHostAddress());
        // The profiler connection does not use this port; the target is given PROF_PORT below.
        connect.put("port", "8000");
        configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
        configuration.setAttribute(PREFIX + "PROF_PORT", port);

        try {
            configuration.launch(ILaunchManager.PROFILE_MODE, new NullProgressMonitor());
            fail("the profile launch went past the licence check");
        } catch (CoreException e) {
            // The launch must fail with exactly the versionExpired message. Any other
            // CoreException fails here, and a successful launch fails above.
            assertEquals(NLSMessages.versionExpired, e.getStatus().getMessage());
        }

        // behind the check, as LaunchSupport.finishLaunch goes on
        Map<String, String> map = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map<String, String>) null);
        Launch launch = new Launch(configuration, ILaunchManager.PROFILE_MODE, null);
        manager.addLaunch(launch);
        // PROF_PORT is set above, so the default 5115 is not used here.
        target = new ProfilerTarget(configuration, map.get("hostname"),
            configuration.getAttribute(PREFIX + "PROF_PORT", 5115), launch, new NullProgressMonitor(), 0, null);
        target.connect();

        IViewPart view = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
            .showView(ProcessView.CLASS_NAME));
        String shown = null;
        // Polls every 500 ms until the entry appears or WAIT runs out.
        for (long end = System.currentTimeMillis() + WAIT; shown == null && System.currentTimeMillis() < end;
            Thread.sleep(500)) {
            shown = ui(() -> {
                Tree tree = ((TreeViewer) view.getSite().getSelectionProvider()).getTree();
                for (TreeItem launchItem : tree.getItems()) {
                    for (TreeItem item : launchItem.getItems()) {
                        // the program's entry under its launch, labelled once the agent's header came in
                        if (item.getData() == target && item.getText().equals(target.getName())
                            && launchItem.getText().startsWith("RemoteProfiledProgram [")) {
                            // Both labels are returned so the line printed below shows what the
                            // view displayed.
                            return launchItem.getText() + " / " + item.getText();
                        }
                    }
                }
                return null;
            });
        }
        assertNotNull("the remote program is not shown in the process view", shown);
        assertFalse(target.isTerminated());
        System.out.println("uitest " + ProcessView.CLASS_NAME + ": " + shown);
    }

    /**
     * The Profiler options tab writes what the user ticked (CPU on, stack depth, JVMTI) into the working
     * copy, and a new tab shows it again; the Triggers tab writes an added row with the class typed in and
     * the event chosen, and reads it back.
     */
    @Test(timeout = 60_000)
    public void optionsAndTriggersTabsStoreAndReadBackTheirValues() throws Exception {
        ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
            .newInstance(null, "TabsProgram");
        ui(() -> {
            ProfilerOptions options = new ProfilerOptions();
            Shell shell = open(options);
            // setDefaults comes before initializeFrom, so the controls start from the tab's own
            // defaults rather than an empty copy.
            options.setDefaults(configuration);
            options.initializeFrom(configuration);
            click(find(shell, Button.class, NLSMessages.profilerOptionsChkEnableCpu), true);
            Spinner depth = find(shell, Spinner.class, null);
            depth.setSelection(12);
            // SWT does not send Selection for setSelection made in code, so the tab only hears the
            // new depth through this event.
            depth.notifyListeners(SWT.Selection, new Event());
            click(find(shell, Button.class, NLSMessages.profilerOptionsLabelUseDefault), false);
            click(find(shell, Button.class, NLSMessages.profilerOptionsLabelUseJvmti), true);
            options.performApply(configuration);
            assertTrue(configuration.getAttribute(PREFIX + "ENABLE_CPU", false));
            assertEquals(12, configuration.getAttribute(PREFIX + "STACK_DEPTH", 0));
            // All three values must be in the working copy after performApply, before any new tab
            // reads them.
            assertEquals("JVMTI", configuration.getAttribute(PREFIX + "PROF_INTF", (String) null));

            // A fresh tab, so the checks below come from the stored attributes and not from
            // leftover widget state.
            ProfilerOptions again = new ProfilerOptions();
            Shell shown = open(again);
            again.initializeFrom(configuration);
            assertTrue(find(shown, Button.class, NLSMessages.profilerOptionsChkEnableCpu).getSelection());
            assertEquals(12, find(shown, Spinner.class, null).getSelection());
            assertTrue(find(shown, Button.class, NLSMessages.profilerOptionsLabelUseJvmti).getSelection());
            return null;
        });

        TriggersTab triggers = new TriggersTab();
        Table table = ui(() -> {
            Shell shell = open(triggers);
            triggers.setDefaults(configuration);
            triggers.initializeFrom(configuration);
            // Class and method cells are found by their current text. The class cell is still
            // empty ("") and the method cell still shows "*".
            Table t = addRowAndEditIt(shell);
            cellText(t, "").setText("app.Main");
            CCombo event = find(t, CCombo.class, NLSMessages.triggersTabEventEntry);
            // The event is chosen by the exit label's index in the combo, so the check does not
            // depend on the order of entries.
            event.select(event.indexOf(NLSMessages.triggersTabEventExit));
            return t;
        });
        // Waited on between ui(...) calls, because the tab checks a row only after typing stops
        // (see awaitValid).
        awaitValid(triggers, configuration, true);
        ui(() -> {
            triggers.performApply(configuration);
            assertEquals(1, configuration.getAttribute(PREFIX + "TRIGGERS_COUNT", 0));
            Map<String, String> row = configuration.getAttribute(PREFIX + "TRIGGER_0", (Map<String, String>) null);
            assertEquals("app.Main", row.get(PREFIX + "TRIGGER_CLASS"));
            // The method was never typed, so the row keeps the "*" default.
            assertEquals("*", row.get(PREFIX + "TRIGGER_METHOD"));
            assertEquals("2", row.get(PREFIX + "TRIGGER_EVENT")); // exit

            // Reading back into the same tab must replace its rows, leaving exactly the one stored
            // row.
            triggers.initializeFrom(configuration); // the table as reopened shows the stored row
            assertEquals(1, table.getItemCount());
            assertEquals("app.Main", table.getItem(0).getText(0));
            assertEquals(NLSMessages.triggersTabEventExit, table.getItem(0).getText(2));
            return null;
        });
    }

    /** A class name typed into a trigger row that is not a Java name is refused with the tab's message. */
    @Test(timeout = 60_000)
    public void triggerWithAnInvalidClassNameIsRefused() throws Exception {
        ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
            .newInstance(null, "BadTrigger");
        TriggersTab triggers = new TriggersTab();
        ui(() -> {
            Shell shell = open(triggers);
            triggers.initializeFrom(configuration);
            cellText(addRowAndEditIt(shell), "").setText("9lives.Cat");
            return null;
        });
        awaitValid(triggers, configuration, false);
        // The message names the class as typed.
        assertEquals(NLS.bind(NLSMessages.triggersTabInvalidClassMsg, "9lives.Cat"), triggers.getErrorMessage());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** A shell with the tab's control, the tab placed in a launch dialog (a plain stand-in) as its only tab. */
    private Shell open(AbstractLaunchConfigurationTab tab) {
        Shell shell = new Shell(Display.getDefault());
        shells.add(shell);
        // The proxy answers only getTabs, getActiveTab and getMode. Every other dialog call gets
        // null, so a dialog method with a primitive return type would throw NullPointerException
        // when the proxy returns.
        tab.setLaunchConfigurationDialog((ILaunchConfigurationDialog) Proxy.newProxyInstance(
            ILaunchConfigurationDialog.class.getClassLoader(), new Class<?>[] { ILaunchConfigurationDialog.class },
            (p, m, args) -> {
                switch (m.getName()) {
                case "getTabs":
                    return new ILaunchConfigurationTab[] { tab };
                case "getActiveTab":
                    return tab;
                case "getMode":
                    return ILaunchManager.PROFILE_MODE;
                default:
                    return null; // updateButtons, updateMessage, setName...
                }
            }));
        // The shell is never opened. The controls exist for find() and for events, and are not
        // shown.
        tab.createControl(shell);
        return shell;
    }

    /** Presses Add, then clicks the new row as a user does, which opens its cell editors. */
    private static Table addRowAndEditIt(Shell shell) {
        find(shell, Button.class, NLSMessages.triggersTabBtnAdd).notifyListeners(SWT.Selection, new Event());
        Table table = find(shell, Table.class, null);
        // Expects an empty table before Add, so this helper works only for the first row.
        assertEquals(1, table.getItemCount());
        Event e = new Event();
        e.item = table.getItem(0);
        // The event's item is set as a real click would set it; the table opens its cell editors
        // from that.
        table.notifyListeners(SWT.Selection, e);
        return table;
    }

    /** The cell editor's text field that shows the given text (class column: "", method column: "*"). */
    private static Text cellText(Table table, String shown) {
        for (Control c : table.getChildren()) {
            // CCombo is itself a Composite with a text field inside. It is skipped so the event
            // combo's text is never taken for a cell.
            if (c instanceof Composite && !(c instanceof CCombo)) {
                Text t = find((Composite) c, Text.class, shown);
                if (t != null) {
                    return t;
                }
            }
        }
        fail("no cell editor showing '" + shown + "'");
        // Not reached, because fail throws.
        return null;
    }

    /** Polls isValid until it gives the expected answer with its message set (the tab validates after typing stops). */
    private static void awaitValid(TriggersTab tab, ILaunchConfigurationWorkingCopy configuration, boolean valid)
        throws Exception {
        // Checks every 200 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // An invalid result only counts once the error message is also set, so the caller can
            // compare the message straight away.
            if (ui(() -> tab.isValid(configuration) == valid && (valid || tab.getErrorMessage() != null))) {
                return;
            }
        }
        fail("isValid did not become " + valid + "; error: " + tab.getErrorMessage());
    }

    private static void click(Button button, boolean selected) {
        // setSelection alone fires no event, so the listeners are notified by hand as a user click
        // would.
        button.setSelection(selected);
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** The first control of the type under the composite whose text is the given one (any text for null). */
    private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        // Searches depth first and returns the first match in child order, so with null text the
        // first control of the type wins.
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) {
                return type.cast(c);
            }
            if (c instanceof Composite) {
                T found = find((Composite) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Control c) {
        // Only Button, Text and CCombo have a text here. Any other type (Spinner, Table) can be
        // found only with null text.
        return c instanceof Button ? ((Button) c).getText()
            : c instanceof Text ? ((Text) c).getText() : c instanceof CCombo ? ((CCombo) c).getText() : null;
    }
}
