/*
 * Looks in a window's active page for a view with the given id and stores it in viewHolder[0].
 * When no such view is open and createIfMissing is set, it opens the view with showView instead.
 * With no active page, or with no match and no creation, the slot is left as it was.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

class ViewFinder implements Runnable {
    private final IWorkbenchWindow window;
    private final String viewId;
    private final IViewPart[] viewHolder;
    private final boolean createIfMissing;

    ViewFinder(IWorkbenchWindow window, String viewId, IViewPart[] viewHolder, boolean createIfMissing) {
        this.window = window;
        this.viewId = viewId;
        this.viewHolder = viewHolder;
        this.createIfMissing = createIfMissing;
    }

    public void run() {
        IWorkbenchPage activePage = window.getActivePage();
        if (activePage == null) {
            return;
        }

        IViewReference[] views = activePage.getViewReferences();
        for (int i = 0; i < views.length; i++) {
            if (viewId.equals(views[i].getId())) {
                // The first matching reference wins, and getView(true) creates the part if the
                // reference has no part yet.
                viewHolder[0] = views[i].getView(true);
                return;
            }
        }

        if (createIfMissing ) {
            try {
                viewHolder[0] = activePage.showView(viewId);
            } catch (PartInitException ex) {
                // A failed showView is logged and leaves viewHolder[0] unchanged.
                ProfilerUtils.error("ProfilerTarget.showView","ActivePage.showView failed",ex); // NON-NLS-1
            }
        }
    }
}
