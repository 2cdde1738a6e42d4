package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;

/**
 * Base class for tree-table actions.
 */
abstract class FindBaseAction extends Action {

	final TreeTable view;
	/**
	 * Captured once at construction. Every listener is attached to this widget.
	 */
	final Tree tree;
	final boolean extended;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param name the action name, displayed in menu
	 * @param view the given tree-table view.
	 * @param singleFocus if the action specifies that if only a single view is visible
	 * or should work always. 
	 */
	FindBaseAction(String name, TreeTable table, boolean singleFocus) {
		super(name);
		view = table;
		tree = table.getTree();
		extended = singleFocus;
		// The listener recomputes the enabled state on any focus change in the display and on
		// selection changes in this tree. The display filter is removed when the tree is disposed.
		final Listener listener = new EnabledRefreshListener(this);
		final Display display = tree.getDisplay();
		// A display filter sees focus changes in every control. Focus moving away from this tree
		// also refreshes the enabled state.
		display.addFilter(SWT.FocusIn, listener);
		tree.addListener(SWT.Selection, listener);
		// Only the display filter is removed here, because it outlives the tree. The two listeners
		// added to the tree itself are not removed.
		tree.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				display.removeFilter(SWT.FocusIn, listener);
			}
		});
	}

	/**
	 * Receives the command bound to this action; the command is not stored.
	 * @param command the command bound to this action's definition id.
	 */
	final void setCommand(Command command) {
	}

	/**
	 * Checks for this action is enabled. Returns <code>true</code> when action
	 * itself or applied command is enabled.
	 */
	@Override
	public final boolean isEnabled() {
		boolean enabled;
		// Focus on this tree picks the focused rule; otherwise the unfocused rule applies.
		if (isHandled()) {
			enabled = isActionEnabled();
		} else {
			enabled = dependsOnSelection();
		}
		return enabled;
	}

	/**
	 * Checks if the action is handled by this view or by other one.
	 * @return <code>true</code> if this action is handled by this view,
	 * <code>false</code> otherwise. 
	 */
	public boolean isHandled() {
		// Checks for disposal first because querying focus on a disposed tree throws.
		return !tree.isDisposed() && tree.isFocusControl();
	}

	/**
	 * Specifies if the action is enabled when view focused.
	 * @return true if enabled, false otherwise.
	 */
	abstract boolean isActionEnabled();

	/**
	 * Specifies if the action is enabled when view is not focused.
	 * @return true if enabled, false otherwise.
	 */
	abstract boolean dependsOnSelection();

	/**
	 * Sets enabled state of this action firing an action property change on the
	 * appropriate part of this <code>Action</code> event. Used to force update
	 * of the action enabling state
	 */
	@Override
	public final void setEnabled(boolean newEnabled) {
		// No enabled state is stored; the old value passed is always the opposite of the new one
		// so listeners always see a change and re-query isEnabled.
		firePropertyChange(ENABLED, newEnabled ? Boolean.FALSE : Boolean.TRUE, newEnabled ? Boolean.TRUE : Boolean.FALSE);
	}

}
