package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.ObjectInstance;
import com.zalnoren.profiler.remote.connection.ProfilerConnection;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Action that requests the toString text for each selected object instance from the profiled VM.
 */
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
        ProfilerConnection connection = target.getCommunicator();
        if (connection == null) {
            return;
        }
        ProfileData profileData = target.getProfilerData();
        if (profileData == null) {
            return;
        }
        // Holds the profile data lock so the session and settings stay consistent while texts are
        // set and requests sent.
        synchronized (profileData.getLock()) {
            MemorySession memorySession = profileData.getMemorySession();
            boolean hasToString = profileData.getCapabilities().toStringSupported;
            // Needs a live target and memory session, plus either toString support or a current
            // session.
            if ((memorySession != null) && target.isActive() && (hasToString || memorySession.isCurrent())) {
                int stringLimit = profileData.getSettings().stringLimit;
                for (int i = 0; i < selected.length; i++) {
                    TreeItem item = selected[i];
                    Object data = item.getData();
                    if (!(data instanceof ObjectInstance)) {
                        continue;
                    }
                    ObjectInstance instance = (ObjectInstance) data;
                    long classId = instance.classId;
                    // A class id of 0 gives no request.
                    if (classId == 0) {
                        continue;
                    }
                    long objectId = instance.objectId;
                    // Without toString support, objects whose ids fall below the GC threshold get
                    // the GC error text instead of a request.
                    if (!hasToString && (memorySession.getGcThreshold() > objectId)) {
                        memorySession.setToStringText(objectId, NLSMessages.toStringErrGc);
                    }
                    else {
                        memorySession.setToStringText(objectId, NLSMessages.toStringWait);
                        connection.requestToString(classId, objectId, stringLimit);
                    }
                    // Clear the item so that it is redrawn with the new text
                    TreeItem parent = item.getParentItem();
                    parent.clear(parent.indexOf(item), false);
                }
            }
        }
    }
}
