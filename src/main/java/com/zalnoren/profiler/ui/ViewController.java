/*
 * Contract a view implements to bind to an ExportTarget and expose its TreeTable.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ui.table.TreeTable;

public interface ViewController {

	void setTarget(ExportTarget target);

	void setActive(boolean active);

	void scheduleUpdate(int type);

	TreeTable getTreeTable();

	int indexOf(Object object);
}
