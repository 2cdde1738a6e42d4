package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Hides the editor area.
 *
 */
public final class HideEditorAction implements IActionDelegate2, IWorkbenchWindowActionDelegate {
	
  /**
   * Instance of the current class
   */
  private static HideEditorAction instance;

  /**
   * The action connected with this action delegate.
   */
  private IAction action;

  /**
   * Keeps an instance of this class
   */
  public HideEditorAction() {
    // The most recently created delegate replaces any earlier one as the static instance.
    instance = this;
  }

  /**
   * Does nothing.
   */
  public void init(IWorkbenchWindow window) {}

  /**
   * Does nothing.
   */
  public void dispose() {}
  
  /**
   * Stores the action and sets its initial enabled state.
   */
  public void init(IAction action) {
    this.action = action;
    // Sets the initial state from the current editor area, so the button starts disabled when the
    // area is already hidden.
    setButtonEnabled(isEditorVisible());
  }

  /**
   * Ignores the event and executes the basic run(IAction) menthod
   */
  public void runWithEvent(IAction action, Event event) {
    // The event is not needed; behaviour is identical to run(IAction).
    run(action);
  }

  /**
   * Hides the editor area
   */
  public void run(IAction action) {
    try {
      // Uses internal workbench classes because hiding the editor area goes through the concrete
      // page type.
      WorkbenchPage page = getActivePage2();
      
      if (page != null) {
        page.setEditorAreaVisible(false);
        // The button is disabled after hiding, because hiding an already hidden area does nothing.
        setButtonEnabled(false);
      }
    } catch (Exception e) {
      // Any failure, including one from internal workbench classes, is logged rather than
      // propagated to the UI.
      ProfilerUtils.error("HideEditorAction.run", "Hide editor failed", e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Updates the enabled state from the editor area visibility.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // The state is refreshed on every selection change, because the editor area can be reopened
    // elsewhere.
    setButtonEnabled(isEditorVisible());
  }

  /**
   * Enables or disables the connected action.
   *
   * @param enabled true to enable the action, false to disable it
   */
  private void setButtonEnabled(boolean enabled) {
    // Before init(IAction) runs there is no action to update, so the call does nothing.
    if (action != null) {
      action.setEnabled(enabled);
    }
  }
  
  /**
   * Checks if the editor area is visible.
   * 
   * @return true if the editor area is not null and is visible, false otherwise
   */
  private static boolean isEditorVisible() {
    // Returns false when no usable page exists, which leaves the button disabled.
    WorkbenchPage wbp = getActivePage2();
    if (wbp != null) {
      return wbp.isEditorAreaVisible();
    }
    
    return false;
  }
  
  /**
   * Provides the active page of the first workbench window.
   */
  private static WorkbenchPage getActivePage2() {
    // Always looks at the first workbench window, not necessarily the active one.
    IWorkbenchWindow[] ws = PlatformUI.getWorkbench().getWorkbenchWindows();
    
    // Returns null for no windows or a window that is not the internal implementation class.
    if (ws == null || ws.length <= 0 || !(ws[0] instanceof WorkbenchWindow)) {
      return null;
    }
    
    IWorkbenchPage wbp = ((WorkbenchWindow)ws[0]).getActivePage();
    
    // Returns null for pages that are not the internal type. Callers treat null as "no page".
    return wbp instanceof WorkbenchPage ? (WorkbenchPage)wbp : null;
  }
  
  /**
   * Provides access to the action delegate via static member
   */
  public static HideEditorAction getInstance() {
    return instance;
  }

}
