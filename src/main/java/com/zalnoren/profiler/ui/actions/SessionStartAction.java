package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.comm.ProfilerStreamThread;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.control.SessionContinueAction;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.IAction;

abstract class SessionStartAction extends ProcessActionBase {
	/**
	 * Class constructor.
	 */

	SessionStartAction() {
    	// empty
   	}

	/**
	 * Overridden methods.
	 */

	public void run(final IAction action) {
		// The command is sent to every selected target. An IOException stops the loop, so targets
		// after the failing one get nothing.
		try {
			final List items = getProcesses();
	        if (items == null) {
	        	return;
	        }
	
			for (int i = 0, cnt = items.size(); i < cnt; i++) {
				final ProfilerTarget process = (ProfilerTarget) items.get(i);
		        if (process != null) {
		            process.setRange(getCommand(), (byte) 1);
	            	// Start, lookup and continue actions are disabled after each target the
	            	// command reaches.
	            	setMenuState(false, getSessionName());
		        }
			}
		} catch (final Exception e) {
			// failures caused by a closed connection are not reported
			if (!ProfilerStreamThread.isConnectionClosed(e)) {
				ProfilerUtils.error("ProfilerSessionAction.run", //$NON-NLS-1$
						"Send command start session failed for " //$NON-NLS-1$
							+ getCommand(),
						e);
			}
		}
    }

    abstract byte getCommand();
    
    abstract SessionBase createAnalysis(final ProfileSession model);

	abstract String getSessionName();

	/**
	 * Overridden methods.
	 */

    String getActionId() {
    	return "mainSessionStart" + getSessionName(); //$NON-NLS-1$
    }

    /**
     * A start is refused while any selected target already has a running session, even before the
     * base model checks run.
     */
    boolean hasSelectedProcesses() {
    	final List items = getProcesses();
		if (items != null) {
			for (int i = 0, cnt = items.size(); i < cnt; i++) {
				final SessionBase data =
					toProfilerData((ProfilerTarget) items.get(i));
				if (data != null && data.isRunning()) {
					return false;
				}
			}
		}
    	return super.hasSelectedProcesses();
    }

	/**
	 * Inner methods.
	 */

	final void setMenuState(final boolean starting, final String sessionId) {
        // The starting argument is ignored; all three actions are always disabled.
        setActionEnabled(false);
        setActionEnabled(false, com.zalnoren.profiler.ui.actions.control.SessionStartAction.create(sessionId));
        setActionEnabled(false, SessionContinueAction.getOrCreate(sessionId));
    }

	private static void setActionEnabled(final boolean enabled, final IAction action) {
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

    /**
     * createAnalysis builds a fresh SessionBase on every call. The result is only inspected, never
     * kept.
     */
    private SessionBase toProfilerData(final ProfilerTarget item) {
    	if (item == null) {
    		return null;
    	}

    	final ProfileSession model = item.getStatistics();
		return (model == null) ? null : createAnalysis(model);
    }
}
