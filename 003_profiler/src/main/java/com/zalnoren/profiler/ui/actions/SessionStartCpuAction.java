/*
 * Starts a CPU profiling session on the connected targets. Between init and dispose the action
 * listens to the plugin preference store, because canRun depends on the CPU preferences: each
 * target must support the events that the current settings need. A change to cpu.mode or
 * cpu.use_real re-evaluates enablement through updateInUI. run sends the CPU settings to each
 * target and updates the session state for the CPU session type.
 */
package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.comm.CommErrors;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.session.AbstractSession;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/** Start CPU session. */
public final class SessionStartCpuAction extends ProfileSessionAction
    implements IPropertyChangeListener {

    /** Initializes the action. */
    public void init(IAction action) {
        // The listener added here is removed in dispose; init and dispose must stay paired or the
        // store keeps notifying a disposed action.
        super.init(action);
        
        ProfilerUIPlugin.getDefault().getPreferenceStore()
            .addPropertyChangeListener(this);
    }

    /** Disposes the action. */
    public void dispose() {
        ProfilerUIPlugin.getDefault().getPreferenceStore()
            .removePropertyChangeListener(this);
        
        super.dispose();
    }

    /** Called to notify the listener which property changed. */
    public void propertyChange(PropertyChangeEvent event) {
        String prop = event.getProperty();
        
        // Only the two preferences that canRun reads trigger an enablement refresh.
        if (("cpu.mode".equals(prop)) ||
            ("cpu.use_real".equals(prop))) {
            ProfilerUIPlugin.updateInUI(new EnablementUpdater(this));
        }
    }

    /** Checks whether the action can be enabled depending on
     * current mode and settings. */
    boolean canRun() {
        boolean flag = super.canRun();
        List connectedTargets = getTargets();
        
        if (flag && (connectedTargets != null)) {
            int i = 0;
        
            for (; i < connectedTargets.size(); i++) {
                ExportTarget target = (ExportTarget) connectedTargets.get(i);
        
                if (target != null) {
                    // With real-time measurement on, a target must also support event 6.
                    // Independently, cpu.mode true requires event 3 and false requires event 2;
                    // for example, real time on with mode false requires events 6 and 2.
                    if (ProfilerPreferencePage.getCpuUseRealTime()) {
                        if (!target.isEventEnabled(6)) {
                            setToolTip(NLSMessages.treeTableNotSupported);
                            
                            return false;
                        }
                    }
                    
                    if (ProfilerPreferencePage.getCpuMode()) {
                        if (!target.isEventEnabled(3)) {
                            setToolTip(NLSMessages.treeTableNotSupported);
                            
                            return false;
                        }
                    } else {
                        if (!target.isEventEnabled(2)) {
                            setToolTip(NLSMessages.treeTableNotSupported);
                            
                            return false;
                        }
                    }
                }
            }
        }
        
        // Reached when no target vetoes; the default tool tip replaces any unsupported message
        // left from an earlier check.
        setToolTip(toolTip);
        
        return flag;
    }

    /** Sends the start CPU session command to the connected targets. */
    public void run(IAction action) {
        try {
            List connectedTargets = getTargets();
            
            if (connectedTargets != null) {
                int i = 0;
                
                for (; i < connectedTargets.size(); i++) {
                    ExportTarget target = (ExportTarget) connectedTargets.get(i);
                
                    if (target != null) {
                        // The session starts by sending the CPU settings rather than a command
                        // code.
                        target.sendCpuSettings();
                        // Runs once per non-null target; an IOException stops the loop at the
                        // failing target, and lost-connection failures are not logged.
                        updateSessionState(false, getSessionType());
                    }
                }
            }
        } catch (IOException ioex) {
            if (!CommErrors.isConnectionLost(ioex)) {
                ProfilerLog.error("SessionStartCpuAction.run",
                    "Send command start CPU session failed", ioex);
            }
        }
    }

    /** Gets the command code to be send. */
    byte getCommandCode() {
        // Not used by run above, which sends the CPU settings instead.
        return -1;
    }

	/** Returns type of session. */
	String getSessionType() {
		return "CPU";
	}

	AbstractSession getCpuData(ProfileData profilerData) {
		return profilerData.getCpuSession();
	}
}
