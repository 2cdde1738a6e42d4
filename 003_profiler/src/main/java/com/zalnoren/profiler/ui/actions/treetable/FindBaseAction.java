package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;

/**
 * Base of the tree table actions whose enabled state depends on whether their tree has the focus.
 */
abstract class FindBaseAction extends Action implements Listener {

  final TreeTable view;
  final Tree tree;
  final boolean extended;

  FindBaseAction(String name, TreeTable table, boolean extended) {
    super(name);
    this.view = table;
    this.tree = table.getTree();
    this.extended = extended;
    // The enabled state is recomputed on any focus change in the display and on selection
    // changes in this tree. The listener is never removed here.
    tree.getDisplay().addFilter(SWT.FocusIn, this);
    tree.addListener(SWT.Selection, this);
  }

  final void setCommand(Command command) {
  }

  public final boolean isEnabled() {
    // Focus on this tree picks the focused rule; otherwise the unfocused rule applies.
    if (isHandled()) {
      return isActionEnabled();
    }
    return dependsOnSelection();
  }

  public boolean isHandled() {
    // Disposal is checked first because querying focus on a disposed tree throws.
    return !tree.isDisposed() && tree.isFocusControl();
  }

  /** @return the enabled state while the tree has the focus */
  abstract boolean isActionEnabled();

  /** @return the enabled state while the tree does not have the focus */
  abstract boolean dependsOnSelection();

  public final void setEnabled(boolean newEnabled) {
    // No enabled state is stored; the old value passed is always the opposite of the new one so
    // listeners always see a change and re-query isEnabled.
    firePropertyChange(ENABLED, newEnabled ? Boolean.FALSE : Boolean.TRUE, newEnabled ? Boolean.TRUE : Boolean.FALSE);
  }

  public void handleEvent(Event event) {
    // The computed value is pushed back through setEnabled so menu and toolbar items are
    // refreshed on every event.
    setEnabled(isEnabled());
  }
}
