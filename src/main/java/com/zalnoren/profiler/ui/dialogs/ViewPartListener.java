/*
 * Ties a find dialog to part events on the workbench page of the owner table's view, registering
 * itself there when constructed. While a FindDialog instance exists, each part activation stops
 * the running search and then either points the dialog at the activated view's tree table or
 * closes it. Hiding the owner's view also stops the search. The static helpers let callers
 * re-register or remove the listener.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartReference;

final class ViewPartListener implements IPartListener2 {
    
    private final TreeTable owner;
    private final FindDialog view;
    
    ViewPartListener(TreeTable owner, FindDialog view) {
        this.owner = owner;
        this.view = view;
        register();
    }
    
    private void reattach(TreeTable owner) {
        unregister();
        register();
    }
    
    private void register() {
        this.owner.getModel().getViewPart().getViewSite().getPage().addPartListener(this);
    }
    
    private void unregister() {
        this.owner.getModel().getViewPart().getViewSite().getPage().removePartListener(this);
    }
    
    public void partActivated(IWorkbenchPartReference ref) {
        if(view == null || FindDialog.getInstance() == null) {
            return;
        }
        // The search is stopped before any retargeting, so it never runs against a table the
        // dialog no longer shows.
        FindDialog.stopSearch();
        IViewPart part = ProfilerTarget.findView(ref.getId(), false);
        if(part instanceof ViewController) {
            TreeTable owner = ((ViewController)part).getTreeTable();
            // A table with one row or none closes the dialog rather than receiving it, as does any
            // part that is not a ViewController.
            if(owner != null && owner.getTree().getItemCount() > 1) {
                view.setView(owner);
            } else {
                view.close();
            }
        } else {
            view.close();
        }
    }
    
    public void partBroughtToTop(IWorkbenchPartReference ref) {
    }
    
    public void partClosed(IWorkbenchPartReference ref) {
    }
    
    public void partDeactivated(IWorkbenchPartReference ref) {
    }
    
    public void partHidden(IWorkbenchPartReference ref) {
        IViewPart part = owner.getModel().getViewPart();
        // Only the view of the owner given at construction stops the search when hidden.
        if(ref.getPart(false) == part) {
            FindDialog.stopSearch();
        }
    }
    
    public void partInputChanged(IWorkbenchPartReference ref) {
    }
    
    public void partOpened(IWorkbenchPartReference ref) {
    }
    
    public void partVisible(IWorkbenchPartReference ref) {
    }

    static void reattachFor(ViewPartListener listener, TreeTable view) {
        listener.reattach(view);
    }

    static void unregisterFor(ViewPartListener listener) {
        listener.unregister();
    }
}
