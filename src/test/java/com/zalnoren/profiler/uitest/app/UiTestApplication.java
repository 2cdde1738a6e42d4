package com.zalnoren.profiler.uitest.app;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Test-only application, in a bundle of its own that start/uitest.sh lays out (a class of the plug-in's
 * fragment would start the plug-in, whose activator needs the workbench, before the workbench exists).
 * It starts the workbench in the profiler perspective, runs the in-workbench test classes with JUnitCore off the UI thread once the workbench is
 * up, writes the results to $UITEST_RESULTS (default target/uitest-results.txt) and closes the workbench;
 * exit code 0 when all passed, 1 otherwise. A watchdog ends the VM if the tests hang.
 */
public class UiTestApplication implements IApplication {
    /** The test classes, loaded through the plug-in (whose fragment holds them) once the workbench is up. */
    static final String[] TESTS = { "com.zalnoren.profiler.uitest.ProfilerViewsUi", "com.zalnoren.profiler.uitest.SaveLoadUi",
        "com.zalnoren.profiler.uitest.LaunchingUi", "com.zalnoren.profiler.uitest.ActionsUi",
        "com.zalnoren.profiler.uitest.ProcessViewUi" };
    /**
     * Stays 2 if the workbench closes before runTests sets it. It is volatile because the runner
     * thread writes it and start reads it on the UI thread.
     */
    private static volatile int exitCode = 2;

    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            // Blocks until the workbench closes; runTests closes it at the end.
            PlatformUI.createAndRunWorkbench(display, new Advisor());
        } finally {
            display.dispose();
        }
        return Integer.valueOf(exitCode);
    }

    public void stop() {
    }

    static final class Advisor extends WorkbenchAdvisor {
        public String getInitialWindowPerspectiveId() {
            return "com.zalnoren.profiler.ui.profilerPerspective";
        }

        public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
            configurer.setInitialSize(new org.eclipse.swt.graphics.Point(1400, 1000));
            return new WorkbenchWindowAdvisor(configurer) {
            };
        }

        public void postStartup() {
            // The tests sleep while polling and hand widget work to the UI thread, so they run on
            // a thread of their own while the UI thread keeps dispatching. As a daemon, this
            // thread does not keep the VM alive.
            Thread runner = new Thread(UiTestApplication::runTests, "uitest runner");
            runner.setDaemon(true);
            runner.start();
        }
    }

    static void runTests() {
        String file = System.getenv().getOrDefault("UITEST_RESULTS", "target/uitest-results.txt");
        Thread watchdog = new Thread(() -> {
            try {
                // 420 s by default, overridable with the system property uitest.timeout.
                Thread.sleep(Long.getLong("uitest.timeout", 420_000L));
            } catch (InterruptedException e) {
                return;
            }
            write(file, "TIMEOUT: the tests did not finish; threads:\n" + threadDump());
            // halt skips shutdown hooks and the workbench shutdown, either of which may hang too.
            // Code 3 tells a timeout apart from 0, 1 and 2.
            Runtime.getRuntime().halt(3);
        }, "uitest watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        StringBuilder out = new StringBuilder();
        // the debug UI asks whether to switch perspective when a launch is added, which would block the
        // tests: answered once for all of them, as a user ticks "remember my decision"
        InstanceScope.INSTANCE.getNode("org.eclipse.debug.ui").put("org.eclipse.debug.ui.switch_perspective_on_suspend", "always");
        try {
            Bundle plugin = Platform.getBundle("com.zalnoren.profiler");
            Class<?>[] classes = new Class<?>[TESTS.length];
            for (int i = 0; i < TESTS.length; i++) {
                // Loaded through the plug-in bundle, whose class loader sees the fragment that
                // holds the test classes.
                classes[i] = plugin.loadClass(TESTS[i]);
            }
            Result result = new JUnitCore().run(classes);
            out.append("Tests run: ").append(result.getRunCount()).append(", failures: ")
                .append(result.getFailureCount()).append(", ignored: ").append(result.getIgnoreCount())
                .append(", time: ").append(result.getRunTime() / 1000.0).append(" s\n");
            for (Failure f : result.getFailures()) {
                out.append("\nFAILED ").append(f.getTestHeader()).append('\n').append(f.getTrace());
            }
            out.append(result.wasSuccessful() ? "\nOK\n" : "\nFAILURES\n");
            exitCode = result.wasSuccessful() ? 0 : 1;
        } catch (Throwable t) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            out.append("ERROR running the tests:\n").append(w);
            exitCode = 1;
        }
        write(file, out.toString());
        // The watchdog's sleep throws and it returns without halting.
        watchdog.interrupt();
        // Closing must run on the UI thread; once closed, start returns exitCode.
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    static void write(String file, String text) {
        try {
            Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // If the results file cannot be written, the text goes to stderr instead.
            System.err.println(text);
        }
    }

    static String threadDump() {
        StringBuilder b = new StringBuilder();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            b.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n');
            for (StackTraceElement e : stack) {
                b.append("\tat ").append(e).append('\n');
            }
        });
        return b.toString();
    }
}
