package com.zalnoren.profiler.ui.views.process;

/**
 * An UI action to refresh the profiler view.
 */
class ProcessViewRefresher implements Runnable {

    @Override
    public void run() {
        // Carries no state, so one instance can be posted any number of times; each run refreshes
        // the view through the static entry point.
        ProcessView.refreshTargets();
    }
}
