/*
 * Copies the allocation stack traces of the selected heap objects to the clipboard as text. run
 * hands the tree selection to copyTraceItems, which writes each frame of each HeapObject's trace
 * followed by a line separator, skipping items of other types and objects without a trace.
 * isEnabled applies the same filter, so the action is on only while the tree is not disposed and
 * at least one selected HeapObject carries a trace.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.ui.treetable.TreeCopyUtil;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Copies allocation stack trace path to clipboard.
 */
final class CopyAllocationStackAction extends Action {

	private final TreeTableView table;

	/**
	 * Constructs contexts menu extensions for tree-table views.
	 * @param view the given tree-table view.
	 */
	CopyAllocationStackAction(TreeTableView view) {
		super(NLSMessages.treeTableCopyAllocationStackAction);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY"));
        setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED"));
		table = view;
	}

	@Override
	public String getId() {
		return "com.zalnoren.profiler.command.copyAllocTrace";
	}

	@Override
	public String getActionDefinitionId() {
		return "com.zalnoren.profiler.command.copyAllocTrace";
	}

	@Override
	public void run() {
		copyAllocationStack(table);
	}

	private static void copyAllocationStack(TreeTableView view) {
		TreeItem[] items = view.getTree().getSelection();
		copyTraceItems(items);
	}

	private static void copyTraceItems(TreeItem[] items) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<items.length; i++) {
			Object elem = items[i].getData();
			if (elem instanceof HeapObject) {
				HeapObject obj = (HeapObject)elem;
				// The separator goes before every HeapObject except index 0, so consecutive traces
				// are parted by a blank line; the test uses the item index, so if item 0 is not a
				// HeapObject the first trace still gets a leading separator.
				if (i != 0) {
					sb.append(ProfilerUtils.lineSeparator);
				}
				StackTrace trace = obj.trace;
				if (trace != null) {
					FrameInfo[] frames = trace.frames;
					for (int j=0; j<frames.length; j++) {
						sb.append(frames[j]);
						sb.append(ProfilerUtils.lineSeparator);
					}
				}
			}
		}
		// Nothing is copied when no text at all was gathered, for example when no selected item is
		// a HeapObject, so the clipboard keeps its content.
		if (sb.length() != 0) {
			TreeCopyUtil.copyToClipboard(sb);
		}
	}

	@Override
	public boolean isEnabled() {
		Tree tree = table.getTree();
		// A disposed SWT tree cannot be asked for its selection, so the action reports disabled
		// first.
		if (tree.isDisposed()) {
			return false;
		}
		TreeItem[] items = tree.getSelection();
		for (int i=0; i<items.length; i++) {
			Object elem = items[i].getData();
			if (elem instanceof HeapObject && ((HeapObject)elem).trace != null) {
				return true;
			}
		}
		return false;
	}

}
