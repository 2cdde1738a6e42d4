package com.zalnoren.profiler.ui.actions.tree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;

final class CopyStackTraceAction extends Action {

	private final Tree tree;

	CopyStackTraceAction(final Tree tree) {
		super(NLSMessages.threadInfoDialogCopyStackTraceAction);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
		this.tree = tree;
		// Ctrl + T
		setAccelerator(SWT.CTRL | 'T');
	}

	public String getId() {
		return "com.zalnoren.profiler.command.copyStackTrace";
	}

	public String getActionDefinitionId() {
		return "com.zalnoren.profiler.command.copyStackTrace";
	}

	public void run() {
		// false selects stack-trace copying in copySelection, and true selects row copying.
		ThreadInfoDialog.copySelection(tree, false);
	}

	public boolean isHandled() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

}
