/*
 * Fills a trigger field editor's text from its browse handler when the "..." button is clicked.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class BrowseButtonListener extends SelectionAdapter {

	final TriggerFieldEditor owner;

	BrowseButtonListener(TriggerFieldEditor owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (TriggerFieldEditor.handlerOf(owner) != null) {
		    // The current text is passed as the filter, and a null result leaves the text
		    // unchanged.
		    String browse = TriggerFieldEditor.handlerOf(owner).browse(TriggerFieldEditor.textFieldOf(owner),
		            TriggerFieldEditor.textFieldOf(owner).getText());
		    if (browse != null) {
		        TriggerFieldEditor.textFieldOf(owner).setText(browse);
		    }
		}
	}
}
