package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ui.treetable.TreeTableView;

/**
 * Links a view to the current profiler target and its tree table.
 */
public interface ViewController {

	void setTarget(ProfilerTarget target);

	void setActive(boolean active);

	void setSelection(int type);

	TreeTableView getTree();

	int indexOf(Object object);
}
