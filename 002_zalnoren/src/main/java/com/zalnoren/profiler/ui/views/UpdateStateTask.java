package com.zalnoren.profiler.ui.views;

class UpdateStateTask implements Runnable
{
    final ProfilerView view;
    private final int state;

    UpdateStateTask(final ProfilerView view, final int state)
    {
        this.view = view;
        this.state = state;
    }

    /**
     * Recomputes the view input and, when a refresh is due, tells the tree table whether input
     * exists.
     */
    public void run()
    {
        view.input = view.computeInput();

        if (view.refreshOnEvent(state) || view.forceRefresh)
        {
            final com.zalnoren.profiler.ui.treetable.TreeTableView control = view.getTreeTable();

            if (control != null)
            {
                // Once the control exists, the view stays marked for a forced refresh.
                view.forceRefresh = true;
                control.setInputAvailable(view.input != null);
            }
        }
    }
}
