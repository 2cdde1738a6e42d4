/*
 * Action that inverts the view's filter flag at this index in place and saves the state; an index
 * outside the array throws.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.jface.action.Action;

class ToggleFilterAction extends Action
{
    final ProfilerViewBase view;
    private final int index;

    ToggleFilterAction(final ProfilerViewBase view, final String text, final int style, final int index)
    {
        super(text, style);
        this.view = view;
        this.index = index;
    }

    public void run()
    {
        ProfilerViewBase.getUseFilters(view)[index] = !ProfilerViewBase.getUseFilters(view)[index];
        ProfilerViewBase.saveState(view);
    }
}
