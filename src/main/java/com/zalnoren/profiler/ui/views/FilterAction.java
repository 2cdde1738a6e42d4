/*
 * Action that switches the view's CPU mode to this action's index when run, and saves the view
 * state only if the action is checked at that point.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.jface.action.Action;

class FilterAction extends Action
{
    final ProfilerViewBase view;
    private final int index;

    FilterAction(final ProfilerViewBase view, final String text, final int style, final int index)
    {
        super(text, style);
        this.view = view;
        this.index = index;
    }

    public void run()
    {
        ProfilerViewBase.setCpuMode(view, index);

        if (isChecked())
            ProfilerViewBase.saveState(view);
    }
}
