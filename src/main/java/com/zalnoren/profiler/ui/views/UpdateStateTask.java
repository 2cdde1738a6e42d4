/*
 * Runnable that refreshes the view's method filter, then, if the view accepts the state or is
 * already dirty, marks it dirty and refreshes its tree table.
 */
package com.zalnoren.profiler.ui.views;

class UpdateStateTask implements Runnable
{
    final ProfilerViewBase view;
    private final int state;

    UpdateStateTask(final ProfilerViewBase view, final int state)
    {
        this.view = view;
        this.state = state;
    }

    public void run()
    {
        // Read before canHandle so the refresh below uses the current filter.
        view.methodFilter = view.getMethodFilter();

        if (view.canHandle(state) || view.dirty)
        {
            final com.zalnoren.profiler.ui.table.TreeTable control = view.getTreeTable();

            if (control != null)
            {
                view.dirty = true;
                // Passes true when a method filter is set.
                control.refreshItems(view.methodFilter != null);
            }
        }
    }
}
