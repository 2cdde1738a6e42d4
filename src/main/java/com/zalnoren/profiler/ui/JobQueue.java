/*
 * Counts nested busy sections under the instance lock and holds jobs until none remain: enter
 * raises the count, and the leave that brings it back to zero schedules every pending job and
 * empties the list.
 */
package com.zalnoren.profiler.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

final class JobQueue {

    private final List pendingJobs = new ArrayList();
    private int busyCount = 0;

    private synchronized void incrementBusy() {
        busyCount++;
    }

    private synchronized void decrementBusy() {
        if (--busyCount == 0) {
            for (Iterator it = pendingJobs.iterator(); it.hasNext();) {
                ((Job) it.next()).schedule();
            }
            pendingJobs.clear();
        }
    }

    static void enter(final JobQueue dispatch) {
        dispatch.incrementBusy();
    }

    static void leave(final JobQueue dispatch) {
        dispatch.decrementBusy();
    }
}
