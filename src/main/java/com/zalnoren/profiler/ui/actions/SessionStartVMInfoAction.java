package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.SessionBase;

/**
 * The vm info session start action.
 *
 */
public final class SessionStartVMInfoAction extends SessionStartAction {
	
	/**
	 * Get the vm info session command.<br>
	 * Overrides the inherited method in {@link com.zalnoren.profiler.ui.actions.SessionStartAction}.<br>
	 * 
	 * @return the vm info session command
	 */
	byte getCommand() {
		// The command byte sent by the base class for a VM info session. The target must recognise
		// this value.
		return 56;
	}

  /**
   * Provides the session name (VM)
   * 
   * @return "VM" session name
   */
  String getSessionName() {
    return "VM";
  }
	
	/**
	 * Gets the vm info subsession.
	 *
	 * @param session parent session
	 * @return SessionBase subsession
	 */
	SessionBase createAnalysis(ProfileSession session) {
		// Returns the VM info subsession held by the given session.
		return session.getSink();
	}
	
}
