/*
 * Stores the workbench's active view part in viewHolder[0], an out slot for the caller; with no
 * active page or no active part reference, the slot is left as it was.
 */
package com.zalnoren.profiler.ui;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;

class ActiveViewFinder implements Runnable {
    private final IViewPart[] viewHolder;

    ActiveViewFinder(IViewPart[] viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void run() {
        IWorkbenchPage page = ProfilerTarget.getActivePageOf();
        if (page == null) {
            return;
        }
        IWorkbenchPartReference ref = page.getActivePartReference();
        if (ref == null) {
            return;
        }
        viewHolder[0] = page.findView(ref.getId());
    }
}
