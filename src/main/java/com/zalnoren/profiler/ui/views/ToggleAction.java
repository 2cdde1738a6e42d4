/*
 * Action that flips the view's real-CPU flag on each run and then saves the view state, regardless
 * of its checked state.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.jface.action.Action;

class ToggleAction extends Action
{
    final ProfilerViewBase view;

    ToggleAction(final ProfilerViewBase view, final String text, final int style)
    {
        super(text, style);
        this.view = view;
    }

    public void run()
    {
        ProfilerViewBase.setUseRealCpu(view, !ProfilerViewBase.isUseRealCpu(view));
        ProfilerViewBase.saveState(view);
    }
}
