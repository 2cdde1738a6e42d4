/*
 * Sets found[0] to true when the active page of the active workbench window shows the perspective
 * with the given id. With no window, page or perspective, or with a different id, the flag is left
 * as it was.
 */
package com.zalnoren.profiler.ui;

import org.eclipse.swt.SWTException;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

class PerspectiveActiveChecker implements Runnable {
    private final String perspectiveId;
    private final boolean[] found;

    PerspectiveActiveChecker(String perspectiveId, boolean[] found) {
        this.perspectiveId = perspectiveId;
        this.found = found;
    }

    public void run() {
        IWorkbenchWindow window = null;
        // An SWTException from getting the active window is swallowed, which leaves window null,
        // so the check ends without setting the flag.
        try {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        } catch (SWTException ex) {
            // ignored
        }
        if (window != null) {
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                IPerspectiveDescriptor descriptor = page.getPerspective();
                if (descriptor != null) {
                    // The id must match exactly.
                    if (descriptor.getId().equals(perspectiveId)) {
                        found[0] = true;
                    }
                }
            }
        }
    }
}
