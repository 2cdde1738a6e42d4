/*
 * Listens for launches and perspective events to move the user into the profiler perspective.
 * launchAdded derives a perspective id from the launch's modes, clears it for private
 * configurations, enters the JobQueue and hands a LaunchSwitchTask to runSync. That task's finally
 * block leaves the queue. The task uses windowFor, shouldSwitch and switchTo, which wrap private
 * helpers. launchRemoved detaches the removed launch's ProfilerTarget from the current selection
 * and the process view. The perspective callbacks share switchPending so the debug profile action
 * set is shown once after a perspective opens and again after a reset.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener3;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Switches to profiler perspective when a new launch is created depending on
 * the current IDE settings.
 */
public final class PerspectiveManager implements ILaunchListener,
        IPerspectiveListener3 {

    /**
     * Parses the debug UI's user view bindings preference as XML. Returns true if a direct child
     * element named view, in any letter case, has an id equal to viewId. Node type 1 is a DOM
     * element node, so text and other nodes are skipped. Any failure, such as unparsable XML or a
     * null viewId, is caught and yields false.
     */
    static boolean hasUserViewBinding(String viewId) {
        String bindings = ProfilerUIPlugin.getDebugPreferenceStore().getString(
                "org.eclipse.debug.ui.user_view_bindings");
        try {
            Element document = DebugPlugin.parseDocument(bindings);
            NodeList children = document.getChildNodes();
            for (int i = 0, size = children.getLength(); i < size; i++) {
                Node node = children.item(i);
                if (node.getNodeType() != 1)
                    continue;
                Element element = (Element) node;
                if (element.getNodeName().equalsIgnoreCase("view")
                        && viewId.equals(element.getAttribute("id"))) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Set by perspectiveOpened and consumed by the next perspectiveActivated, so the action set is
     * added only on the first activation after an open.
     */
    private boolean switchPending = false;
    /**
     * Counts launches whose switch task is still pending; the enter happens in launchAdded and the
     * matching leave in LaunchSwitchTask.
     */
    private final JobQueue jobQueue = new JobQueue();

    public PerspectiveManager() {
        ProfilerUIPlugin.runAsync(new ManagerInitTask(this));
    }

    public synchronized void launchAdded(final ILaunch launch) {
        // Entered before anything can fail; the only leave is in the LaunchSwitchTask finally
        // block, so the task is handed over on every path below.
        JobQueue.enter(jobQueue);
        String id = null;
        try {
            id = perspectiveIdFor(launch);
        } catch (CoreException e) {
            // A CoreException is logged and leaves id null, so the task only looks up a window and
            // leaves the queue.
            ProfilerUtils.error("PerspectiveManager.launchAdded",
                    "Could not get perspective ID", e);
        }

        ILaunchConfiguration configuration = launch.getLaunchConfiguration();
        // A configuration marked private, or one whose private attribute cannot be read, clears
        // the id so no switch is offered.
        if (configuration != null && !isNotPrivate(configuration)) {
            id = null;
        }

        ProfilerUIPlugin.runSync(new LaunchSwitchTask(this, id));
    }

    /*
     * Ignored.
     */
    public void launchChanged(ILaunch launch) {
    }

    /**
     * Clears the current ProfilerTarget when it belongs to this launch, then resets that target
     * and removes the launch from ProcessView; launches without a target skip the reset and
     * removal.
     */
    public void launchRemoved(final ILaunch launch) {
        final ProfilerTarget target = ProcessView.findProfileTarget(launch);
        if (ProfilerTarget.getInstance() == target) {
            ProfilerTarget.setCurrent((ProfilerTarget) null);
        }

        if (target != null) {
            target.reset();
            ProcessView.removeLaunches(new ILaunch[] { launch });
        }
    }

    /**
     * Returns null for a null launch or one without a configuration. Otherwise the launch's own
     * mode joins the configuration's modes before the lookup, so modes {run} plus launch mode
     * profile give the profiler id.
     */
    private static String perspectiveIdFor(final ILaunch launch)
            throws CoreException {
        if (launch == null) {
            return null;
        }
        ILaunchConfiguration configuration = launch.getLaunchConfiguration();
        if (configuration == null) {
            return null;
        }
        Set modes = configuration.getModes();
        modes.add(launch.getLaunchMode());
        return idForModes(modes);
    }

    /**
     * Only the profile mode maps to a perspective; any other set, including an empty one, yields
     * null.
     */
    private static String idForModes(final Set modes) {
        String id = null;
        if (modes.contains("profile")) {
            id = "com.zalnoren.profiler.ui.profilerPerspective";
        }
        return id;
    }

    /**
     * Reads the debug UI private attribute, defaulting to false when absent; a CoreException
     * returns false, which launchAdded treats like a private configuration.
     */
    private static boolean isNotPrivate(
            ILaunchConfiguration launchConfiguration) {
        try {
            return !launchConfiguration.getAttribute("org.eclipse.debug.ui."
                    + "private", false);
        } catch (CoreException e) {
        }
        return false;
    }

    /**
     * Search order: the active window if it already shows the perspective, then the first window
     * showing it, then the active window, then the first window, else null.
     */
    private static IWorkbenchWindow findWindow(final String perspectiveId) {
        IWorkbenchWindow activeWindow = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        if (hasPerspective(activeWindow, perspectiveId)) {
            return activeWindow;
        }

        final IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
                .getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++) {
            if (hasPerspective(windows[i], perspectiveId)) {
                return windows[i];
            }
        }

        if (activeWindow != null) {
            return activeWindow;
        }

        if (windows.length > 0) {
            return windows[0];
        }

        return null;
    }

    /**
     * Null-tolerant at every step: a null window, active page or perspective counts as no match,
     * and so does a null perspectiveId.
     */
    private static boolean hasPerspective(IWorkbenchWindow window,
            String perspectiveId) {
        if (window != null) {
            IWorkbenchPage activePage = window.getActivePage();
            if (activePage != null) {
                IPerspectiveDescriptor perspective = activePage.getPerspective();
                if (perspective != null
                        && perspective.getId().equals(perspectiveId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false early when the window already shows the perspective or no descriptor exists
     * for the id. A stored ALWAYS or NEVER answer under preferenceKey decides without a dialog.
     * Otherwise a yes/no dialog with a remember toggle asks the user.
     */
    private static boolean promptSwitch(IWorkbenchWindow window,
            String perspectiveId, String preferenceKey,
            IPreferenceStore preferenceStore) {
        if (isInPerspective(window, perspectiveId)) {
            return false;
        }

        String perspective = labelOf(perspectiveId);
        if (perspective == null) {
            return false;
        }

        String description = descriptionOf(perspectiveId);
        String[] placeHolders;
        if (description != null) {
            placeHolders = new String[] { perspective, description };
        } else {
            placeHolders = new String[] { perspective };
        }

        String value = preferenceStore.getString(preferenceKey);
        if (MessageDialogWithToggle.ALWAYS.equals(value)) {
            return true;
        }

        if (MessageDialogWithToggle.NEVER.equals(value)) {
            return false;
        }

        // For the suspend key, the dialog appears only when switch_to_perspective reads never; any
        // other value returns false here.
        if (preferenceKey.equals("org.eclipse.debug.ui."
                + "switch_perspective_on_suspend")
                && !preferenceStore.getString(
                        "org.eclipse.debug.ui.switch_to_perspective").equals(
                        "never")) {
            return false;
        }

        // Without a shell there is nothing to parent the dialog, so no switch is made.
        Shell shell = window.getShell();
        if (shell == null) {
            return false;
        }

        // Restores a minimized window before the dialog opens on its shell.
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }

        // The description variant of the message takes two placeholders, matching the two-element
        // placeHolders array built above.
        String key = "";
        if (descriptionOf(perspectiveId) != null) {
            key = NLSMessages.perspectiveManagerLaunchDescription;
        } else {
            key = NLSMessages.perspectiveManagerLaunch;
        }

        MessageDialogWithToggle toggle = MessageDialogWithToggle
                .openYesNoQuestion(shell,
                        NLSMessages.perspectiveManagerSwitch, MessageFormat
                                .format(key, placeHolders), null, false,
                        preferenceStore, preferenceKey);
        // Return code 2 is the Yes button id; any other way of closing counts as no.
        boolean confirmed = toggle.getReturnCode() == 2;
        // Checked again after the dialog closes, so a window already showing the perspective by
        // then is not switched.
        if (isInPerspective(window, perspectiveId)) {
            confirmed = false;
        }

        // A ticked toggle stores ALWAYS or NEVER under the suspend key, which the early checks
        // read on later calls with that key.
        if (toggle.getToggleState()) {
            preferenceStore.setValue(
                    "org.eclipse.debug.ui." + "switch_perspective_on_suspend",
                    (confirmed ? MessageDialogWithToggle.ALWAYS
                            : MessageDialogWithToggle.NEVER));
        }

        return confirmed;
    }

    /**
     * Same test as hasPerspective but calls perspectiveId.equals, so perspectiveId must be
     * non-null; LaunchSwitchTask checks it before calling shouldSwitch.
     */
    private static boolean isInPerspective(IWorkbenchWindow window,
            String perspectiveId) {
        boolean match = false;
        if (window != null) {
            IWorkbenchPage activePage = window.getActivePage();
            if (activePage != null) {
                IPerspectiveDescriptor perspective = activePage.getPerspective();
                if (perspective != null) {
                    match = (perspectiveId.equals(perspective.getId()));
                }
            }
        }
        return match;
    }

    /**
     * Null for an id the registry does not know; promptSwitch treats that as no switch.
     */
    private static String labelOf(String perspectiveId) {
        IPerspectiveDescriptor perspective = findDescriptor(perspectiveId);
        if (perspective == null) {
            return null;
        }
        return perspective.getLabel();
    }

    /**
     * Null for an unknown id; promptSwitch then uses the message without a description.
     */
    private static String descriptionOf(String perspectiveId) {
        IPerspectiveDescriptor perspective = findDescriptor(perspectiveId);
        if (perspective == null) {
            return null;
        }
        return perspective.getDescription();
    }

    private static IPerspectiveDescriptor findDescriptor(String perspectiveId) {
        return PlatformUI.getWorkbench().getPerspectiveRegistry()
                .findPerspectiveWithId(perspectiveId);
    }

    /**
     * A WorkbenchException while showing the perspective is logged and not rethrown.
     */
    private static void showPerspective(IWorkbenchWindow window, String id) {
        try {
            IWorkbench workbench = window.getWorkbench();
            workbench.showPerspective(id, window);
        } catch (WorkbenchException e) {
            ProfilerUtils.error("PerspectiveManager.switchToPerspective",
                    "Could not switch to profiler perspective", e);
        }
    }

    public void perspectiveActivated(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
        // Fires for whichever perspective is activated first after any perspectiveOpened, then
        // clears the flag.
        if (switchPending) {
            showProfileActionSet(page);
            switchPending = false;
        }
    }

    public void perspectiveChanged(IWorkbenchPage page,
            IPerspectiveDescriptor perspective, String changeId) {
        // After a completed reset the action set is shown again, independent of switchPending.
        if (changeId.equals("resetComplete")) {
            showProfileActionSet(page);
        }
    }

    public void perspectiveChanged(IWorkbenchPage page,
            IPerspectiveDescriptor perspective, IWorkbenchPartReference part,
            String changeId) {
    }

    public void perspectiveOpened(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
        switchPending = true;
    }

    public void perspectiveClosed(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
    }

    public void perspectiveDeactivated(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
    }

    public void perspectiveSavedAs(IWorkbenchPage page,
            IPerspectiveDescriptor oldPerspective,
            IPerspectiveDescriptor newPerspective) {
    }

    /**
     * Does nothing unless the profiler preference for adding the action is set; this is the same
     * action set id the perspective factory declares.
     */
    private static void showProfileActionSet(IWorkbenchPage page) {
        if (!ProfilerPreferencePage.getAddProfilerAction()) {
            return;
        }

        page.showActionSet("org.eclipse.debug.ui.profileActionSet");
    }

    /**
     * Package-level bridges that let LaunchSwitchTask reach the queue and the private window,
     * prompt and show helpers.
     */
    static JobQueue jobQueueOf(PerspectiveManager manager) {
        return manager.jobQueue;
    }

    static IWorkbenchWindow windowFor(final String perspectiveId) {
        return findWindow(perspectiveId);
    }

    static boolean shouldSwitch(
            final org.eclipse.ui.IWorkbenchWindow window,
            final String perspectiveId, final String preferenceKey,
            final IPreferenceStore preferenceStore) {
        return promptSwitch(window, perspectiveId, preferenceKey,
                preferenceStore);

    }

    static void switchTo(final org.eclipse.ui.IWorkbenchWindow window,
            final String perspectiveId) {
        showPerspective(window, perspectiveId);

    }
}
