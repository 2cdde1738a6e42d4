/*
 * Runnable that asks ViewUpdateScheduler to schedule its next delayed refresh.
 */
package com.zalnoren.profiler.ui.views;

class ViewUpdateTask implements Runnable
{
    public void run()
    {
        ViewUpdateScheduler.reschedule();
    }
}
