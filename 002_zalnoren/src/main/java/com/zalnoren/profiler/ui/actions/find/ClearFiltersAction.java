package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;

/**
 * Clears command filters.
 */
final class ClearFiltersAction extends Action {

	private final TreeTableView table;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 */
	ClearFiltersAction(TreeTableView view) {
		super(NLSMessages.treeTableClearFiltersAction);
		setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/clear_filter.gif"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("icons/dtool16/clear_filter.gif"));
		table = view;
	}

	public void run() {
		table.clearFilters();
	}

	@Override
	public boolean isEnabled() {
		// Enabled exactly while the view has any filter applied.
		return table.hasFilters();
	}

}
