/*
 * Action that suspends each target selected in ProcessView, switches its tree icon to the paused
 * image and passes the enabled state to the view's resume action. It mirrors ResumeAction and
 * relies on the same processSuspend and processResume action ids in the view, so after a
 * successful run suspend is disabled and resume enabled.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Suspends the execution of the selected targets.
 */
public final class SuspendAction extends Action {

	/** The profile view for which the instance of this action is related. */
	private final ProcessView view;

	/**
	 * Constructor.
	 */
	public SuspendAction(final ProcessView view) {
		super();
		this.view = view;
		setText(ActionMessages.SuspendAction_0);
		setToolTipText(ActionMessages.SuspendAction_3);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_ELCL_SUSPEND"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_SUSPEND"));
	}

	/**
	 * Performs suspending the data collecting.
	 */
	public void run() {
		try {
			view.getAction("processSuspend").setEnabled(false);
			final List/* TreeItem */selectedTargets = ProcessView.getSelectedTargets();
			for (int i = 0; i < selectedTargets.size(); i++) {
				final TreeItem selectedItem = (TreeItem) selectedTargets.get(i);
				// Each selected item's data must implement ISuspendResume. A DebugException stops
				// the loop with suspend left disabled and resume not re-enabled.
				final ISuspendResume targetData = (ISuspendResume) selectedItem.getData();
				targetData.suspend();
				selectedItem.setImage(UIImage.getImage("icons/obj16/profile_pause_obj.gif"));
			}
			view.getAction("processResume").setEnabled(true);
		} catch (DebugException e) {
			ProfilerUtils.error("SuspendAction.run", "Suspend failed", e);
		}
	}
}
