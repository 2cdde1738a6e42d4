package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.actions.DumpHeapAction;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

// -------------------------------------------------------------------------
/**
 * Contains the find methods utils.  
 */
public final class FindHelper {
    // -------------------------------------------------------------------------
    /**
     * Calls to the find method with update parameter set to <code>false</code>.
     * 
     * @param viewId
     *            the identifier of the target view
     * @param target
     *            the object to find in the target view
     * @param view
     *            the view from which the find call was performed
     * @param messageText
     *            the message to show when the find fails
     */
    public static void find(final String viewId, final Object target,
            final TreeTable view, final String messageText) {
        // The non-update path opens or activates the view and tries to select the target.
        findInternal(viewId, target, view, messageText, false);
    }

    // -------------------------------------------------------------------------
    /**
     * Finds the target object in the specified view. If update parameter 
     * is set to <code>true</code> only a heap dump is requested. Otherwise a
     * dump object that is not present in the heap view leads to a question
     * whether to dump the heap (or a message when no active target exists).
     * 
     * @param viewId
     *            the identifier of the target view
     * @param target
     *            the object to find in the target view
     * @param view
     *            the view from which the find call was performed
     * @param messageText
     *            the message to show when the find fails
     * @param update
     *            if <code>true</code> the method requests a heap dump
     */
    static void findInternal(final String viewId, final Object target,
            final TreeTable view, final String messageText,
            final boolean update) {
        // locate the view with specified viewId
        final ViewController containerView = 
            (ViewController) ProfilerTarget.findView(viewId, !update);
        // The shell comes from the source view's tree and is the parent for every dialog raised by
        // the find.
        final Shell shell = view.getTree().getShell();
        // if the view could be updated - dump the heap
        if (update) {
            // In update mode no selection is tried; the heap dump is requested and the result is
            // not reported here.
            dumpHeap(target, messageText, containerView, shell);
            return;
        }
        // try to locate the target object in the dump
        if (viewId.equals(HeapDumpView.className) 
                && target instanceof HeapObject) {
            // the target could be only in dump view
            final HeapDumpView dumpView =
                (HeapDumpView) containerView;
            // if the target object could not be opened
            if (dumpView.findObjectNode((HeapObject) target) == null) {
                // The object is missing from the current heap dump. A new dump is offered only
                // while a target is active; otherwise only an information message is shown.
                final ProfilerTarget active = ProfilerTarget.getInstance();
                if (active != null && active.isRecording()) {
                    // ask if to dump the heap
                    if (MessageDialog.openQuestion(shell,
                            NLSMessages.messageTitle, messageText
                                    + NLSMessages.treeTableUpdateHeapQuestion)) {
                        dumpHeap(target, messageText, containerView, shell);
                    }
                } else {
                    MessageDialog.openInformation(shell, NLSMessages.messageTitle,
                            messageText);
                }
                return;
            }
        }
        // The view is activated before selection so that the selected target is visible.
        containerView.setActive(true);
        reportResult(target, shell, messageText, containerView);
    }
    
    /**
     * Sends the dump heap command and disables the dump heap action
     * @param target the find target
     * @param messageText the text to show as message
     * @param containerView the view that shall contain the target
     * @param shell the shell of the result report
     */
    private static void dumpHeap(final Object target,
            final String messageText,
            final ViewController containerView,
            final Shell shell) {
        // Command byte 60 requests a heap dump, and DumpHeapAction is disabled afterwards;
        // connection errors are ignored without logging and only other I/O failures are logged.
        final ProfilerTarget defaultTarget = ProfilerTarget.getInstance();
        try {
            defaultTarget.setMode((byte) 60);
            final IAction dumpAction = DumpHeapAction.getAction();
            if (dumpAction != null) {
                dumpAction.setEnabled(false);
            }
        } catch (final Exception e) {
            if (!ProfilerStreamThread.isConnectionClosed(e)) {
                ProfilerUtils.error(
                        "FindInUtils.run", "Send command dump heap failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Reports the result of the find action
     * @param target the target to select 
     * @param shell the shell of the result report
     * @param messageText the text to show as message
     * @param containerView the view that shall contain the target
     */
    public static void reportResult(final Object target,
            final Shell shell, final String messageText,
            final ViewController containerView) {
        // report the result; 1 means the target was not found
        if (containerView.indexOf(target) == 1) {
            // A miss may come from an active filter, so the user is offered to clear the filters
            // and the selection is tried once more.
            final TreeTable treeTable = containerView.getTreeTable();
            if (treeTable.hasActiveFilter()) {
                if(MessageDialog.openQuestion(shell,
                        NLSMessages.messageTitle,
                        messageText + NLSMessages.questionClearFilters)) {
                    treeTable.resetFilters();
                    // if still not found
                    if (containerView.indexOf(target) 
                            == 1) {
                        // Still not found after clearing the filters; if the user declines to
                        // clear them, no further message is shown.
                        MessageDialog.openInformation(shell,
                                NLSMessages.messageTitle, messageText);
                    }
                }
            } else {
                // No filter is active, so the item is truly missing and only the message is shown.
                MessageDialog.openInformation(shell,
                        NLSMessages.messageTitle, messageText);
            }
        }
    }
    
}
