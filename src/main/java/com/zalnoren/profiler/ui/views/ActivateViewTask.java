/*
 * Runnable that sets the view's dirty flag to the given focus value, then activates the view's own
 * part on its workbench page.
 */
package com.zalnoren.profiler.ui.views;

class ActivateViewTask implements Runnable
{
    final ProfilerViewBase view;
    private final boolean focus;

    ActivateViewTask(final ProfilerViewBase view, final boolean focus)
    {
        this.view = view;
        this.focus = focus;
    }

    public void run()
    {
        view.dirty = this.focus;
        view.getSite().getPage().activate(view.getSite().getPart());
    }
}
