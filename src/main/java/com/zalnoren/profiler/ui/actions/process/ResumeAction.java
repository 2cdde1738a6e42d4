/*
 * Action that resumes each target selected in ProcessView, switches its tree icon to the running
 * image and passes the enabled state from this action to the view's suspend action. It depends on
 * the view registering actions under the ids processResume and processSuspend, which SuspendAction
 * toggles in the opposite direction.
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
 * Resumes the execution of the selected targets.
 */
public final class ResumeAction extends Action {

	/** The profile view for which the instance of this action is related. */
	private final ProcessView view;

	/**
	 * Constructor.
	 */
	public ResumeAction(final ProcessView view) {
		super();
		this.view = view;
		setText(ActionMessages.ResumeAction_0);
		setToolTipText(ActionMessages.ResumeAction_3);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_ELCL_RESUME"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_RESUME"));
	}

	/**
	 * Performs data collecting resuming.
	 */
	public void run() {
		try {
			// Resume is disabled before any target is touched. If a DebugException interrupts the
			// loop, resume stays disabled, suspend is not enabled, and only the items already
			// resumed show the running icon.
			view.getAction("processResume").setEnabled(false);
			final List/* TreeItem */selectedTargets = ProcessView.getSelectedTargets();
			for (int i = 0; i < selectedTargets.size(); i++) {
				final TreeItem selectedItem = (TreeItem) selectedTargets.get(i);
				final ISuspendResume targetData = (ISuspendResume) selectedItem.getData();
				targetData.resume();
				selectedItem.setImage(UIImage.getImage("icons/obj16/profile_run_obj.gif"));
			}
			view.getAction("processSuspend").setEnabled(true);
		} catch (DebugException e) {
			ProfilerUtils.error("ResumeAction.run", "Resume failed", e);
		}
	}
}
