package com.zalnoren.profiler.ui.views;

import org.eclipse.jface.action.Action;

/**
 * Flips one filter flag by index and reapplies all filters.
 */
class ToggleFilterAction extends Action
{
    final ProfilerView view;
    private final int index;

    ToggleFilterAction(final ProfilerView view, final String text, final int style, final int index)
    {
        super(text, style);
        this.view = view;
        this.index = index;
    }

    public void run()
    {
        // The index must be within the view's filter state array.
        ProfilerView.getFilterStates(view)[index] = !ProfilerView.getFilterStates(view)[index];
        ProfilerView.applyFilters(view);
    }
}
