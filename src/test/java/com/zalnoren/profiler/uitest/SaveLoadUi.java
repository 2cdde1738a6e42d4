/*
 * Checks in the live workbench that profiled CPU data survives a save and load round trip, and
 * that the data import and export wizards open but stop at their licence check. Class setup starts
 * the profiled program on a free port, registers a profile-mode launch and connects a target; both
 * tests share that target until the class teardown stops it. Jobs and dialogs finish
 * asynchronously, so the tests query widgets through ui calls and poll with short sleeps, each
 * loop bounded by WAIT. The finish helper awaits job results, and the findItem and labels helpers
 * walk SWT widget trees.
 */
package com.zalnoren.profiler.uitest;

import static com.zalnoren.profiler.uitest.ActionsUi.endSession;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.awaitRow;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.configuration;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.connect;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.freePort;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.show;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.startProgram;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.stop;
import static com.zalnoren.profiler.uitest.ProfilerViewsUi.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.DataLoadJob;
import com.zalnoren.profiler.ui.actions.StackExportJob;
import com.zalnoren.profiler.ui.views.CpuCallTreeView;
import com.zalnoren.profiler.ui.views.CpuHotSpotsView;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the running workbench (start/uitest.sh), set up as ProfilerViewsUi does: ProfiledProgram runs under the
 * stand-in agent, profiled from where LaunchSupport.finishLaunch goes on once the launch's licence check has
 * passed. The data is saved with the job DataSaveAction schedules once LicenseCheck.checkLicense has passed
 * (StackExportJob), loaded back with the job the load action and the import wizard schedule (DataLoadJob);
 * the wizards of File > Import / Export are opened from the workbench's wizard registries.
 */
public class SaveLoadUi {
    /**
     * Bound of 60 s in milliseconds for each polling loop; the per-test timeouts of 180 s and 120
     * s cap the whole run.
     */
    private static final long WAIT = 60_000;
    /**
     * Set once by profileTheProgram and shared by both tests; stopProfiling releases them.
     */
    private static Process program;
    private static ProfilerTarget target;

    @BeforeClass
    public static void profileTheProgram() throws Exception {
        // One port serves both the started program and the connection, so the two sides meet.
        int port = freePort();
        program = startProgram(port);
        ILaunchConfigurationWorkingCopy configuration = configuration(port);
        Launch launch = new Launch(configuration, ILaunchManager.PROFILE_MODE, null);
        // The launch is added to the launch manager before connect receives it.
        DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
        target = connect(configuration, port, launch);
    }

    @AfterClass
    public static void stopProfiling() throws Exception {
        // Runs after all tests of the class, whether or not they passed.
        stop(target, program);
    }

