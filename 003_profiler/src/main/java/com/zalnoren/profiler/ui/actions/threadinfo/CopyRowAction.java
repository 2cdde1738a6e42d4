package com.zalnoren.profiler.ui.actions.threadinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;

// -------------------------------------------------------------------------
/**
* The local Copy Row action.
*/
final class CopyRowAction extends Action {
    // ----------------------------------------------------------------------
    //	Instance members
    // ----------------------------------------------------------------------
    
    /* The tree with the selected rows */
    private final Tree tree;
    
    // ----------------------------------------------------------------------
    //	Constructors
    // ----------------------------------------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Creates this action for the specified tree.
     */
    CopyRowAction(Tree tree) {
        // The image and accelerator are set before the tree is stored; the action needs no tree
        // state to be configured.
        super(NLSMessages.threadInfoDialogCopyRowAction);
        setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY")); //$NON-NLS-1$
        setDisabledImageDescriptor(
                UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED")); //$NON-NLS-1$
        this.tree = tree;
        // Ctrl+C together with the standard copy id and definition id below lets the workbench
        // route its copy command to this action.
        setAccelerator(SWT.CTRL + 'C');
    }

    /**
     * The id must match the workbench copy command so that the global Copy binding reaches this
     * action.
     */
    @Override
    public String getId() {
        return "org.eclipse.ui.edit.copy"; //$NON-NLS-1$
    }

    @Override
    public String getActionDefinitionId() {
        return "org.eclipse.ui.edit.copy"; //$NON-NLS-1$
    }

    // ----------------------------------------------------------------------
    //	Methods
    // ----------------------------------------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Overridden to copy the selected rows in the tree.
     */
    public void run() {
        // true copies only the selected rows; CopyStackTraceAction passes false to include the
        // stack traces.
        ThreadInfoDialog.copySelection(this.tree, true);
    }

    // -------------------------------------------------------------------------
    /**
     * Is the action currently handled. Always returns <code>true</code> for
     * this action.
     * 
     * @see #setHandled(boolean)
     */
	public boolean isHandled() {
    	// Always handled and always enabled, so copy is never blocked even with an empty
    	// selection; copySelection has to cope with that case.
    	return true;
    }

    // -------------------------------------------------------------------------
    /**
     * Is the action enabled. Always <code>true</code> for this action.
     * 
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() {
        return true;
    }
    
}
