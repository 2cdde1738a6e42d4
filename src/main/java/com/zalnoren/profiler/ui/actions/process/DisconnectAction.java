/*
 * Toolbar action for the process view that disconnects the selected targets. The constructor only
 * sets the label, tooltip and enabled/disabled icons from debug UI resources. run reads the static
 * selection held by ProcessView, treats each selected tree item's data as an IDisconnect and
 * disconnects it.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Disconnects the selected sessions from their target debuggees.
 */
public final class DisconnectAction extends Action {

	/**
	 * Constructor.
	 */
	public DisconnectAction(final ProcessView view) {
		super();
		setText(ActionMessages.DisconnectAction_0);
		setToolTipText(ActionMessages.DisconnectAction_3);
		setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_LCL_DISCONNECT"));
		setDisabledImageDescriptor(UIImage.getImageDescriptor("org.eclipse.debug.ui.IMG_DLCL_DISCONNECT"));
	}

	/**
	 * Performs debuggee disconnection.
	 */
	public void run() {
		try {
			// Items are handled in selection order. The first DebugException ends the loop, so
			// later items stay connected and the failure is only logged.
			final List/* TreeItem */selectedTargets = ProcessView.getSelectedTargets();
			for (int i = 0; i < selectedTargets.size(); i++) {
				final TreeItem selectedItem = (TreeItem) selectedTargets.get(i);
				final IDisconnect debuggee = (IDisconnect) selectedItem.getData();
				debuggee.disconnect();
			}
		} catch (DebugException e) {
			ProfilerUtils.error("DisconnectAction.run", "Disconnect failed", e);
		}
	}
}
