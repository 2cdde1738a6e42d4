/*
 * Base for profiler views that put three session actions (start, continue, end) into a
 * "sessionGroup" toolbar group and enable them from the current session and data source.
 * createPartControl installs the toolbar, disables all actions and registers the view with its
 * page; afterwards canHandle recomputes the action states whenever the control is live.
 * updateActionStates disables everything when there is no current source. Otherwise, start needs
 * no running session (plus event and preference checks for the "CPU" view), continue needs a
 * stopped session that matches the current preferences, and end needs a running session.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.ui.actions.control.SessionContinueAction;
import com.zalnoren.profiler.ui.actions.control.SessionEndAction;
import com.zalnoren.profiler.ui.actions.control.SessionStartAction;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;

/**
 * A view superclass, that tracks opening and
 * closing of sessions.
 *
 */
public abstract class AbstractSessionView extends ProfilerViewBase
{
    /** The current session. */
    SessionBase session;

    /** Logical representation of the toolbar action. */
    private final IAction primaryAction;
    /**
     * Continue action; tertiaryAction below ends the session.
     */
    private final IAction secondaryAction;
    private final IAction tertiaryAction;

    /**
     * The actions are looked up by view name while this object is still being constructed, so
     * getViewName must not depend on subclass fields.
     */
    AbstractSessionView()
    {
        this.primaryAction = SessionStartAction.create(getViewName());
        this.secondaryAction = SessionContinueAction.getOrCreate(getViewName());
        this.tertiaryAction = SessionEndAction.getOrCreate(getViewName());
    }

    /**
     * Keys the session actions and is compared with "CPU" in isPrimaryEnabled.
     */
    public abstract String getViewName();

    /**
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent)
    {
        setupToolBar();
        // Actions stay disabled until updateActionStates finds a current source.
        setActionsEnabled(false);
        getViewSite().getPage().addPartListener(this);
    }

    /**
     * Always returns true; when the SWT control exists and is not disposed, the toolbar states are
     * recomputed as a side effect.
     */
    public boolean canHandle(int event)
    {
        if (hasLiveControl())
        {
            updateActionStates();
        }
        return true;
    }

    /**
     * Updates the actions status
     * based on the current session.
     */
    public void updateActionStates()
    {
        // Without a data source nothing can be started, continued or ended.
        if (currentSource == null)
        {
            setActionsEnabled(false);
            return;
        }

        // Determine the new state for the actions.
        boolean primaryEnabled = isPrimaryEnabled();
        boolean secondaryEnabled = isSecondaryEnabled();
        // End is available only while a session is running.
        boolean tertiaryEnabled = (session != null && session.isRunning());

        // Update the corresponding actions.
        primaryAction.setEnabled(primaryEnabled);
        secondaryAction.setEnabled(secondaryEnabled);
        tertiaryAction.setEnabled(tertiaryEnabled);
    }

    private boolean isPrimaryEnabled()
    {
        // Start is allowed when there is no session or the current one has stopped.
        boolean primaryEnabled = (session == null || !session.isRunning());

        // For the CPU view, the real-time preference requires event 6 on the source, and then the
        // CPU mode preference requires event 3 (mode on) or event 2 (mode off). Example: mode off
        // and event 2 disabled gives false even with no session.
        if (primaryEnabled && getViewName() == "CPU")
        {
            if (ProfilerPreferencePage.getCpuUseRealTime()
                && !(currentSource != null && currentSource.isEventEnabled(6)))
                return false;

            if (ProfilerPreferencePage.getCpuMode())
            {
                if (!(currentSource != null && currentSource.isEventEnabled(3)))
                    return false;
            } else if (!(currentSource != null && currentSource.isEventEnabled(2)))
                return false;

            return true;
        }
        return primaryEnabled;
    }

    private boolean isSecondaryEnabled()
    {
        // Continue is only considered for a stopped session.
        boolean secondaryEnabled =
                (session != null && !session.isRunning());

        // A stopped RealTimeSession must also match the current preferences before it can be
        // continued.
        if (secondaryEnabled && session instanceof RealTimeSession)
        {
            if (ProfilerPreferencePage.getCpuUseRealTime()
                && !(currentSource != null && currentSource.isEventEnabled(6)))
                return false;

            final RealTimeSession realTimeSession = (RealTimeSession)session;
            final boolean ppMode = ProfilerPreferencePage.getCpuMode();
            final byte profilingMode = realTimeSession.kind;
            // 1 when the real-time preference is set, else 2 when the sampling filter wait is set,
            // else 0; this must equal the session's kind.
            final int savedMode = ProfilerPreferencePage.getCpuUseRealTime() ? 1 :
                                 (ProfilerPreferencePage.getSamplingFilterWait() ? 2 : 0);

            // The source's sample rate must equal the timing filter in CPU mode, or the sampling
            // interval otherwise.
            if (ppMode)
            {
                if (ProfilerPreferencePage.getTimingFilter() != currentSource.getSampleRate())
                    return false;
            } else
            if (ProfilerPreferencePage.getSamplingInterval() != currentSource.getSampleRate())
                return false;

            // Needs a matching kind and exactly one of ppMode and the session being a
            // CpuSampleSession; e.g. ppMode true with a CpuSampleSession yields false.
            return profilingMode == savedMode && ppMode ^ realTimeSession instanceof CpuSampleSession;
        }
        return secondaryEnabled;
    }

    /**
     * Propagates the enabled state to all actions.
     *
     * @param enable  Whether the actions should be enabled.
     */
    public void setActionsEnabled(boolean enable)
    {
        primaryAction.setEnabled(enable);
        secondaryAction.setEnabled(enable);
        tertiaryAction.setEnabled(enable);
    }

    final boolean hasLiveControl()
    {
        final Control control = getControl();
        // A control that was never created or is already disposed counts as not live.
        return control != null && !control.isDisposed();
    }

    private void setupToolBar()
    {
        final IActionBars actionBars = getViewSite().getActionBars();

        // Setup the toolbar.
        addActions(actionBars.getToolBarManager());
        actionBars.updateActionBars();
    }

    private void addActions(IToolBarManager toolBarManager)
    {
        // The named separator lets appendToGroup place the three actions after it in start,
        // continue, end order.
        toolBarManager.add(new Separator("sessionGroup"));
        toolBarManager.appendToGroup("sessionGroup", primaryAction);
        toolBarManager.appendToGroup("sessionGroup", secondaryAction);
        toolBarManager.appendToGroup("sessionGroup", tertiaryAction);
    }
}
