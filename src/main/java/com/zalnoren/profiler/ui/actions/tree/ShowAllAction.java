package com.zalnoren.profiler.ui.actions.tree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;

public final class ShowAllAction extends Action {
    /***
     * Private final instance fields.
     */

	private final ThreadInfoDialog dialog;

    /**
     * Class constructor.
     */

	public ShowAllAction(final ThreadInfoDialog dialog) {
		// refreshSelection(false) removes the first-N limit that ShowNextAction applies.
		super(NLSMessages.treeTableShowAllAction);

    	this.dialog = dialog;
	}

	public void run() {
		// show all items
		dialog.refreshSelection(false);
	}

}
