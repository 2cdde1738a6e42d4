package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The CPU session start action.
 *
 */
public final class SessionStartCpuAction extends SessionStartAction implements IPropertyChangeListener {
	
	/**
	 * Checks if any process is selected and if the specific capability is supported by the selected process.
	 *
	 * @return true if processes are selected and it is enabled for the selected processes, false otherwise
	 */
	boolean hasSelectedProcesses() {
		// The base result is checked against the capabilities that the current CPU preferences
		// require. The first failing target wins.
		boolean result = super.hasSelectedProcesses();
		
		List processes = getProcesses();
		if (result && processes != null) {
			for (int i = 0; i < processes.size(); i++) {
				ProfilerTarget pt = (ProfilerTarget)processes.get(i);
				if (pt != null) {
					// Real CPU time requires capability 6 in addition to the mode-specific
					// capability below.
					if (ProfilerPreferencePage.getCpuUseRealTime() && !pt.isEventEnabled(6)) {
						setToolTip(NLSMessages.treeTableNotSupported);
						return false;
					}
					// Sampling mode needs capability 3, and the other mode needs capability 2.
					// Exactly one of them is checked.
					if (ProfilerPreferencePage.getCpuMode()) {
						if (!pt.isEventEnabled(3)) {
							setToolTip(NLSMessages.treeTableNotSupported);
							return false;
						}
					} else if (!pt.isEventEnabled(2)) {
						setToolTip(NLSMessages.treeTableNotSupported);
						return false;
					}
				}
			}
		}
		// Restores the normal tool tip when every target passed.
		setToolTip(toolTip);
		return result;
	}
	
	/**
	 * Sets the processes for a CPU session start command.<br>
	 * 
	 * @param action the action for this button
	 */
	public void run(IAction action) {
		try {
			if (false) {
				// the called methods do not declare IOException
				throw (IOException) null;
			}
			// Each selected target starts its own CPU session, and the menu state is updated after
			// each start.
			List proceses = getProcesses();
			if (proceses != null) {
				for (int i = 0; i < proceses.size(); i++) {
					ProfilerTarget pt = (ProfilerTarget)proceses.get(i);
					if (pt != null) {
						pt.startRecording();
						setMenuState(false, getSessionName());
					}
				}
			}
		} catch (IOException e) {
			// Send failures from a closed connection are ignored. Others are logged.
			if (!ProfilerStreamThread.isConnectionClosed(e)) {
				ProfilerUtils.error("SessionStartCpuAction.run", "Send command start CPU session failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Get the CPU session command.<br>
	 * Overrides the inherited method in {@link com.zalnoren.profiler.ui.actions.SessionStartAction}.<br>
	 * 
	 * @return the CPU session command
	 */
	byte getCommand() {
		// This override returns -1; run() here starts the session through startCpuSession instead.
		return -1;
	}
	
  /**
   * Provides the session name (CPU)
   * 
   * @return "CPU" session name
   */
  String getSessionName() {
    return "CPU";
  }
	
	/**
	 * Gets the CPU subsession.
	 *
	 * @param session parent session
	 * @return SessionBase subsession
	 */
	SessionBase createAnalysis(ProfileSession session) {
		return session.getTable();
	}

	/**
	 * Adds this class as property change listener to the preferences store.
	 *
	 * @param action the action proxy for this delegate
	 */
	public void init(final IAction action) {
		super.init(action);
		// Registers for preference changes so enablement follows changes to the CPU mode.
		// dispose() removes the listener again.
		ProfilerUIPlugin.getInstance().getPreferenceStore().addPropertyChangeListener(this);
	}
	
	/**
	 * Removes this class as property change listener from the preferences store.
	 */
	public void dispose() {
		// The listener is removed before the base dispose, matching the registration order in
		// init.
		ProfilerUIPlugin.getInstance().getPreferenceStore().removePropertyChangeListener(this);
		super.dispose();
	}

	/**
	 * Is called when a change in the preferences store is happened.
	 *
	 * @param event the change event object describing the change
	 */
	public void propertyChange(PropertyChangeEvent event) {
		final String preporty = event.getProperty();
		// Only the CPU related preferences are relevant.
		if ("cpu.mode".equals(preporty) ||
				"cpu.use_real".equals(preporty)) {
			// Re-evaluation is posted to the UI thread, because a preference change may arrive on
			// another thread.
			ProfilerUIPlugin.runAsync(new SessionStartCpuRunnable(this));
		}
	}

}
