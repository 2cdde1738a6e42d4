package com.zalnoren.profiler.ui.actions.tree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

public final class ShowNextAction extends Action {
    /***
     * Private final instance fields.
     */

	private final ThreadInfoDialog dialog;

    /**
     * Class constructor.
     */

	public ShowNextAction(final ThreadInfoDialog dialog) {
    	// The label is fixed at construction time, so a later change to the show-next count
    	// preference is not reflected.
    	setText(buildText());
    	
    	this.dialog = dialog;
	}

	private static String buildText() {
		final int n = ProfilerPreferencePage.getChildCountLimit();
		return NLS.bind(NLSMessages.treeTableShowNextAction,
						new Object[] {
							ProfilerUtils.numberFormat.format(n)
						});
	}

	public void run() {
		// show first N items
		dialog.refreshSelection(true);
	}

}
