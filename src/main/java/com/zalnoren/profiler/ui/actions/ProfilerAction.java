package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.ui.ProfilerListenerRegistry;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.TargetListener;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

abstract class ProfilerAction implements TargetListener,
        IActionDelegate2, IWorkbenchWindowActionDelegate {

    List processes;
    String toolTip;
    private IAction action;

	/**
	 * Overridden methods.
	 */

	public final void init(final IWorkbenchWindow window) {
		// empty
	}

	public void dispose() {
		ProfilerListenerRegistry.removeListener(this);
	}

    public final void selectionChanged(final IAction action, final ISelection selection) {
        // empty
    }

    abstract String getActionId();

    /**
     * Must be called before the action can be enabled. Until then, setActionEnabled and setToolTip
     * do nothing because action is null.
     */
    public void init(final IAction action) {
        this.action = action;
        toolTip = action.getToolTipText();
        setActionEnabled(ProfilerTarget.getInstance() != null);
		ProfilerListenerRegistry.addListener(this);
        // The id comes from the subclass, so getActionId must already work during init.
        ActionRegistry.register(getActionId(), action);
    }

    public final void runWithEvent(final IAction action, final Event event) {
        run(action);
    }

    /**
     * The argument is ignored. The selection is always re-read from the process view, which is why
     * callers may pass null.
     */
    public void onTargetChanged(final ProfilerTarget item) {
        processes = ProcessView.getSelectedOrLatestTargets();
        setActionEnabled(hasSelectedProcesses());
    }

    /**
     * Inner methods.
     */

    final void setActionEnabled(final boolean enabled) {
    	if (action != null) {
        	action.setEnabled(enabled);
    	}
    }

    boolean hasSelectedProcesses() {
    	return (processes != null) && !processes.isEmpty();
    }

    final void setToolTip(final String text) {
    	if (action != null) {
        	action.setToolTipText(text);
    	}
    }
}
