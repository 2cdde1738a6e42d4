package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.ui.ProfileDocument;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Follows workbench part activation so the find dialog moves to the newly active tree view, or
 * closes when that view has no usable tree.
 */
final class ViewPartListener implements IPartListener2 {
    
    private final TreeTableView owner;
    private final FindDialog view;
    
    ViewPartListener(TreeTableView owner, FindDialog view) {
        this.owner = owner;
        this.view = view;
        register();
    }
    
    /**
     * The page is found through this.owner, not the argument, so the listener is registered again
     * on the same page.
     */
    private void reattach(TreeTableView owner) {
        unregister();
        register();
    }
    
    private void register() {
        this.owner.getViewer().getViewPart().getViewSite().getPage().addPartListener(this);
    }
    
    private void unregister() {
        this.owner.getViewer().getViewPart().getViewSite().getPage().removePartListener(this);
    }
    
    public void partActivated(IWorkbenchPartReference ref) {
        // Does nothing when no find dialog is open.
        if(view == null || FindDialog.getInstance() == null) {
            return;
        }
        FindDialog.releaseResources();
        IViewPart part = ProfileDocument.findView(ref.getId(), false);
        if(part instanceof ViewController) {
            TreeTableView owner = ((ViewController)part).getTree();
            // A tree with at most one item offers nothing to search, so the dialog is closed
            // instead.
            if(owner != null && owner.getTree().getItemCount() > 1) {
                view.setTreeView(owner);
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
    
    /**
     * Only the owner's own part being hidden releases the dialog's resources.
     */
    public void partHidden(IWorkbenchPartReference ref) {
        IViewPart part = owner.getViewer().getViewPart();
        if(ref.getPart(false) == part) {
            FindDialog.releaseResources();
        }
    }
    
    public void partInputChanged(IWorkbenchPartReference ref) {
    }
    
    public void partOpened(IWorkbenchPartReference ref) {
    }
    
    public void partVisible(IWorkbenchPartReference ref) {
    }

    static void reattachFor(ViewPartListener listener, TreeTableView view) {
        listener.reattach(view);
    }

    static void unregisterFor(ViewPartListener listener) {
        listener.unregister();
    }
}
