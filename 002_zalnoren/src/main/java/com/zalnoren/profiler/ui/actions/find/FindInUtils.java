/*
 * Shared search logic behind the find actions: it resolves a view controller by view ID and either
 * requests a heap dump or shows the target in that view. With update set, findInView only sends
 * the dump command. Otherwise a heap object sought in the heap dump view that the view cannot find
 * leads to a dialog: a connected profile is offered a fresh dump, and a disconnected one gets the
 * message. In every other case the view is activated and showResult checks the target's index,
 * offering to clear active filters before reporting.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.ProfileDocument;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.actions.DumpHeapAction;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public final class FindInUtils {

    /**
     * Search entry point for the actions outside the heap view; it always passes update as false.
     */
    public static void find(final String viewId, final Object target, final TreeTableView treeTable, final String message) {
        findInView(viewId, target, treeTable, message, false);
    }

    static void findInView(final String viewId, final Object target, final TreeTableView treeTable, final String message, final boolean update) {
        // The second argument is the inverse of update, so the lookup is made differently in
        // dump-request mode and in search mode.
        final ViewController viewController = (ViewController) ProfileDocument.getViewController(viewId, !update);
        // The shell of the calling tree table parents every dialog that this search opens.
        final Shell shell = treeTable.getTree().getShell();

        // In update mode the view is neither searched nor activated; only the dump request is
        // sent.
        if (update) {
            requestHeapDump(target, message, viewController, shell);
            return;
        } else if (viewId.equals(HeapDumpView.ID) && target instanceof HeapObject) {
            final HeapObject heapObject = (HeapObject) target;
            // A null result from findObject means the heap dump view does not currently hold this
            // object.
            if (((HeapDumpView) viewController).findObject(heapObject) == null) {
                final ProfileDocument profile = ProfileDocument.getCurrent();
                // A new dump is offered only while a current profile exists and is connected;
                // otherwise the user just sees the message.
                if ((profile != null) && profile.isConnected()) {
                    final boolean update2 = MessageDialog.openQuestion(shell,
                                                                       NLSMessages.messageTitle,
                                                                       message + NLSMessages.treeTableUpdateHeapQuestion);
                    if (update2) {
                        requestHeapDump(target, message, viewController, shell);
                    }
                } else {
                    MessageDialog.openInformation(shell, NLSMessages.messageTitle, message);
                }
                return;
            }
        }

        // Reached for every non-update search except a heap object the heap view could not find.
        viewController.setActive(true);
        showResult(target, shell, message, viewController);
    }

    private static void requestHeapDump(final Object target, final String message, final ViewController viewController, final Shell shell) {
        final ProfileDocument profile = ProfileDocument.getCurrent();
        try {
            // command code for dumping the heap
            profile.sendCommand((byte) 60);
            // Disables the dump-heap action, if it exists, once the command has been sent.
            final IAction action = DumpHeapAction.getAction();
            if (action != null) {
                action.setEnabled(false);
            }
        } catch (final IOException e) {
            // Errors caused by a closed connection are dropped silently; any other IOException is
            // logged through ProfilerUtils.error.
            if (!ProfilerStreamThread.isConnectionClosed(e)) {
                ProfilerUtils.error("FindInUtils.run", "Send command dump heap failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Does nothing unless indexOf returns exactly 1; for example, 0 or -1 returns at once with no
     * dialog.
     */
    public static void showResult(final Object target, final Shell shell, final String message, final ViewController viewController) {
        if (viewController.indexOf(target) != 1) {
            return;
        }
        final TreeTableView treeTable = viewController.getTree();
        // With filters on, the user must agree to clear them before the message appears, and
        // indexOf is checked again afterwards; declining leaves the filters and shows nothing.
        if (treeTable.hasActiveFilters()) {
            final boolean ok = MessageDialog.openQuestion(shell,
                                                          NLSMessages.messageTitle,
                                                          message + NLSMessages.questionClearFilters);
            if (ok) {
                treeTable.clearFilters();
                if (viewController.indexOf(target) == 1) {
                    MessageDialog.openInformation(shell, NLSMessages.messageTitle, message);
                }
            }
        } else {
            MessageDialog.openInformation(shell, NLSMessages.messageTitle, message);
        }
    }
}
