/*
 * Removes the selected filters from the filters preference page when Delete is pressed in its
 * table.
 */
package com.zalnoren.profiler.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class FilterTableKeyListener extends KeyAdapter {

	final ProfilerFiltersPreferencePage page;

	FilterTableKeyListener(ProfilerFiltersPreferencePage page) {
		this.page = page;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Modifiers are not checked, so Delete with any modifier also removes.
		if (e.keyCode == SWT.DEL) {
			ProfilerFiltersPreferencePage.removeSelectedFilters(page);
		}
	}
}
