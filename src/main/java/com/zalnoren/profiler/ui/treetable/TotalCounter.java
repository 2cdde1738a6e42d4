package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.osgi.util.NLS;

public class TotalCounter {
    /**
     * Package-private so the view can set the overall total apart from the current count.
     */
    int total;
    private int current;

    public TotalCounter(int current) {
        setCurrent(current);
    }

    /**
     * Refreshes the elements count.
     */
    public void setCurrent(int current) {
        this.current = current;
    }

    public String toString() {
        // When everything is shown, one number is printed; otherwise both the total and the
        // current count.
        if (total == current) {
            return NLS.bind(NLSMessages.abstractViewTotal1,
                  new Object[] {ProfilerUtils.numberFormat.format(current)});
        }

        return NLS.bind(NLSMessages.abstractViewTotal2,
              new Object[] {ProfilerUtils.numberFormat.format(total),
                            ProfilerUtils.numberFormat.format(current)});
    }

    /**
     * Any two counters are considered equal.
     *
     * @param o object to be compared with this one.
     * @return result.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Any two counters are equal, so a counter row matches the old one however its counts
        // change.
        return o instanceof TotalCounter;
    }
}
