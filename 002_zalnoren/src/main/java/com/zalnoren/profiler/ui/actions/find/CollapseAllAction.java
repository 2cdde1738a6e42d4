package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

/**
 * Collapses all tree items.
 */
final class CollapseAllAction extends TreeTableAction {

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 * @param singleFocus if the action specifies that if only a single view is visible
	 * or should work always. 
	 */
	CollapseAllAction(TreeTableView view, boolean singleFocus) {
		super(NLSMessages.treeTableCollapseAllAction, view, singleFocus);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_ELCL_COLLAPSEALL"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_ELCL_COLLAPSEALL_DISABLED"));
	}

	public String getId() {
		return "org.eclipse.ui.navigate.collapseAll";
	}

	@Override
	public String getActionDefinitionId() {
		return "org.eclipse.ui.navigate.collapseAll";
	}

	public void run() {
		table.collapseAll(true);
	}

	@Override
	boolean isEnabledWhenFocused() {
		// Enabled only for a single-focus view with more than one top-level item, and never when
		// the tree is unfocused.
		return focusOnly && tree.getItemCount() > 1;
	}

	@Override
	boolean isEnabledWhenUnfocused() {
		return false;
	}

}
