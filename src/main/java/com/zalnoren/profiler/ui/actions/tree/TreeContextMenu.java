package com.zalnoren.profiler.ui.actions.tree;

import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadTrace;
import com.zalnoren.profiler.events.MonitorEvent;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class TreeContextMenu {

	private final CopyRowAction copyRowAction;
	private final CopyStackTraceAction copyStackTraceAction;
	private final ShowSourceAction showSourceAction;
	private final Tree tree;

	public TreeContextMenu(final ThreadInfoDialog dialog, final Tree tree) {
		this.tree = tree;
		this.copyRowAction = new CopyRowAction(tree);
		this.copyStackTraceAction = new CopyStackTraceAction(tree);
		this.showSourceAction = new ShowSourceAction(dialog, tree);
	}

	public void fill(final IMenuManager manager) {
		addCopyItems(manager);
		addSourceItems(manager);
	}

	/**
	 * Matches accelerators by equality, so the values must stay distinct. Here Ctrl+C copies a row
	 * and Ctrl+T copies a stack trace.
	 */
	public void runAccelerator(final int accelerator) {
		if (accelerator == copyRowAction.getAccelerator()) {
			copyRowAction.run();
		} else if (accelerator == copyStackTraceAction.getAccelerator()) {
			copyStackTraceAction.run();
		}
	}

	private void addCopyItems(final IMenuManager manager) {
		final TreeItem[] selectedItems = tree.getSelection();
		// With several rows selected, the same action can be added more than once.
		for (int i = 0; i < selectedItems.length; i++) {
			final Object data = selectedItems[i].getData();
			if (data instanceof FrameInfo) {
				manager.add(copyRowAction);
			}
			if (data instanceof MonitorEvent) {
				final ThreadTrace singleThreadTrace = ((MonitorEvent) data).detail;
				if (singleThreadTrace != null) {
					manager.add(copyRowAction);
					// Copying a stack trace is offered only when the thread actually has frames.
					if (singleThreadTrace.frames.length != 0) {
						manager.add(copyStackTraceAction);
					}
				}
			}
		}
	}

	private void addSourceItems(final IMenuManager manager) {
		final TreeItem[] selectedItems = tree.getSelection();
		// Single item must be selected in order to enable the show source action
		if (selectedItems.length != 1) {
			return;
		}
		// The source action is offered only for a frame row, because it needs a single FrameInfo.
		if (selectedItems[0].getData() instanceof FrameInfo) {
			manager.add(showSourceAction);
		}
	}

}
