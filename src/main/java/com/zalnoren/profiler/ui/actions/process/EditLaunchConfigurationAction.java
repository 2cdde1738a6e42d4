/*
 * Action that opens the launch configuration dialog for the one launch selected in ProcessView.
 * The constructor reads the selection once to build a label naming the configuration and an icon
 * for its launch type. run reads the selection again, finds the configuration's profile launch
 * group and uses ProcessView.isSelectionPrivate to pick which of two dialogs to open.
 */
package com.zalnoren.profiler.ui.actions.process;

import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits the launch configuration of the currently selected launch in the
 * Profile view.
 */
public final class EditLaunchConfigurationAction extends Action {

	/**
	 * Constructor.
	 */
	public EditLaunchConfigurationAction(final ProcessView view) {
		// Unless exactly one non-null launch with a configuration is selected at construction, the
		// constructor returns early and the action keeps no text or image. The label is not
		// refreshed if the selection later changes.
		final ILaunch[] selectedLaunches = ProcessView.getSelectedLaunchArray();
		if (selectedLaunches.length != 1) {
			return;
		}
		final ILaunch selectedLaunch = selectedLaunches[0];
		if (selectedLaunch == null) {
			return;
		}
		final ILaunchConfiguration configuration = selectedLaunch.getLaunchConfiguration();
		if (configuration == null) {
			return;
		}

		// The configuration name is the single format argument, so the pattern's first placeholder
		// receives it.
		final String actionText = MessageFormat.format(
			ActionMessages.EditLaunchConfigurationAction_1,
			new String[] { configuration.getName() });
		setText(actionText);
		setToolTipText(actionText);

		try {
			final ImageDescriptor descriptor = DebugUITools.getImageDescriptor(configuration
				.getType().getIdentifier());
			setImageDescriptor(descriptor);
			setDisabledImageDescriptor(descriptor);
		} catch (CoreException e) {
			// launch type unavailable; leave the action without an image
		}
	}

	/**
	 * Performs launch configurations modification.
	 */
	public void run() {
		final ILaunch[] selectedLaunches = ProcessView.getSelectedLaunchArray();
		if (selectedLaunches.length != 1) {
			return;
		}
		final ILaunch selectedLaunch = selectedLaunches[0];
		if (selectedLaunch == null) {
			return;
		}
		final ILaunchConfiguration configuration = selectedLaunch.getLaunchConfiguration();
		if (configuration == null) {
			return;
		}

		// A null group means the configuration has no profile launch group, so no dialog opens.
		final ILaunchGroup launchGroup = DebugUITools.getLaunchGroup(configuration,
			"profile");
		if (launchGroup == null) {
			return;
		}
		final Shell shell = DebugUIPlugin.getShell();
		final String mode = launchGroup.getIdentifier();
		if (ProcessView.isSelectionPrivate()) {
			DebugUITools.openLaunchConfigurationDialog(shell, configuration, mode, null);
		} else {
			DebugUIPlugin.openLaunchConfigurationEditDialog(shell, configuration, mode, null, false);
		}
	}
}
