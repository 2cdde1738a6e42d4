package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.ui.ProfilerTarget;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * The monitors dump action.
 *
 */
public final class DumpMonitorsAction extends ProcessActionBase {
	
	/**
	 * Checks if any process is selected and if the specific capability is supported by the selected process.<br>
	 * 
	 * @return true if processes are selected and it is enabled for the selected processes, false otherwise
	 */
	boolean hasSelectedProcesses() {
		// The base result is refined per process. The first target that trips a check returns
		// false and sets the tool tip.
		boolean result = super.hasSelectedProcesses();
		
		List processes = getProcesses();
		if (result && processes != null) {
			for (int i = 0; i < processes.size(); i++) {
				ProfilerTarget pt = (ProfilerTarget)processes.get(i);
				if (pt != null) {
					// A target whose monitors dump is under way makes the button disabled, while the
					// normal tool tip stays in place.
					if (pt.isMonitorsDumping()) {
						setToolTip(toolTip);
						return false;
					}
					// A target lacking capability 5 disables the button with the "not supported"
					// tool tip.
					if (!pt.isEventEnabled(5)) {
						setToolTip(NLSMessages.treeTableNotSupported);
						return false;
					}
				}
			}
		}
		// Resets the tool tip whenever no "not supported" case applied.
		setToolTip(toolTip);
		return result;
	}

	/**
	 * Sets for all selected processes to dump the gathered monitors.<br>
	 * 
	 * @param action the action for this button
	 */
	public void run(IAction action) {
		try {
			List proceses = getProcesses();
			if (proceses != null) {
				for (int i = 0; i < proceses.size(); i++) {
					ProfilerTarget pt = (ProfilerTarget)proceses.get(i);
					if (pt != null) {
						// The command goes to every selected target, and the button is disabled
						// until enablement runs again.
						pt.setMode((byte) 62);
						getAction().setEnabled(false);
					}
				}
			}
		} catch (Exception e) {
			// Errors from a closed connection are ignored. All other send failures are logged.
			if (!ProfilerStreamThread.isConnectionClosed(e)) {
				ProfilerUtils.error("DumpMonitorsAction.run", "Send command dump monitors failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * See Javadoc in {@link ProcessActionBase#getActionId()}
	 */
	String getActionId() {
		return "DumpMonitors";
	}
	
	/**
	 * Provides the monitor dump button from the workbench.
	 * 
	 * @return the monitor dump button action
	 */
	public static IAction getAction() {
		return ActionRegistry.get("DumpMonitors");
	}
	
}
