package com.zalnoren.profiler.ui.views;

import org.eclipse.jface.action.Action;

/**
 * Flips the view's option flag and reapplies filters.
 */
class ToggleAction extends Action
{
    final ProfilerView view;

    ToggleAction(final ProfilerView view, final String text, final int style)
    {
        super(text, style);
        this.view = view;
    }

    public void run()
    {
        ProfilerView.setOptionEnabled(view, !ProfilerView.isOptionEnabled(view));
        ProfilerView.applyFilters(view);
    }
}
