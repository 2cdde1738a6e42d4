/*
 * Source-not-found editor whose edit action opens the source lookup dialog for the current
 * profiler launch, then reopens the source through a ProfilerEditorInput and closes itself.
 */
package com.zalnoren.profiler.ui;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.ui.sourcelookup.CommonSourceNotFoundEditor;
import org.eclipse.debug.ui.sourcelookup.SourceLookupDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;

final public class SourceNotFoundEditor extends CommonSourceNotFoundEditor {

	/**
	 * Returns without a dialog when there is no current ProfilerTarget, no launch, or a locator
	 * that is not an AbstractSourceLookupDirector. Cancelling the dialog keeps this editor open.
	 */
	protected void editSourceLookupPath() {
		ProfilerTarget model = ProfilerTarget.getInstance();
		if (model == null) {
			return;
		}
		ILaunch launch = model.getLaunch();
		if (launch == null) {
			return;
		}
		ISourceLocator locator = launch.getSourceLocator();
		if (!(locator instanceof AbstractSourceLookupDirector)) {
			return;
		}
		SourceLookupDialog dialog = new SourceLookupDialog(getSite()
				.getShell(), (AbstractSourceLookupDirector) locator);
		if (dialog.open() == Window.OK) {
			IEditorInput input = getEditorInput();
			if (input instanceof ProfilerEditorInput) {
				((ProfilerEditorInput)input).openEditor();
			} 
			closeEditor();
		}
	}

}
