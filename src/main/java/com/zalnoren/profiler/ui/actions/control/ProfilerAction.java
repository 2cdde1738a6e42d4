package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.ActionRegistry;

import java.io.IOException;

import org.eclipse.jface.action.Action;

/**
 * <p>The <code>ProfilerAction</code> helps profiling the application.</p>
 * 
 */
abstract class ProfilerAction extends Action {
	
	/**
	 * Session name such as "CPU", "Memory", "VM" or "Threads"; it also forms the suffix of the
	 * registry key.
	 */
	final String modelId;
	
	ProfilerAction(String prefix, String id) {
		this.modelId = id;
		// Registers under prefix + id, which is the key the create methods look up, so each prefix
		// and session pair is built only once.
		ActionRegistry.register(prefix + id, this);
	}
	
	/**
	 * <p>Modifies state of the session selected by the session ID.</p>
	 * 
	 * @param mode new state value 
	 * 				(<code>0</code> end, 
	 * 				<code>1</code> start, 
	 * 				<code>2</code> continue)
	 * @throws IOException if the command cannot be sent
	 */
	final void sendCommand(byte mode) throws IOException {
		// With no active target nothing is sent and no exception is thrown.
		ProfilerTarget target = ProfilerTarget.getInstance();
		if (target != null) {
			byte sessionCode;
			// CPU sessions use dedicated calls. All other sessions go through setRange with a
			// per-session code.
			if (modelId.equals("CPU")) {
				switch(mode) {
				case 0: {
					target.pause();
					break;
				}
				case 1: {
					target.startRecording();
					break;
				}
				case 2: {
					target.continueRecording();
					break;
				}
				default: {
					throw new IllegalArgumentException("Unknown mode: " + mode);
				}
				}
			}
			else {
				if (modelId.equals("Memory")) {
					sessionCode = 48;
				}
				else if (modelId.equals("VM")) {					
					sessionCode = 56;
				}
				else if (modelId.equals("Threads")) {
					sessionCode = 54;
				}
				else {
					// Any session ID outside the four known names is rejected rather than silently
					// ignored.
					throw new IllegalArgumentException("Unknown session ID: " + modelId);
				}
				target.setRange(sessionCode, mode);
			}
		}
	}
}
