package com.zalnoren.profiler.uitest;

import static com.zalnoren.profiler.uitest.ProcessViewUi.selectInProcessView;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.awaitRow;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.configuration;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.connect;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.freePort;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.show;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.startProgram;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.stop;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.SourceNotFoundEditor;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.actions.control.RefreshHeapAction;
import com.zalnoren.profiler.ui.actions.control.SessionEndAction;
import com.zalnoren.profiler.ui.dialogs.FindDialog;
import com.zalnoren.profiler.ui.preferences.ProfilerFiltersPreferencePage;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.preferences.filters.EditFilterDialog;
import com.zalnoren.profiler.ui.views.CpuHotSpotsView;
import com.zalnoren.profiler.ui.views.HeapDumpView;
import com.zalnoren.profiler.ui.views.ThreadsView;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The plug-in's own actions, run as the user runs them, on a program profiled through the stand-in agent
 * (set up as ProfilerViewsUi does: from where LaunchSupport.finishLaunch goes on once the licence check has
 * passed). As a real Java launch, the launch holds the program's process and a Java source lookup director.
 * The methods run in name order: terminate comes last, since it ends the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionsUi {
    /**
     * How long awaitTrue polls before failing. Each poll waits 500 ms.
     */
    private static final long WAIT = 60_000;
    private static Process program;
    private static ProfilerTarget target;
    private static Launch launch;
    private static Path gcLog;

    @BeforeClass
    public static void profileTheProgram() throws Exception {
        int port = freePort();
        // The program's GC log is what shows that Run Garbage Collector reached its VM.
        gcLog = Files.createTempFile("uitest-gc", ".log");
        program = startProgram(port, "-Xlog:gc:file=" + gcLog);

        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationWorkingCopy configuration = configuration(port);
        // The locator comes from the configuration's type, as in a Java launch, so Show Source
        // looks up through that director.
        IPersistableSourceLocator locator = manager.newSourceLocator(configuration.getType().getSourceLocatorId());
        ((ISourceLookupDirector) locator).initializeDefaults(configuration);
        launch = new Launch(configuration, ILaunchManager.PROFILE_MODE, locator);
        // the user's remembered answer to "switch to the profiler perspective?" on a launch
        ProfilerUIPlugin.getDebugPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend",
            MessageDialogWithToggle.ALWAYS);
        manager.addLaunch(launch);
        // The process belongs to the launch, so terminating it in the process view also ends the
        // launch.
        DebugPlugin.newProcess(launch, program, "ProfiledProgram");

        // The process view is open before connecting. The actions later take the target from its
        // selection.
        show(ProcessView.CLASS_NAME);
        target = connect(configuration, port, launch);
    }

    @AfterClass
    public static void stopProfiling() throws Exception {
        stop(target, program);
        // The find dialog is one instance shared by the views. It is closed here so it does not
        // outlive the class.
        ui(() -> {
            FindDialog d = FindDialog.getInstance();
            return d == null ? null : d.close();
        });
    }

    /**
     * Profiler > Dump Heap (the action set's DumpHeapAction) opens the heap dump view with the program's Items;
     * the view's Heap button is then enabled.
     */
    @Test(timeout = 180_000)
    public void dumpHeapOpensTheHeapDumpView() throws Exception {
        // The view is hidden first, so its opening shows that the action ran.
        hideView(HeapDumpView.className);
        runActionSetAction("com.zalnoren.profiler.ui.actions.DumpHeapAction");
        awaitHeapDumpOfItems();
        // the view's own Heap button, for the next dump, is enabled while the session is connected
        IViewPart view = show(HeapDumpView.className);
        assertTrue("the heap dump view's Heap button is disabled", ui(() -> {
            for (IContributionItem c : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
                // Only the RefreshHeapAction item counts. The check is false if the toolbar has
                // none.
                if (c instanceof ActionContributionItem && ((ActionContributionItem) c).getAction() instanceof RefreshHeapAction) {
                    return ((ActionContributionItem) c).getAction().isEnabled();
                }
            }
            return false;
        }));
    }

    /**
     * The Find action of a view (its global Find handler) opens the find dialog; Find lands on the row
     * with the text. An empty text is refused: the Find button and Find Next are disabled.
     */
    @Test(timeout = 120_000)
    public void findLandsOnTheRowAndRefusesAnEmptyText() throws Exception {
        awaitRow(ThreadsView.className, 0, ".*uitest-waiter.*");
        IViewPart view = show(ThreadsView.className);
        Tree tree = ui(() -> ((ViewController) view).getTreeTable().getTree());
        ui(() -> {
            // With nothing selected, a selected row afterwards can only come from Find.
            tree.deselectAll();
            view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.FIND.getId()).run();
            return null;
        });
        FindDialog dialog = ui(FindDialog::getInstance);
        assertNotNull("the find dialog did not open", dialog);
        CCombo combo = ui(() -> find(dialog.getShell(), CCombo.class, c -> true));
        Button findButton = ui(() -> find(dialog.getShell(), Button.class, b -> "Find".equals(b.getText())));
        ui(() -> {
            combo.setText("uitest-waiter");
            // A Selection event runs the button's listeners as a click would.
            findButton.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // Polled, because the find walk may finish after the button's listener returns.
        awaitTrue("find did not select the uitest-waiter row",
            () -> tree.getSelectionCount() == 1 && rowText(tree, tree.getSelection()[0]).contains("uitest-waiter"));

        IAction findNext = ui(() -> view.getViewSite().getActionBars().getGlobalActionHandler("org.eclipse.ui.edit.findNext"));
        ui(() -> {
            combo.setText("");
            return null;
        });
        assertFalse("Find is enabled with an empty text", ui(findButton::isEnabled));
        ui(() -> dialog.close());
        // Closing with an empty field leaves an empty search text, and that keeps Find Next
        // disabled.
        assertEquals("", FindDialog.getSearchText());
        assertFalse("Find Next is enabled with an empty text", ui(findNext::isEnabled));
    }

    /** Profiler > Run Garbage Collector (the action set's RunGCAction) makes the program's VM collect (System.gc()). */
    @Test(timeout = 120_000)
    public void runGcReachesTheProgramsVm() throws Exception {
        // The log must not already show an explicit collection, or the later check proves nothing.
        assertFalse(new String(Files.readAllBytes(gcLog)).contains("System.gc()"));
        runActionSetAction("com.zalnoren.profiler.ui.actions.RunGCAction");
        awaitTrue("no System.gc() collection in the program's GC log",
            () -> new String(Files.readAllBytes(gcLog)).contains("System.gc()"));
    }

    /**
     * "Show source method" from the context menu of the CPU hot spots row of crunch() opens an editor: the
     * Java editor, or (no project holds the program's source here) the source-not-found editor.
     */
    @Test(timeout = 120_000)
    public void showSourceOpensAnEditor() throws Exception {
        endSession(show(CpuHotSpotsView.viewId));
        awaitRow(CpuHotSpotsView.viewId, 0, ".*ProfiledProgram\\.crunch.*");
        IViewPart view = show(CpuHotSpotsView.viewId);
        IAction showSource = ui(() -> {
            Tree tree = ((ViewController) view).getTreeTable().getTree();
            for (TreeItem item : tree.getItems()) {
                // Every matching top-level row is selected in turn, and the last one stays
                // selected.
                if (item.getText(0).contains("ProfiledProgram.crunch")) {
                    tree.setSelection(item);
                }
            }
            return contextMenuAction(tree, "Show source method");
        });
        assertNotNull("no 'Show source method' in the row's context menu", showSource);
        ui(() -> {
            // Closing all editors first makes the active editor afterwards the one Show Source
            // opened. false closes them without saving.
            page().closeAllEditors(false);
            showSource.run();
            return null;
        });
        IEditorPart editor = ui(() -> page().getActiveEditor());
        assertNotNull("no editor opened", editor);
        // Printed so the log tells which of the two editors opened.
        System.out.println("uitest show source: " + editor.getClass().getName() + " " + editor.getTitle());
        assertTrue(editor.getTitle(), editor instanceof SourceNotFoundEditor || editor.getTitle().startsWith("ProfiledProgram"));
    }

    /**
     * The main preference page, opened as Window > Preferences opens it: a changed child count limit is stored
     * on OK, a new page instance shows it again, and its Restore Defaults button then OK stores the default (100).
     */
    @Test(timeout = 120_000)
    public void preferencePageStoresRestoresAndResetsItsValue() throws Exception {
        String pageId = "com.zalnoren.profiler.ui.preferences.mainPage";
        // Always differs from the stored limit: 107 when it is at the default of 100, otherwise
        // 100.
        int changed = ui(ProfilerPreferencePage::getChildCountLimit) == 100 ? 107 : 100;
        try {
            PreferenceDialog first = ui(() -> openPreferences(pageId));
            ProfilerPreferencePage page = ui(() -> (ProfilerPreferencePage) first.getSelectedPage());
            ui(() -> {
                childCountSpinner(page).setSelection(changed);
                // performOk stores the page's values before the dialog is closed.
                page.performOk();
                return first.close();
            });
            assertEquals(changed, (int) ui(ProfilerPreferencePage::getChildCountLimit));

            PreferenceDialog second = ui(() -> openPreferences(pageId));
            ProfilerPreferencePage again = ui(() -> (ProfilerPreferencePage) second.getSelectedPage());
            // A new page instance, so the spinner can only show the value from the store, not from
            // the old page's controls.
            assertNotSame(page, again);
            assertEquals(changed, (int) ui(() -> childCountSpinner(again).getSelection()));
            ui(() -> {
                // The button is found by JFace's own Restore Defaults label.
                find(second.getShell(), Button.class, b -> JFaceResources.getString("defaults").equals(b.getText()))
                    .notifyListeners(SWT.Selection, new Event());
                return null;
            });
            // Restore Defaults sets the control back to 100 before anything is stored.
            assertEquals(100, (int) ui(() -> childCountSpinner(again).getSelection()));
            ui(() -> {
                again.performOk();
                return second.close();
            });
            assertEquals(100, (int) ui(ProfilerPreferencePage::getChildCountLimit));
        } finally {
            // Runs even on failure, so later tests see the default limit.
            ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("limit.child_count");
        }
    }

    /**
     * The filters preference page stores a method filter added through its Add button and edit dialog, with
     * "Use method filters for CPU" on; on OK the CPU hot spots view drops the rows of the filtered class
     * (the program's crunch() among them).
     */
    @Test(timeout = 180_000)
    public void storedMethodFilterHidesTheCpuHotSpotsRows() throws Exception {
        String owner = ProfiledProgram.class.getName();
        awaitRow(CpuHotSpotsView.viewId, 0, ".*ProfiledProgram\\.crunch.*");
        IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
        // The stored count and CPU switch are kept here to be put back afterwards.
        int count = store.getInt("filters.methods.count");
        boolean used = store.getBoolean("filters.methods.use.cpu");
        PreferenceDialog dialog = ui(() -> openPreferences("com.zalnoren.profiler.ui.preferences.filtersPage"));
        try {
            Control page = ui(() -> ((ProfilerFiltersPreferencePage) dialog.getSelectedPage()).getControl());
            Table table = ui(() -> find(page, Table.class, t -> true));
            int rows = ui(table::getItemCount);
            Button add = ui(() -> find(page, Button.class,
                b -> NLSMessages.profilerFiltersPreferencePageBtnAdd.equals(b.getText())));
            // the edit dialog is modal: Add is pressed later, the dialog is driven from here meanwhile
            Display.getDefault().asyncExec(() -> add.notifyListeners(SWT.Selection, new Event()));
            AtomicReference<Shell> edit = new AtomicReference<>();
            awaitTrue("the edit filter dialog did not open", () -> {
                for (Shell shell : Display.getDefault().getShells()) {
                    // The edit dialog's shell carries the dialog as its data, which tells it apart
                    // from other shells.
                    if (shell.getData() instanceof EditFilterDialog) {
                        edit.set(shell);
                    }
                }
                return edit.get() != null;
            });
            Button ok = ui(() -> {
                find(edit.get(), Text.class, t -> true).setText(owner);
                return find(edit.get(), Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText()));
            });
            // OK must be enabled with only the class name entered.
            assertTrue("OK is disabled for " + owner, ui(ok::isEnabled));
            ui(() -> {
                ok.notifyListeners(SWT.Selection, new Event());
                return null;
            });
            awaitTrue("the filter row was not added", () -> table.getItemCount() == rows + 1);
            // Columns 2 and 3 hold class and method. A new filter covers every method, shown as *.
            assertEquals(owner + " | *", ui(() -> table.getItem(rows).getText(2) + " | " + table.getItem(rows).getText(3)));
            ui(() -> {
                // setSelection sends no Selection event. The stored flag below shows that
                // performOk took the checked state.
                find(page, Button.class, b -> NLSMessages.profilerFiltersPreferencePageChkMethodFilterCpu.equals(b.getText()))
                    .setSelection(true);
                return ((ProfilerFiltersPreferencePage) dialog.getSelectedPage()).performOk();
            });
            // The new filter's keys take index rows, which is the old count.
            assertEquals(rows + 1, store.getInt("filters.methods.count"));
            assertEquals(owner, store.getString("filters.method.class." + rows));
            assertTrue(store.getBoolean("filters.method.enabled.cpu." + rows));

            IViewPart view = show(CpuHotSpotsView.viewId);
            awaitTrue("the CPU hot spots view still shows crunch()", () -> {
                Tree tree = ((ViewController) view).getTreeTable().getTree();
                for (TreeItem item : tree.getItems()) {
                    if (item.getText(0).contains("ProfiledProgram.crunch")) {
                        return false;
                    }
                }
                // An empty tree does not pass: rows must be present without crunch().
                return tree.getItemCount() > 0;
            });
        } finally {
            ui(dialog::close);
            store.setValue("filters.methods.use.cpu", used);
            // Putting the old count back leaves the added filter's keys past that count.
            store.setValue("filters.methods.count", count);
        }
    }

    /** Terminate in the process view, on the program's launch entry, ends the profiled program. */
    @Test(timeout = 120_000)
    public void terminateEndsTheProgram() throws Exception {
        assertTrue(program.isAlive());
        IViewPart view = selectInProcessView(launch);
        ui(() -> {
            ((ProcessView) view).getAction("processTerminate").run();
            return null;
        });
        // waitFor returns false on timeout, so false means the program still runs after 30
        // seconds.
        assertTrue("the program still runs", program.waitFor(30, TimeUnit.SECONDS));
        // Polled, because the launch may report terminated only after the process has ended.
        awaitTrue("the launch is not terminated", launch::isTerminated);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Opens the preference dialog on the page as Window > Preferences does, without waiting for it to close. */
    private static PreferenceDialog openPreferences(String pageId) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(),
            pageId, null, null);
        // Without blocking, open() returns at once, so the test can drive the dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** The page's child count spinner: the control the page selects for the key "limit.child_count". */
    private static Spinner childCountSpinner(ProfilerPreferencePage page) {
        page.selectPreferenceKey("limit.child_count");
        return (Spinner) page.getControl();
    }

    /**
     * Searches depth first and compares the data by identity, not equals. Returns null if no item
     * holds it.
     */
    static TreeItem findItem(TreeItem[] items, Object data) {
        for (TreeItem item : items) {
            if (item.getData() == data) {
                return item;
            }
            TreeItem child = findItem(item.getItems(), data);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Runs the action of the profiler action set (menu Profiler) once it is enabled for the program's entry
     * selected in the process view. The selection is made again while waiting: the workbench creates the
     * action's delegate lazily, and the delegate learns the targets only from a later selection.
     */
    private static void runActionSetAction(String id) throws Exception {
        IAction action = ui(() -> {
            IContributionItem item = findContribution(
                ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getMenuBarManager(), id);
            // Null when no contribution has the id, and the assert below reports it.
            return item == null ? null : ((ActionContributionItem) item).getAction();
        });
        assertNotNull("no action " + id + " in the Profiler menu", action);
        awaitTrue(id + " is not enabled for the program", () -> {
            selectInProcessView(target);
            return action.isEnabled();
        });
        ui(() -> {
            // runWithEvent passes an event on to a delegate that takes one.
            action.runWithEvent(new Event());
            return null;
        });
    }

    private static IContributionItem findContribution(IContributionManager manager, String id) {
        for (IContributionItem item : manager.getItems()) {
            if (item instanceof SubContributionItem) {
                // Action set items come wrapped. The inner item carries the id and the action.
                item = ((SubContributionItem) item).getInnerItem();
            }
            if (id.equals(item.getId()) && item instanceof ActionContributionItem) {
                return item;
            }
            // Menus are managers too, so submenus are searched depth first.
            if (item instanceof IContributionManager) {
                IContributionItem found = findContribution((IContributionManager) item, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the tree's context menu as a right click does and returns the action with that text. */
    static IAction contextMenuAction(Tree tree, String text) {
        // Mnemonic ampersands are removed before comparing, so "&Show" matches "Show".
        return contextMenuAction(tree, a -> text.equals(a.getText().replace("&", "")));
    }

    /** Opens the tree's context menu as a right click does and returns the first action that matches. */
    static IAction contextMenuAction(Tree tree, Predicate<IAction> p) {
        Menu menu = tree.getMenu();
        // The Show event lets menu listeners fill the menu. Hide in finally lets them clear it
        // again, even when the test fails.
        menu.notifyListeners(SWT.Show, new Event());
        try {
            for (MenuItem item : menu.getItems()) {
                // Only items backed by an action contribution are tested.
                if (item.getData() instanceof ActionContributionItem && p.test(((ActionContributionItem) item.getData()).getAction())) {
                    return ((ActionContributionItem) item.getData()).getAction();
                }
            }
            return null;
        } finally {
            menu.notifyListeners(SWT.Hide, new Event());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Control> T find(Control c, Class<T> type, Predicate<T> p) {
        // The control itself is checked first, then its children depth first. The first match
        // wins.
        if (type.isInstance(c) && p.test((T) c)) {
            return (T) c;
        }
        if (c instanceof Composite) {
            for (Control child : ((Composite) c).getChildren()) {
                T found = find(child, type, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String rowText(Tree tree, TreeItem item) {
        StringBuilder row = new StringBuilder();
        // Column 0 is read even when the tree has no columns.
        for (int c = 0; c < Math.max(1, tree.getColumnCount()); c++) {
            row.append(c == 0 ? "" : " | ").append(item.getText(c));
        }
        return row.toString();
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static void awaitTrue(String message, Callable<Boolean> check) throws Exception {
        // Each check runs on the UI thread. Between checks the test thread sleeps 500 ms, until
        // WAIT has passed.
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (ui(check)) {
                return;
            }
        }
        fail(message);
    }

    /** Closes the view if it is open, so that its opening can be told. */
    static void hideView(String id) throws Exception {
        ui(() -> {
            IWorkbenchPage page = page();
            IViewPart open = page.findView(id);
            if (open != null) {
                page.hideView(open);
            }
            return null;
        });
    }

    /** Waits for the heap dump view to open with the row of the program's Items (a count above 0). */
    static void awaitHeapDumpOfItems() throws Exception {
        awaitTrue("the heap dump view did not open", () -> page().findView(HeapDumpView.className) != null);
        // [.$] accepts Item written either way. [1-9] needs a nonzero digit after the name column:
        // "… | 0" fails and "… | 10" passes.
        awaitRow(HeapDumpView.className, 0, ".*ProfiledProgram[.$]Item \\|.*[1-9].*");
    }

    /** Presses the view's "end session" toolbar button once it is enabled. */
    static void endSession(IViewPart view) throws Exception {
        awaitTrue(view.getTitle() + ": no enabled end-session button", () -> {
            for (IContributionItem c : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
                if (c instanceof ActionContributionItem) {
                    IAction a = ((ActionContributionItem) c).getAction();
                    // The button is pressed only once it is enabled. Until then awaitTrue keeps
                    // polling.
                    if (a instanceof SessionEndAction && a.isEnabled()) {
                        a.run();
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
