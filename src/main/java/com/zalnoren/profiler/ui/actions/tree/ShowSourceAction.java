package com.zalnoren.profiler.ui.actions.tree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

final class ShowSourceAction extends Action {

	private final Tree tree;
	private final ThreadInfoDialog dialog;

	ShowSourceAction(final ThreadInfoDialog dialog, final Tree tree) {
		setText(NLSMessages.threadInfoDialogShowSourceAction);
		setImageDescriptor(UIImage.getImageDescriptor("icons/etool16/goto.gif")); //$NON-NLS-1$
		this.tree = tree;
		this.dialog = dialog;
	}

	public void run() {
		final TreeItem[] selectedItems = tree.getSelection();
		// Also checked here because the action can run without the menu filter in TreeContextMenu.
		if (selectedItems.length != 1) {
			return;
		}

		final TreeItem item = selectedItems[0];

		final Object data = item.getData();

		// Caller data is taken from the parent item, if any
		Object callerData = null;
		// A top-level item has no parent, so callerData stays null.
		final TreeItem parentItem = item.getParentItem();
		if (parentItem != null) {
			callerData = parentItem.getData();
		}

		// Close dialog before showing the source
		dialog.close();

		ShowSourceUtils.showSource(3, data, callerData);
	}
}