    /**
     * The ended CPU session saved to a .jpd by the save job and loaded back by the load job: a terminated
     * entry of the process view, which the views then show, with the live hot spot row of crunch() unchanged.
     */
    @Test(timeout = 180_000)
    public void savedDataLoadsBackAsTerminatedEntryWithTheSameFigures() throws Exception {
        // Ends the CPU session before saving, so the saved data is the finished session.
        endSession(show(CpuCallTreeView.className));
        // Matches a row containing ProfiledProgram.crunch, then a later '|' and at least one
        // digit; "ProfiledProgram.crunch() | 42" would match.
        String crunch = ".*ProfiledProgram\\.crunch.*\\|.*\\d.*";
        // The row text as shown live, kept for an exact comparison after loading.
        String live = awaitRow(CpuHotSpotsView.viewId, 0, crunch);

        // A temporary .jpd file that the VM deletes at exit.
        File file = File.createTempFile("uitest", ".jpd");
        file.deleteOnExit();
        PrintOptions options = new PrintOptions();
        options.fileName = file.getPath();
        // finish returns the job's result, and only OK severity passes; a warning or an error
        // fails here.
        assertEquals(IStatus.OK, finish(new StackExportJob(options, target)).getSeverity());
        // A non-empty file shows the export job actually wrote data.
        assertTrue("nothing saved", file.length() > 0);

        // The process view is opened before loading so it can list the loaded entry.
        show(ProcessView.CLASS_NAME);
        assertEquals(IStatus.OK, finish(new DataLoadJob(file.getPath())).getSeverity());
        ProfilerTarget loaded = ProfilerTarget.getInstance();
        // After loading, getInstance must return a new target, not the live one.
        assertNotSame(target, loaded);
        assertTrue(loaded.isTerminated());
        assertSame(loaded, ProcessView.findProfileTarget(loaded.getLaunch()));
        String entry = null;
        // Polls every 500 ms until the row is found or WAIT passes; entry stays null if the row
        // never appears.
        for (long end = System.currentTimeMillis() + WAIT; entry == null && System.currentTimeMillis() < end;
                Thread.sleep(500)) {
            entry = ui(() -> findItem(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), loaded));
        }
        // The expected label is the imported-target message bound with the file path and the
        // profiled main class name.
        assertEquals("the process view's entry of the loaded data", NLS.bind(NLSMessages.processViewTargetNameImported,
            file.getPath(), ProfiledProgram.class.getName()), entry);
        // Pattern.quote makes the live text match literally, so the loaded row must equal it
        // character for character.
        assertEquals(live, awaitRow(CpuHotSpotsView.viewId, 0, Pattern.quote(live)));
    }

    /**
     * The import and export wizards open from the registries of File > Import / Export in a wizard dialog;
     * their licence check refuses the starting page here with the code's message, so no page is shown.
     */
    @Test(timeout = 120_000)
    public void wizardsOpenAndTheirLicenceCheckRefusesWithItsMessage() throws Exception {
        // The first element picks the registry ("i" for import, "e" for export); the second is the
        // wizard id looked up there.
        String[][] wizards = { { "i", "com.zalnoren.profiler.ui.wizards.DataImportWizard" },
            { "e", "com.zalnoren.profiler.ui.wizards.DataExportWizard" },
            { "e", "com.zalnoren.profiler.ui.wizards.DataExportAsTextWizard" },
            { "e", "com.zalnoren.profiler.ui.wizards.DataExportAsXmlWizard" } };
        for (String[] w : wizards) {
            // Carries the dialog out of the posted runnable so the later checks can reach it.
            AtomicReference<WizardDialog> dialog = new AtomicReference<>();
            ui(() -> {
                IWizardRegistry registry = "i".equals(w[0]) ? PlatformUI.getWorkbench().getImportWizardRegistry()
                    : PlatformUI.getWorkbench().getExportWizardRegistry();
                IWizardDescriptor descriptor = registry.findWizard(w[1]);
                assertNotNull(w[1] + " not registered", descriptor);
                IWorkbenchWizard wizard = descriptor.createWizard();
                wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                // Posted rather than opened directly, so this ui call returns before the dialog
                // opens; the polling below then finds and closes any modal message it raises.
                Display.getDefault().asyncExec(() -> {
                    WizardDialog d = new WizardDialog(shell, wizard);
                    // Without blocking, open returns at once instead of waiting for the dialog to
                    // close.
                    d.setBlockOnOpen(false);
                    dialog.set(d);
                    d.open();
                });
                return null;
            });
            String message = null;
            // Polls every 300 ms for a shell titled with the message title; it gathers that
            // shell's labels and then closes it.
            for (long end = System.currentTimeMillis() + WAIT; message == null && System.currentTimeMillis() < end;
                    Thread.sleep(300)) {
                message = ui(() -> {
                    for (Shell s : Display.getDefault().getShells()) {
                        // Skips shells that are already disposed, whose text could still be read
                        // in this pass.
                        if (NLSMessages.messageTitle.equals(s.getText()) && !s.isDisposed()) {
                            List<String> labels = new ArrayList<>();
                            labels(s, labels);
                            s.close();
                            // Labels are joined with newlines, so the expected text may sit in any
                            // one of them.
                            return String.join("\n", labels);
                        }
                    }
                    return null;
                });
            }
            assertNotNull(w[1] + ": no licence message", message);
            assertTrue(w[1] + ": " + message, message.contains(NLSMessages.versionExpired));
            // Waits up to WAIT for the wizard dialog's shell to become visible; the loop ends
            // early on break.
            for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(300)) {
                if (ui(() -> dialog.get() != null && dialog.get().getShell() != null
                    && dialog.get().getShell().isVisible())) {
                    break;
                }
            }
            assertTrue(w[1] + ": no wizard dialog", ui(() -> dialog.get().getShell().isVisible()));
            // A null current page shows the refusal kept the wizard from displaying its starting
            // page.
            assertNull(w[1] + ": a page was shown", ui(() -> dialog.get().getCurrentPage()));
            // Closes the dialog so the next wizard starts without a leftover dialog.
            ui(() -> dialog.get().close());
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Schedules the job as the action does and waits for its result (it may stop on an error dialog). */
    private static IStatus finish(Job job) throws Exception {
        // Schedules the job, then polls every 300 ms; getResult stays null until the job has
        // finished.
        job.schedule();
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (job.getResult() != null) {
                return job.getResult();
            }
        }
        // fail throws an AssertionError, so the null return that follows is never reached.
        fail(job.getClass().getSimpleName() + " did not finish");
        return null;
    }

    /** The text of the tree row (of the process view) that shows the loaded target. */
    private static String findItem(Composite c, ProfilerTarget loaded) {
        // Depth-first over the children: each Tree goes to the item overload, other composites are
        // searched recursively, and the first match wins.
        for (Control child : c.getChildren()) {
            String found = child instanceof Tree ? findItem(((Tree) child).getItems(), loaded)
                : child instanceof Composite ? findItem((Composite) child, loaded) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String findItem(TreeItem[] items, ProfilerTarget loaded) {
        for (TreeItem item : items) {
            // Identity comparison: only the item whose data is this exact target matches.
            if (item.getData() == loaded) {
                return item.getText();
            }
            // Searches nested items before moving to the next sibling.
            String found = findItem(item.getItems(), loaded);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects the text of every Label under c in depth-first order; other controls are skipped.
     */
    private static void labels(Composite c, List<String> out) {
        for (Control child : c.getChildren()) {
            if (child instanceof Label) {
                out.add(((Label) child).getText());
            } else if (child instanceof Composite) {
                labels((Composite) child, out);
            }
        }
    }
}
