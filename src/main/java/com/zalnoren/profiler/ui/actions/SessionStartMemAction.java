package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.SessionBase;

/**
 * The memory session start action.
 *
 */
public final class SessionStartMemAction extends SessionStartAction {
	
	/**
	 * Get the memory session command.<br>
	 * Overrides the inherited method in {@link com.zalnoren.profiler.ui.actions.SessionStartAction}.<br>
	 * 
	 * @return the memory session command 
	 */
	byte getCommand() {
		// The command byte is sent by the base class. Its value must match what the target
		// expects.
		return 48;
	}
	
  /**
   * Provides the session name (Memory)
   * 
   * @return "Memory" session name
   */
  String getSessionName() {
    return "Memory";
  }
	
	/**
	 * Gets the memory subsession.
	 *
	 * @param session parent session
	 * @return SessionBase subsession
	 */
	SessionBase createAnalysis(ProfileSession session) {
		// Returns the existing memory subsession of the given session rather than creating one.
		return session.getBuffer();
	}
	
}
