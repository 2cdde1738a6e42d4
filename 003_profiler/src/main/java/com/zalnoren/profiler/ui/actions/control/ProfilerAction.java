package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.ActionRegistry;

import java.io.IOException;

import org.eclipse.jface.action.Action;

/**
 * Base of the session control actions: registers itself under prefix + session and sends the
 * session commands to the active target.
 */
abstract class ProfilerAction extends Action {

  /**
   * Session name such as "CPU", "Memory", "VM" or "Threads"; it also forms the suffix of the
   * registry key.
   */
  final String modelId;

  ProfilerAction(String prefix, String id) {
    this.modelId = id;
    ActionRegistry.register(prefix + id, this);
  }

  /**
   * Modifies state of the session selected by the session ID.
   *
   * @param mode new state value (<code>0</code> end, <code>1</code> start, <code>2</code> continue)
   * @throws IOException if the command cannot be sent
   */
  final void sendCommand(byte mode) throws IOException {
    // With no active target nothing is sent.
    ProfilerTarget target = ProfilerTarget.getInstance();
    if (target != null) {
      byte sessionCode;
      // CPU sessions use dedicated calls; all other sessions go through setRange with a
      // per-session code.
      if (modelId.equals("CPU")) {
        switch (mode) {
        case 0:
          target.pause();
          break;
        case 1:
          target.startRecording();
          break;
        case 2:
          target.stopRecording();
          break;
        default:
          throw new IllegalArgumentException("Unknown mode: " + mode);
        }
      } else {
        if (modelId.equals("Memory")) {
          sessionCode = 48;
        } else if (modelId.equals("VM")) {
          sessionCode = 56;
        } else if (modelId.equals("Threads")) {
          sessionCode = 54;
        } else {
          throw new IllegalArgumentException("Unknown session ID: " + modelId);
        }
        target.setRange(sessionCode, mode);
      }
    }
  }
}
