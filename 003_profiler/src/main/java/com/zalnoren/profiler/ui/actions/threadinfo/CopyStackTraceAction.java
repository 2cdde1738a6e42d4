package com.zalnoren.profiler.ui.actions.threadinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.dialogs.ThreadInfoDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;

// -------------------------------------------------------------------------
/**
* The local Copy Stack Trace action.
*/
final class CopyStackTraceAction extends Action {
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
    CopyStackTraceAction(Tree tree) {
        // Ctrl+T is bound to the profiler's own copy-stack-trace command id, returned by getId and
        // getActionDefinitionId, not to the standard copy.
        super(NLSMessages.threadInfoDialogCopyStackTraceAction);
        setImageDescriptor(UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY")); //$NON-NLS-1$
        setDisabledImageDescriptor(
                UIImage.getImageDescriptor("org.eclipse.ui.IMG_TOOL_COPY_DISABLED")); //$NON-NLS-1$
        this.tree = tree;
        setAccelerator(SWT.CTRL + 'T');
    }

    // ----------------------------------------------------------------------
    //	Methods
    // ----------------------------------------------------------------------
    @Override
    public String getId() {
        // The id and definition id must match the command declared for this action, or the key
        // binding does not reach it.
        return "com.zalnoren.profiler.command.copyStackTrace"; //$NON-NLS-1$
    }

    @Override
    public String getActionDefinitionId() {
        return "com.zalnoren.profiler.command.copyStackTrace"; //$NON-NLS-1$
    }

    // -------------------------------------------------------------------------
    /**
     * Overridden to copy the selected rows in the tree including the stack 
     * trace.
     */
    public void run() {
        // false tells copySelection to include the stack trace along with the selected rows.
        ThreadInfoDialog.copySelection(this.tree, false);
    }
    
    // -------------------------------------------------------------------------
    /**
     * Is the action currently handled. Always returns <code>true</code> for
     * this action.
     * 
     * @see #setHandled(boolean)
     */
	public boolean isHandled() {
    	// Always handled and enabled, whatever the current selection is.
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
