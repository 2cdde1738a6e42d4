/*
 * Requests toString text for the selected heap objects from the profiled JVM. For each selected
 * HeapObject with a nonzero class id, it stores a placeholder string keyed by the object's hash
 * key and sends the object id, hash key and session id through visitIntTriple. It then clears the
 * row so the tree redraws it. The work runs under the profile session's lock, and only while
 * recording with a memory session that supports toString or is running.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.TreeItem;

public final class ToStringAction extends Action
{
    private final TreeTable viewer;

    public ToStringAction(TreeTable viewer)
    {
        super(NLSMessages.treeTableToStringAction);

        ImageDescriptor descriptor = UIImage.getImageDescriptor("icons/obj16/string_obj.gif");
        setImageDescriptor(descriptor);

        this.viewer = viewer;
    }

    public String getId()
    {
        // The same id serves as the action id and the command id, so a key binding on that command
        // triggers this action.
        return "com.zalnoren.profiler.command.tostring";
    }

    public String getActionDefinitionId()
    {
        return "com.zalnoren.profiler.command.tostring";
    }

    public void run()
    {
        TreeItem[] selected = viewer.getTree().getSelection();
        if (selected.length < 1) {
            return;
        }

        ProfilerTarget target = ProfilerTarget.getInstance();
        if (target == null) {
            return;
        }
        InstructionVisitor connection = target.getModel();
        if (connection == null) {
            return;
        }
        ProfileSession profileData = target.getStatistics();
        if (profileData == null) {
            return;
        }
        // The memory session is read and its strings are written under the session lock, so the
        // loop sees one consistent buffer.
        synchronized (profileData.getLock()) {
            MemorySession memorySession = profileData.getBuffer();
            // The jvmti flag on the root decides hasToString; without it, a request also needs a
            // running memory session and a live object.
            boolean hasToString = profileData.getRoot().jvmti;
            if ((memorySession != null) && target.isRecording() && (hasToString || memorySession.isRunning())) {
                int sessionId = memorySession.getSessionId();
                for (int i = 0; i < selected.length; i++) {
                    TreeItem item = selected[i];
                    Object data = item.getData();
                    if (!(data instanceof HeapObject)) {
                        continue;
                    }
                    HeapObject instance = (HeapObject) data;
                    int classId = instance.classInfo.intKey;
                    // Objects whose class id is 0 get no request and no redraw.
                    if (classId == 0) {
                        continue;
                    }
                    int objectId = instance.intKey;
                    // Without toString support, an object that is no longer live gets the
                    // garbage-collected message instead of a request; otherwise the wait text is
                    // stored and the request is sent.
                    if (!hasToString && (memorySession.getLiveObject(objectId) == null)) {
                        memorySession.putString(instance.hashKey, NLSMessages.toStringErrGc);
                    }
                    else {
                        memorySession.putString(instance.hashKey, NLSMessages.toStringWait);
                        connection.visitIntTriple(objectId, instance.hashKey, sessionId);
                    }
                    // Clear the item so that it is redrawn with the new text
                    TreeItem parent = item.getParentItem();
                    parent.clear(parent.indexOf(item), false);
                }
            }
        }
    }
}
