package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.SessionBase;

/**
 * The threads session start action.
 *
 */
public final class SessionStartThreadsAction extends SessionStartAction {
	
	/**
	 * Get the threads session command.<br>
	 * Overrides the inherited method in {@link com.zalnoren.profiler.ui.actions.SessionStartAction}.<br>
	 * 
	 * @return the threads session command
	 */
	byte getCommand() {
		// The command byte sent by the base class to start a threads session. Changing it changes
		// what the target receives.
		return 54;
	}
	
  /**
   * Provides the session name (Threads)
   * 
   * @return "Threads" session name
   */
  String getSessionName() {
    return "Threads";
  }
	
	/**
	 * Gets the threads subsession.
	 *
	 * @param session parent session
	 * @return SessionBase subsession
	 */
	SessionBase createAnalysis(ProfileSession session) {
		// Returns the threads subsession that belongs to the given session.
		return session.getCursor();
	}
	
}
