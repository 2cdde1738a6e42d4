package com.zalnoren.profiler.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.treetable.TreeNode;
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
import com.zalnoren.profiler.ui.views.ThreadsView;
import com.zalnoren.profiler.ui.views.VMInfoView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the running workbench (start/uitest.sh): ProfiledProgram runs in its own VM under the stand-in agent;
 * the test starts where the launch goes on once the licence check has passed (LaunchSupport.finishLaunch:
 * new ProfilerTarget(configuration, host, port, launch, monitor, status, registration info).connect(),
 * here with status 0 and no registration info), with the memory, CPU, threads and VM sessions on, and
 * reads the program's data back from the rows of each profiler view, as shown in the profiler perspective.
 */
public class ProfilerViewsUi {
    private static final long WAIT = 60_000;
    private static Process program;
    private static ProfilerTarget target;
    private static Launch launch;
    /** Views whose session was ended with their toolbar button (it stays disabled afterwards). */
    private static final Set<String> ENDED = new HashSet<>();

    @BeforeClass
    public static void profileTheProgram() throws Exception {
        // The port is free when asked; the socket is closed again so the agent can listen on it.
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // the stand-in as a Java agent (it sees every loaded class and its loader), and the workbench's own OSGi
        // framework on the class path for the program's bundle
        String osgi = new File(new URL(System.getProperty("osgi.framework")).toURI()).getPath();
        // "bundle" makes the program start its OSGi framework and bundle.
        program = new ProcessBuilder(java, "-javaagent:" + System.getenv("UITEST_AGENT") + "=port=" + port, "-cp",
            System.getenv("UITEST_CP") + File.pathSeparator + osgi, ProfiledProgram.class.getName(), "bundle")
            .inheritIO().start();

        ILaunchConfigurationWorkingCopy configuration = configuration(port);
        launch = new Launch(configuration, ILaunchManager.PROFILE_MODE, null);
        // The launch is registered with the launch manager before the target connects to it.
        DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
        target = connect(configuration, port, launch);
    }

    @AfterClass
    public static void stopProfiling() throws Exception {
        stop(target, program);
    }

    /**
     * Once the CPU session is ended with the view's toolbar button, the worker's crunch() shows in the CPU
     * call tree under its thread (expanded as a user does), and in the hot spots, with a time.
     */
    @Test(timeout = 120_000)
    public void cpuViewsShowTheProgramsMethodWithTime() throws Exception {
        // Depth 12 expands the call tree far enough to reach crunch() below its thread.
        endSession(show(CpuCallTreeView.className));
        awaitRow(CpuHotSpotsView.viewId, 0, ".*ProfiledProgram\\.crunch.*\\|.*\\d.*");
        awaitRow(CpuCallTreeView.className, 12, ".*ProfiledProgram\\.crunch.*\\|.*\\d.*");
        // crunch() expanded (its callers below it) and selected, then "crunch" typed into the Name filter box:
        // the pinned total row and crunch() stay, its callers go; Clear filters brings the rows back
        TreeTable table = ((ViewController) show(CpuHotSpotsView.viewId)).getTreeTable();
        Tree tree = table.getTree();
        // The row count before filtering, which Clear filters must bring back exactly.
        int rows = ui(() -> {
            for (TreeItem row : tree.getItems()) {
                if (row.getText(0).contains("ProfiledProgram.crunch")) {
                    walk(tree, row, 1, "", new ArrayList<>());
                    tree.setSelection(row);
                }
            }
            // The filter is applied after this returns, so the rows below are polled rather than
            // read once.
            table.getFilterCombos()[0].setText("crunch");
            return tree.getItemCount();
        });
        List<String> shown = new ArrayList<>();
        boolean filtered = false;
        for (long end = System.currentTimeMillis() + WAIT; !filtered && System.currentTimeMillis() < end; Thread.sleep(500)) {
            shown = ui(() -> rows(tree, 1));
            // Only two rows are expected: the total row, then crunch() with its callers filtered
            // away.
            filtered = shown.size() == 2 && shown.get(0).startsWith("Total: 1 of ") && shown.get(1).contains(".crunch()");
        }
        System.out.println("uitest " + CpuHotSpotsView.viewId + " filtered: " + shown);
        assertTrue("the total row and crunch() only: " + shown, filtered);
        ui(() -> {
            ActionsUi.contextMenuAction(tree, "Clear filters").run();
            return null;
        });
        assertEquals(rows, (int) ui(() -> tree.getItemCount()));
    }

