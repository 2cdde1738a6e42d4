/*
 * Brings the profiler view that owns the given tree to the front of its workbench page, then makes
 * the given target the active one in that tree.
 */
package com.zalnoren.profiler.ui.views.process;

import com.zalnoren.profiler.ui.ProfilerTarget;

import org.eclipse.ui.IWorkbenchPartSite;

/**
 * An UI action to activate the profiler part.
 */
class ActivatePartRunnable implements Runnable {

    private final ProcessTreeViewer tree;
    private final ProfilerTarget target;

    ActivatePartRunnable(final ProcessTreeViewer tree, final ProfilerTarget target) {
        this.tree = tree;
        this.target = target;
    }

    @Override
    public void run() {
        // The site comes from the view that owns the tree and supplies both the page and the part
        // to activate.
        IWorkbenchPartSite site = ProcessTreeViewer.getView(tree).getSite();
        site.getPage().activate(site.getPart());

        // select new target
        ProcessTreeViewer.activateTarget(tree, target, true);
    }
}
