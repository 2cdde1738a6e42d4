/*
 * Enables and runs the monitor dump command for every target that getTargets returns. canRun adds
 * per-target checks to the inherited ones and picks the tool tip that explains a refusal. run
 * sends command code 62 to each target and then disables the action registered under the
 * "DumpMonitors" key.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.comm.CommErrors;
import com.zalnoren.profiler.ui.ExportTarget;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;

/** Start monitors dumping. */
public final class DumpMonitorsAction extends ProfileDataAction {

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
        
                // Null entries are skipped. The first target that is already dumping monitors, or
                // that lacks event 5, disables the action for all targets, and only the missing
                // event sets the unsupported tool tip.
                if (target != null) {
                    if (target.isMonitorsDumping()) {
                        setToolTip(toolTip);
            
                        return false;
                    } else if (!target.isEventEnabled(5)) {
                        setToolTip(NLSMessages.treeTableNotSupported);
                        
                        return false;
                    }
                }
            }
        }
        
        setToolTip(toolTip);
        
        return flag;
    }

    /** Sends the dump monitors command to the profiler agent. */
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
                        target.sendEventCommand((byte) 62);
                        getAction().setEnabled(false);
                    }
                }
            }
        } catch (IOException ioException) {
            // Failures that CommErrors classifies as a lost connection are dropped silently; only
            // other send errors are logged.
            if (!CommErrors.isConnectionLost(ioException)) {
                ProfilerLog.error("DumpMonitorsAction.run","Send command dump monitors failed", ioException);
            }
        }
    }

    /** Used for getting command label. */
    String getCommandLabel() {
        return "DumpMonitors";
    }

    /** Gives the profiling action if any, <code>null</code> otherwise. */
    public static IAction getAction() {
        return ActionRegistry.getAction("DumpMonitors");
    }
}
