package com.zalnoren.profiler.ui.actions.tree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;

final class CopyRowAction extends Action {

	private final Tree tree;

	CopyRowAction(final Tree tree) {
		super(NLSMessages.threadInfoDialogCopyRowAction);
		// The id matches the standard copy command so the workbench binds it, and isHandled and
		// isEnabled always return true.
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
		this.tree = tree;
		// Ctrl + C
		setAccelerator(SWT.CTRL | 'C');
	}

	public String getId() {
		return "org.eclipse.ui.edit.copy";
	}

	public String getActionDefinitionId() {
		return "org.eclipse.ui.edit.copy";
	}

	public void run() {
		// true means copy row text; the stack-trace action passes false.
		ThreadInfoDialog.copySelection(tree, true);
	}

	public boolean isHandled() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

}
