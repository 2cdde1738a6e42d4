package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.comm.ProfilerStreamThread;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * The running garbage collector action.
 *
 */
public final class RunGCAction extends ProcessActionBase {
	
	/**
	 * Executes the garbage collector on each selected process.<br>
	 * 
	 * @param action the action for this button
	 */
	public void run(IAction action) {
		try {
			if (false) {
				// the called methods do not declare IOException
				throw (IOException) null;
			}
			// Works on converted visitors rather than targets. Null entries in the list are
			// skipped.
			List visitors = convertProcesses();
			if (visitors != null) {
				for (int i = 0; i < visitors.size(); i++) {
					InstructionVisitor pt = (InstructionVisitor)visitors.get(i);
					if (pt != null) {
						pt.visitFrame();
					}
				}
			}
		} catch (IOException e) {
			// Closed-connection failures are silent. Other failures are logged.
			if (!ProfilerStreamThread.isConnectionClosed(e)) {
				ProfilerUtils.error("RunGCAction.run", "Send command run GC failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * See Javadoc in {@link ProcessActionBase#getActionId()}
	 */
	String getActionId() {
		return "RunGC";
	}
	
}
