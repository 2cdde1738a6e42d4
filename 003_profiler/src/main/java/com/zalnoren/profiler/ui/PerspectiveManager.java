package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jface.dialogs.IDialogConstants;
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
 *
 * The manager for switching to the Profiler perspective when an application
 * is started under the Profiler.
 */
public final class PerspectiveManager implements ILaunchListener,
                                                 IPerspectiveListener3 {
  
  /**
   * Set to true after a new perspective has been opened,
   * reset after the Profiler action set was shown.
   */
  private boolean pendingActionSet = false;
  
  private final LaunchTracker helper = new LaunchTracker();
  
  /**
   * Returns true if the debug UI user view bindings preference holds a top-level "view" element
   * whose id equals viewId. Unparseable or empty bindings give false.
   */
  static boolean isUserViewBound(final String viewId) {
    final String bindings =
      ProfilerUIPlugin.getDebugUIPreferenceStore().getString("org.eclipse.debug.ui.user_view_bindings");
    try {
      final Document doc = DebugPlugin.parseDocument(bindings);
      final NodeList nl = doc.getChildNodes();
      // Only direct children of the document are scanned; nested elements are not visited.
      for (int j = 0, n = nl.getLength(); j < n; j++) {
        final Node node = nl.item(j);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          final Element element = (Element) node;
          final String name = element.getNodeName();
          if (name.equalsIgnoreCase("view")) {
            final String id = element.getAttribute("id");
            if (viewId.equals(id)) {
              return true;
            }
          }
        }
      }
    } catch (final Exception e) { /* ignore */ }
    return false;
}

  public PerspectiveManager() {
    ProfilerUIPlugin.asyncExec(new PerspectiveInitializer(this));
  }

  /**
   * Synchronized so that concurrent launch notifications switch one at a time; the switcher runs
   * synchronously on the UI thread.
   */
  public synchronized void launchAdded(final ILaunch launch) {
    LaunchTracker.startSwitch(helper);
    // find out target perspective id
    String perspectiveId = null;
    try {
      perspectiveId = getPerspectiveId(launch);
    } catch (final CoreException e) {
      ProfilerLog.error("PerspectiveManager.launchAdded", //NON-NLS-1$
                    "Could not get perspective ID", e); //NON-NLS-1$
    }
    // check if run config is public - we don't want to switch for internal ones
    final ILaunchConfiguration config = launch.getLaunchConfiguration();
    // A private configuration clears the target id, so no switch happens for it; a launch without
    // a configuration keeps the id found.
    if (config != null) {
      if (!isPublicConfiguration(config)) {
        perspectiveId = null;
      }
    }
    // switch perspective
    ProfilerUIPlugin.syncExec(new PerspectiveSwitcher(this, perspectiveId));
  }

  public void launchChanged(final ILaunch launch) { }

  public void launchRemoved(final ILaunch launch) {
    final ExportTarget target = ProcessView.findTarget(launch);
    if (ProfilerTarget.getInstance() == target) {
      ProfilerTarget.setCurrent((ProfilerTarget)null);
    }
    if (target != null) {
      target.dispose();
      ProcessView.removeLaunches(new ILaunch[] { launch });
    }
  }
  
  /**
   * Returns null when there is no launch or configuration. The launch mode is added to the
   * configuration's modes before lookup, so a launch in "profile" mode maps to the profiler
   * perspective.
   */
  private static String getPerspectiveId(final ILaunch launch)
    throws CoreException {
    if (launch == null) {
      return null;
    }
    final ILaunchConfiguration launchConfig = launch.getLaunchConfiguration();
    if (launchConfig == null) {
      return null;
    }
    final Set set = launchConfig.getModes();
    set.add(launch.getLaunchMode());
    return getPerspectiveIdForModes(set);
  }
  
  /**
   * Only the "profile" mode maps to a perspective; any other set gives null, meaning no switch.
   */
  private static String getPerspectiveIdForModes(final Set s) {
    String perspectiveId = null;
    if (s.contains("profile")) {
      perspectiveId = "com.zalnoren.profiler.ui.profilerPerspective";
    }
    return perspectiveId;
  }
  
  /**
   * Return <code>true</code> if the launch configuration is not
   * marked as private.
   */
  private static boolean isPublicConfiguration(
    final ILaunchConfiguration config) {
    try {
      // A configuration whose attribute cannot be read counts as private, so no switch happens for
      // it.
      return !config.getAttribute("org.eclipse.debug.ui.private", false);
    } catch (final CoreException e) {
      return false;
    }
  }
  
  /**
   * Finds a window in which to open a perspective.
   * If there already is a window with the given perspective active,
   * that window is returned.
   * Otherwise: If possible, the currently active window is returned.
   * Otherwise, the first available window is returned.
   * If no window is found, <code>null</code> is returned.
   */
  private static IWorkbenchWindow findWindowForPerspective(
    final String perspectiveId) {
    // The order is: active window already in the perspective, then any window in it, then the
    // active window, then the first window.
    IWorkbenchWindow window = PlatformUI.getWorkbench()
      .getActiveWorkbenchWindow();
    if (isInPerspective(window, perspectiveId)) {
      return window;
    }
    final IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
      .getWorkbenchWindows();
    for (int i = 0; i < windows.length; i++) {
      if (isInPerspective(windows[i], perspectiveId)) {
        return windows[i];
      }
    }
    if (window != null) {
      return window;
    }
    if (windows.length > 0) {
      return windows[0];
    }
    return null;
  }
  
  /**
   * Returns whether the given window is in the perspective
   * with the given id.
   */
  private static boolean isInPerspective(final IWorkbenchWindow window,
                                         final String perspectiveId) {
    if (window == null) {
      return false;
    }
    final IWorkbenchPage page = window.getActivePage();
    if (page == null) {
      return false;
    }
    final IPerspectiveDescriptor descriptor = page.getPerspective();
    if (descriptor == null) {
        return false;
    }
    // The order of equals here puts the null check on the descriptor id side; a null perspectiveId
    // gives false.
    return descriptor.getId().equals(perspectiveId);
  }
  
  /**
   * Look up a user preference for for the given perspective id and
   * toggle property (show dialog on debug activation or not).
   * If the preference is not set, open a dialog box asking for a preference.
   * Returns whether switching should be done.
   */
  private static boolean promptSwitchPerspective(final IWorkbenchWindow window,
                                                 final String perspectiveId,
                                                 final String toggleKey,
                                                 final IPreferenceStore store) {
    // Returns false without prompting when already in the perspective or when no perspective is
    // registered under the id.
    if (isPerspectiveActive(window, perspectiveId)) {
      return false;
    }
    final String label = getPerspectiveLabel(perspectiveId);
    if (label == null) {
      return false;
    }
    final String description = getPerspectiveDescription(perspectiveId);
    final String[] messageArgs;
    // The description is passed as the second format argument only when it exists, matching the
    // choice of message text below.
    if (description != null) {
      messageArgs = new String[] { label, description };
    } else {
      messageArgs = new String[] { label };
    }

    // A stored ALWAYS or NEVER answers without a dialog; any other value leads to the prompt.
    final String pref = store.getString(toggleKey);
    if (MessageDialogWithToggle.ALWAYS.equals(pref)) {
      return true;
    }
    if (MessageDialogWithToggle.NEVER.equals(pref)) {
      return false;
    }
    // For the suspend key, the prompt is skipped unless switching on launch is set to "never".
    if (toggleKey.equals("org.eclipse.debug.ui.switch_perspective_on_suspend")
        && !store.getString("org.eclipse.debug.ui.switch_to_perspective")
             .equals("never")) {
      // the suspend prompt is only shown when switching on launch is set to
      // never
      return false;
    }
      
    final Shell shell = window.getShell();
    if (shell == null) {
      return false;
    }
    // The window is restored first so that the dialog is not hidden behind a minimized shell.
    if (shell.getMinimized()) {
      shell.setMinimized(false);
    }
    String message = ""; //$NON-NLS-1$
    if (getPerspectiveDescription(perspectiveId) != null) {
      message = NLSMessages.perspectiveManagerLaunchDescription;
    } else {
      message = NLSMessages.perspectiveManagerLaunch;
    }

    final MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(
                                              shell,
                                              NLSMessages.perspectiveManagerSwitch,
                                              MessageFormat.format(message, messageArgs),
                                              null,
                                              false,
                                              store,
                                              toggleKey);
    boolean result = (dialog.getReturnCode() == IDialogConstants.YES_ID);
    // no switch when already in the destination perspective
    if (isPerspectiveActive(window, perspectiveId)) {
      result = false;
    }
    // The remembered choice is always written under the suspend key, whatever toggleKey was passed
    // in.
    if (dialog.getToggleState()) {
      store.setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", result
            ? MessageDialogWithToggle.ALWAYS
            : MessageDialogWithToggle.NEVER);
    }
    return result;
  }
  
  private static boolean isPerspectiveActive(final IWorkbenchWindow window,
                                             final String perspectiveId) {
    if (window == null) {
      return false;
    }
    final IWorkbenchPage page = window.getActivePage();
    if (page == null) {
        return false;
    }
    final IPerspectiveDescriptor descriptor = page.getPerspective();
    if (descriptor == null) {
        return false;
    }
    // Unlike isInPerspective, this calls equals on perspectiveId, so the id must not be null.
    return perspectiveId.equals(descriptor.getId());
  }
  
  /**
   * Returns the label of the perspective for the given id.
   */
  private static String getPerspectiveLabel(final String perspectiveId) {
    final IPerspectiveDescriptor descriptor = findPerspective(perspectiveId);
    if (descriptor == null) {
      return null;
    }
    return descriptor.getLabel();
  }
  
  /**
   * Returns the description of the perspective for the given id.
   */
  private static String getPerspectiveDescription(final String perspectiveId) {
    final IPerspectiveDescriptor descriptor = findPerspective(perspectiveId);
    if (descriptor == null) {
      return null;
    }
    return descriptor.getDescription();
  }
  
  /**
   * Returns the perspective descriptor for the given perspective id
   */
  private static IPerspectiveDescriptor findPerspective(
    final String perspectiveId) {
    return PlatformUI.getWorkbench().getPerspectiveRegistry()
             .findPerspectiveWithId(perspectiveId);
  }
  
  /**
   * Switches to the perspective with the given id.
   */
  private static void switchToPerspective(final IWorkbenchWindow window,
                                          final String perspectiveId) {
    // A failed switch is only logged; the caller gets no signal of it.
    try {
      final IWorkbench wb = window.getWorkbench();
      wb.showPerspective(perspectiveId, window);
    } catch (final WorkbenchException e) {
      ProfilerLog.error("PerspectiveManager.switchToPerspective", //NON-NLS-1$
                    "Could not switch to profiler perspective", e); //NON-NLS-1$
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener#perspectiveActivated(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
   */
  public void perspectiveActivated(final IWorkbenchPage page,
                                   final IPerspectiveDescriptor perspective) {
    // show the action set once for a newly opened perspective
    if (pendingActionSet) {
      // Shown once per newly opened perspective; the flag is cleared right after so later
      // activations do not show it again.
      showProfilerActionSet(page);
      pendingActionSet = false;
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener3#perspectiveChanged(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor,
   *   org.eclipse.ui.IWorkbenchPartReference, java.lang.String)
   */
  public void perspectiveChanged(final IWorkbenchPage page,
                                 final IPerspectiveDescriptor perspective,
                                 final IWorkbenchPartReference partRef,
                                 final String changeId) {
  // Do nothing
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener3#perspectiveChanged(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor,
   *   java.lang.String)
   */
  public void perspectiveChanged(final IWorkbenchPage page,
                                 final IPerspectiveDescriptor perspective,
                                 final String changeId) {
    // After a perspective reset the action set would be lost, so it is shown again.
    if (changeId.equals("resetComplete")) {
      // show the action set again after a reset of the perspective
      showProfilerActionSet(page);
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener#perspectiveDeactivated(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
   */
  public void perspectiveDeactivated(final IWorkbenchPage page,
                                     final IPerspectiveDescriptor perspective) {
  // Do nothing
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener#perspectiveOpened(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
   */
  public void perspectiveOpened(final IWorkbenchPage page,
                                final IPerspectiveDescriptor perspective) {
    pendingActionSet = true;
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener#perspectiveClosed(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
   */
  public void perspectiveClosed(final IWorkbenchPage page,
                                final IPerspectiveDescriptor perspective) {
  // Do nothing
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IPerspectiveListener#perspectiveSavedAs(
   *   org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor,
   *   org.eclipse.ui.IPerspectiveDescriptor)
   */
  public void perspectiveSavedAs(final IWorkbenchPage page,
                                 final IPerspectiveDescriptor oldPerspective,
                                 final IPerspectiveDescriptor newPerspective) {
  // Do nothing
  }
  
  /**
   * Does nothing when the profiler action preference is off.
   */
  private static void showProfilerActionSet(final IWorkbenchPage activePage) {
    if (!ProfilerPreferencePage.getAddProfilerAction()) return;
    activePage.showActionSet("org.eclipse.debug.ui.profileActionSet");
  }
  
  static LaunchTracker getHelper(final PerspectiveManager from) {
    return from.helper;
  }

  static IWorkbenchWindow getWindowForPerspective(final String perspectiveId){
    return findWindowForPerspective(perspectiveId);
  }

  static boolean promptSwitch(final IWorkbenchWindow window, final String perspectiveId,
                              final String toggleKey, final IPreferenceStore store) {
    return promptSwitchPerspective(window, perspectiveId, toggleKey, store);
  }

  static void switchPerspective(final IWorkbenchWindow win,
                                final String perspectiveId) {
      switchToPerspective(win, perspectiveId);
  }
}
