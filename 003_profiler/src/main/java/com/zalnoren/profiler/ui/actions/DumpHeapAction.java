/*
 * Enables and runs the heap dump command for every target that getTargets returns. canRun adds
 * per-target checks to the inherited ones and picks the tool tip that explains a refusal. run
 * sends command code 60 to each target and then disables the action registered under the
 * "DumpHeap" key.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.comm.CommErrors;
import com.zalnoren.profiler.ui.ExportTarget;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;

/** Start heap dumping. */
public final class DumpHeapAction extends ProfileDataAction {

    /** Checks whether the action can be enabled depending on
     * current mode and settings. */
    boolean canRun() {
        // The inherited result is returned unchanged unless a target vetoes; a null target list
        // skips the per-target checks.
        boolean flag = super.canRun();
        List list = getTargets();
        
        if (flag && (list != null)) {
            int i = 0;
        
            for (; i < list.size(); i++) {
                ExportTarget target = (ExportTarget) list.get(i);
        
                // Null entries are skipped. The first target that is already dumping, or that
                // lacks event 4, disables the action for all targets, and only the missing event
                // switches to the unsupported tool tip.
                if (target != null) {
                    if (target.isHeapDumping()) {
                        setToolTip(toolTip);
            
                        return false;
                    } else if (!target.isEventEnabled(4)) {
                        setToolTip(NLSMessages.treeTableNotSupported);
                        
                        return false;
                    }
                }
            }
        }
        
        setToolTip(toolTip);
        
        return flag;
    }

    /** Sends the dump heap command to the profiler agent. */
    public void run(IAction action) {
        try {
            List list = getTargets();
            
            if (list != null) {
                int i = 0;
                
                for (; i < list.size(); i++) {
                    ExportTarget target = (ExportTarget) list.get(i);
                
                    if (target != null) {
                        // An IOException from one target ends the loop, so later targets in the
                        // list get no command.
                        target.sendEventCommand((byte) 60);
                        getAction().setEnabled(false);
                    }
                }
            }
        } catch (IOException ioException) {
            // Failures that CommErrors classifies as a lost connection are dropped silently; only
            // other send errors are logged.
            if (!CommErrors.isConnectionLost(ioException)) {
                ProfilerLog.error("DumpHeapAction.run","Send command dump heap failed", ioException);
            }
        }
    }

    /** Used for getting command label. */
    String getCommandLabel() {
        return "DumpHeap";
    }

    /** Gives the profiling action if any, <code>null</code> otherwise. */
    public static IAction getAction() {
        return ActionRegistry.getAction("DumpHeap");
    }
}