    /**
     * Once the memory session is ended with the toolbar button (its totals are then complete, which the
     * classes view waits for), the program's Item class with an instance count in the classes and objects
     * views, its allocation sites in the memory hot spots and allocate() in the memory call tree (under the
     * worker thread) with a count.
     */
    @Test(timeout = 120_000)
    public void memoryViewsShowTheProgramsItems() throws Exception {
        // [.$] takes Item named with either separator; [1-9] needs a nonzero figure after the name
        // cell.
        String item = ".*ProfiledProgram[.$]Item \\|.*[1-9].*";
        endSession(show(MemCallTreeView.viewId));
        awaitRow(ClassView.className, 0, item);
        awaitRow(ObjectView.viewName, 0, item);
        awaitRow(MemHotSpotsView.className, 0, ".*ProfiledProgram[.$].*\\|.*[1-9].*");
        awaitRow(MemCallTreeView.viewId, 12, ".*ProfiledProgram\\.allocate.*\\|.*[1-9].*");
        // an Item's arrays under their classes' names: a primitive one, and one of Items with one []
        awaitRow(ClassView.className, 0, "int\\[\\] \\|.*[1-9].*");
        awaitRow(ClassView.className, 0, ".*ProfiledProgram[.$]Item\\[\\] \\|.*[1-9].*");
        // an Item instance's context menu offers Show toString(); the stand-in finds no allocated object by id
        Tree objects = ((ViewController) show(ObjectView.viewName)).getTreeTable().getTree();
        TreeItem instance = ui(() -> {
            for (TreeItem row : objects.getItems()) {
                if (row.getText(0).matches(".*ProfiledProgram[.$]Item ?")) {
                    walk(objects, row, 1, "", new ArrayList<>());
                    objects.setSelection(row.getItem(0));
                    return row.getItem(0);
                }
            }
            return null;
        });
        assertTrue(ui(() -> instance.getData()) instanceof HeapObject);
        IAction toString = ui(() -> ActionsUi.contextMenuAction(objects, "Show toString()"));
        assertNotNull("no Show toString() on an instance row", toString);
        ui(() -> {
            toString.run();
            return null;
        });
        String text = null;
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(500)) {
            // Column 8 holds the toString() text, filled in once the answer arrives.
            text = ui(() -> instance.getText(8));
            if (text.equals("The object was not found.")) {
                return;
            }
        }
        fail("toString() column of the instance row: " + text);
    }

    /**
     * The program's bundle (ProfiledProgram.startBundle), named by its class loader, once the CPU and memory
     * sessions are ended: in the bundles view with its memory and CPU time, and in the bundles CPU and memory
     * call trees (each thread's calls grouped by bundle, expanded as a user does) with a figure.
     */
    @Test(timeout = 180_000)
    public void bundleViewsShowTheProgramsBundle() throws Exception {
        endSession(show(CpuCallTreeView.className));
        endSession(show(MemCallTreeView.viewId));
        String bundle = "\\s*com\\.zalnoren\\.profiler\\.uitest\\.bundle \\| ";
        // The trailing " [" starts the child count that walk appends to each row.
        awaitRow(BundlesView.className, 0, bundle + "[1-9].*\\| [1-9][\\d,]* \\[.*");
        awaitRow(BundlesCpuCallTreeView.className, 12, bundle + ".*\\| [1-9][\\d,]* \\[.*");
        awaitRow(BundlesMemCallTreeView.className, 12, bundle + ".*\\| [1-9][\\d,]* \\[.*");
    }

    /** The program's threads with their states, and the VM history chart with figures. */
    @Test(timeout = 120_000)
    public void threadsAndVmViewsShowTheProgram() throws Exception {
        awaitRow(ThreadsView.className, 0, ".*uitest-waiter.*");
        IViewPart vm = show(VMInfoView.className);
        Control chart = ui(() -> findChart(vm));
        assertNotNull(chart);
        long end = System.currentTimeMillis() + WAIT;
        String tip = null;
        // The chart has a tooltip only once it has points, so the hover is repeated each second.
        while (tip == null && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            tip = ui(() -> {
                Event e = new Event();
                e.x = 5;
                e.y = 5;
                chart.notifyListeners(SWT.MouseHover, e);
                return chart.getToolTipText();
            });
        }
        assertNotNull("no VM figures in the chart", tip);
        System.out.println("uitest " + VMInfoView.className + " tooltip: " + tip);
    }

    /** After a heap dump (as the Dump Heap action asks for it) the heap dump view lists the program's classes. */
    @Test(timeout = 180_000)
    public void heapDumpViewShowsTheDumpedItems() throws Exception {
        show(HeapDumpView.className);
        ui(() -> {
            target.setMode((byte) 60);
            return null;
        });
        awaitRow(HeapDumpView.className, 0, ".*ProfiledProgram[.$]Item \\|.*[1-9].*");
        // primitive arrays count their real sizes (an Item's int[64] takes 272 bytes), not 16 bytes each
        String[] ints = awaitRow(HeapDumpView.className, 0, "int\\[\\] \\|.*").split(" \\| ");
        // Counts carry thousands separators, which are dropped before parsing.
        long count = Long.parseLong(ints[3].replace(",", ""));
        assertTrue(String.join(" | ", ints), Long.parseLong(ints[4].replace(",", "")) > 16 * count);
    }

    /** After a monitors dump the monitors view shows the locker (owner) and the waiter on its lock, an Item. */
    @Test(timeout = 120_000)
    public void monitorsDumpViewShowsOwnerAndWaiter() throws Exception {
        show(MonitorsDumpView.className);
        ui(() -> {
            target.setMode((byte) 62);
            return null;
        });
        awaitRow(MonitorsDumpView.className, 4, ".*uitest-locker.*");
        awaitRow(MonitorsDumpView.className, 4, ".*uitest-waiter.*");
        // the lock named by its object (an Item) and its owner, each apart from its label
        awaitRow(MonitorsDumpView.className, 4, "\\s*Owns monitor com\\.zalnoren\\.profiler\\.uitest\\.ProfiledProgram\\$Item@\\d+ \\[.*");
        awaitRow(MonitorsDumpView.className, 4, "\\s*Owned thread uitest-locker \\[.*");
    }

    /**
     * A click on a numeric column header of the CPU hot spots sorts the rows by that column, highest
     * first (ColumnHeaderListener: a new column sorts DOWN); a second click on it flips the order. The
     * old sort is clicked back afterwards (the table saves it, and the CPU test reads the top rows).
     */
    @Test(timeout = 180_000)
    public void clickingAColumnHeaderSortsTheRows() throws Exception {
        endSession(show(CpuCallTreeView.className));
        awaitRow(CpuHotSpotsView.viewId, 0, ".*ProfiledProgram\\.crunch.*\\|.*\\d.*");
        TreeTable table = ((ViewController) show(CpuHotSpotsView.viewId)).getTreeTable();
        int oldColumn = ui(() -> table.getSortColumn(0));
        int oldDirection = ui(() -> table.getSortDirection(0));
        // The column differs from the current sort column, so the first click counts as a new
        // column and sorts DOWN.
        int column = oldColumn == 6 ? 4 : 6; // invocations, else time
        try {
            clickHeader(table, column);
            awaitSorted(table, column, true);
            assertEquals(column, (int) ui(() -> table.getSortColumn(0)));
            assertEquals(SWT.DOWN, (int) ui(() -> table.getSortDirection(0)));
            clickHeader(table, column);
            awaitSorted(table, column, false);
            assertEquals(SWT.UP, (int) ui(() -> table.getSortDirection(0)));
        } finally {
            clickHeader(table, oldColumn);
            if (ui(() -> table.getSortDirection(0)) != oldDirection) {
                clickHeader(table, oldColumn);
            }
        }
    }

    /**
     * With the whole session in view (the range combo's last entry, chosen as a user does), the time
     * under the chart's right edge, as its tooltip shows it, grows while the VM session collects points.
     */
    @Test(timeout = 180_000)
    public void vmHistoryChartGainsPoints() throws Exception {
        IViewPart vm = show(VMInfoView.className);
        Control chart = ui(() -> findChart(vm));
        Combo range = ui(() -> {
            for (Control c : chart.getParent().getParent().getChildren()) {
                // The range combo is told apart from other combos near the chart by its four
                // entries; index 3 is the last, the whole session.
                if (c instanceof Combo && ((Combo) c).getItemCount() == 4) {
                    return (Combo) c;
                }
            }
            return null;
        });
        assertNotNull("no range combo", range);
        int old = ui(() -> range.getSelectionIndex());
        try {
            ui(() -> {
                range.select(3);
                range.notifyListeners(SWT.Selection, new Event());
                return null;
            });
            int first = -1;
            int last = -1;
            long end = System.currentTimeMillis() + WAIT;
            // The first reading found is kept as the base; polling goes on until a later one is
            // past it or WAIT runs out.
            while ((first < 0 || last <= first) && System.currentTimeMillis() < end) {
                Thread.sleep(1000);
                last = ui(() -> {
                    Event e = new Event();
                    // Hovering one pixel inside the right edge, half-way down, makes the chart's
                    // tooltip show the time there.
                    e.x = chart.getSize().x - 1;
                    e.y = chart.getSize().y / 2;
                    chart.notifyListeners(SWT.MouseHover, e);
                    String tip = chart.getToolTipText();
                    Matcher m = tip == null ? null : Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)").matcher(tip);
                    // An h:mm:ss time in seconds: "1:02:03" gives 3723; -1 when there is no
                    // tooltip or no time in it.
                    return m != null && m.find() ? Integer.parseInt(m.group(1)) * 3600
                        + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)) : -1;
                });
                if (first < 0) {
                    first = last;
                }
            }
            System.out.println("uitest " + VMInfoView.className + " right edge: " + first + " s, then " + last + " s");
            assertTrue("no VM figures in the chart", first >= 0);
            assertTrue("the chart did not move: right edge stayed at " + first + " s", last > first);
        } finally {
            // Puts the user's range back even when an assertion failed.
            ui(() -> {
                range.select(old);
                range.notifyListeners(SWT.Selection, new Event());
                return null;
            });
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** ProfiledProgram in its own VM, started by the stand-in agent that listens on the port. */
    static Process startProgram(int port, String... vmOptions) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(vmOptions));
        command.addAll(Arrays.asList("-cp", System.getenv("UITEST_CP"), "com.zalnoren.stubs.agent.StandInAgent",
            "port=" + port, ProfiledProgram.class.getName()));
        return new ProcessBuilder(command).inheritIO().start();
    }

    /** A Java application configuration of ProfiledProgram: the Profiler tab's defaults, with the CPU session ticked. */
    static ILaunchConfigurationWorkingCopy configuration(int port) throws CoreException {
        ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
            .newInstance(null, "ProfiledProgram");
        configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ProfiledProgram.class.getName());
        configuration.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", port);
        configuration.setAttribute("com.zalnoren.profiler.launcher.ENABLE_CPU", true);
        return configuration;
    }

    /**
     * Goes on as LaunchSupport.finishLaunch does once the licence check has passed (status 0, no registration
     * info), and lets the program run under the sessions for a while.
     */
    static ProfilerTarget connect(ILaunchConfiguration configuration, int port, Launch launch) throws Exception {
        ProfilerTarget target = new ProfilerTarget(configuration, InetAddress.getLoopbackAddress().getHostAddress(),
            port, launch, new NullProgressMonitor(), 0, null);
        target.connect();
        // Gives the program four seconds under the sessions before the tests read views.
        Thread.sleep(4000);
        return target;
    }

    static void stop(ProfilerTarget target, Process program) throws Exception {
        // Null checks cover a setup that failed part way; the target is ended before the VM is
        // killed.
        if (target != null && target.canTerminate()) {
            target.terminate();
        }
        if (program != null) {
            program.destroyForcibly();
        }
    }

    /**
     * Runs on the display thread and waits; an Exception thrown there is rethrown as is, and any
     * other throwable as an Error.
     */
    static <T> T ui(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Throwable> x = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try {
                r.set(c.call());
            } catch (Throwable e) {
                x.set(e);
            }
        });
        if (x.get() instanceof Exception) {
            throw (Exception) x.get();
        }
        if (x.get() != null) {
            throw (Error) x.get();
        }
        return r.get();
    }

    static IViewPart show(String id) throws Exception {
        return ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            return page.showView(id);
        });
    }

    /** Presses the view's "end session" toolbar button, once for this class's target. */
    static void endSession(IViewPart view) throws Exception {
        // The end-session button stays disabled once pressed, so every test that needs an ended
        // session goes through this static set, and each view's session is ended once per class.
        if (!ENDED.contains(view.getViewSite().getId())) {
            ActionsUi.endSession(view);
            ENDED.add(view.getViewSite().getId());
        }
    }

    /** A click on the header of the column, as SWT reports it to the column's listeners. */
    private static void clickHeader(TreeTable table, int column) throws Exception {
        ui(() -> {
            table.getTree().getColumn(column).notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    /**
     * Polls until the root rows after the pinned first one (less a trailing "more items" row) are ordered
     * by the column's values.
     */
    private static void awaitSorted(TreeTable table, int column, boolean highestFirst) throws Exception {
        List<Long> values = new ArrayList<>();
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(500)) {
            values = ui(() -> {
                List<Long> out = new ArrayList<>();
                Tree tree = table.getTree();
                // Starts at 1 to skip the pinned total row; rows whose data is a TreeNode carry no
                // column value and are left out.
                for (int i = 1; i < tree.getItemCount(); i++) {
                    TreeItem item = tree.getItem(i);
                    // In a virtual tree, reading a cell makes SWT ask for the row's data, so
                    // getData() below is filled.
                    item.getText(column); // fills the virtual row
                    if (!(item.getData() instanceof TreeNode)) {
                        out.add(table.getModel().getColumnValue(item.getData(), null, column));
                    }
                }
                return out;
            });
            // Fewer than two values never count as sorted, so an empty or one-row table keeps
            // polling.
            boolean sorted = values.size() >= 2;
            for (int i = 1; i < values.size(); i++) {
                long a = values.get(i - 1);
                long b = values.get(i);
                sorted &= highestFirst ? a >= b : a <= b;
            }
            if (sorted) {
                System.out.println("uitest " + CpuHotSpotsView.viewId + " by column " + column + ": " + values.subList(0, Math.min(10, values.size())) + "...");
                return;
            }
        }
        fail("rows not sorted by column " + column + (highestFirst ? " (highest first): " : " (lowest first): ") + values);
    }

    private static Control findChart(IViewPart view) throws Exception {
        // getDeclaredMethod finds only a method declared on the view's own class; setAccessible
        // lets a non-public one be called.
        java.lang.reflect.Method m = view.getClass().getDeclaredMethod("getControl");
        m.setAccessible(true);
        return (Control) m.invoke(view);
    }

    /** Shows the view and reads its rows until one matches (cells joined by " | "); expands to depth. */
    static String awaitRow(String viewId, int depth, String regex) throws Exception {
        IViewPart view = show(viewId);
        // DOTALL lets "." match line breaks within a cell's text.
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        List<String> rows = new ArrayList<>();
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            rows = ui(() -> {
                TreeTable table = ((ViewController) view).getTreeTable();
                return table == null ? new ArrayList<>() : rows(table.getTree(), depth);
            });
            for (String row : rows) {
                if (p.matcher(row).matches()) {
                    System.out.println("uitest " + viewId + ": " + row.trim());
                    return row;
                }
            }
        }
        StringBuilder b = new StringBuilder();
        // The failure message lists at most 60 of the rows read.
        for (int i = 0; i < Math.min(rows.size(), 60); i++) {
            b.append('\n').append(rows.get(i));
        }
        fail(viewId + ": no row matches " + regex + " among " + rows.size() + " rows:" + b);
        return null;
    }

    /** The tree's rows (cells joined by " | ", then the child count), expanded to depth. */
    private static List<String> rows(Tree tree, int depth) {
        List<String> out = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            walk(tree, item, depth, "", out);
        }
        return out;
    }

    private static void walk(Tree tree, TreeItem item, int depth, String indent, List<String> out) {
        // Stops at 3000 rows so a large tree cannot make one read take without bound; disposed
        // rows are skipped.
        if (out.size() > 3000 || item.isDisposed()) {
            return;
        }
        StringBuilder row = new StringBuilder(indent);
        // Reads at least cell 0, so a tree without columns still gives its item text.
        for (int c = 0; c < Math.max(1, tree.getColumnCount()); c++) {
            row.append(c == 0 ? "" : " | ").append(item.getText(c));
        }
        out.add(row.append(" [").append(item.getItemCount()).append(']').toString());
        if (depth > 0 && item.getItemCount() > 0) {
            if (!item.getExpanded()) {
                Event e = new Event();
                e.item = item;
                // setExpanded alone sends no Expand event; the event first lets the view fill the
                // lazy children, as a click on the twistie does.
                tree.notifyListeners(SWT.Expand, e); // as a user's click on the twistie
                item.setExpanded(true);
            }
            for (TreeItem child : item.getItems()) {
                walk(tree, child, depth - 1, indent + "  ", out);
            }
        }
    }
}
