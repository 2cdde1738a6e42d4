/*
 * Watches heap use in the running VM and tells a ProgressListener the first time the used share of
 * the maximum heap passes an alarming limit or a critical limit. Both limits are read once from
 * system properties when the class loads. Each instance counts its calls to check, measures only
 * on some of them, and stops measuring for good after any failure.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.ProgressListener;

import java.lang.reflect.Method;

final class MemoryChecker {
    private static final float alarmingRatio;
    private static final float criticalRatio;

    private final ProgressListener listener;
    private boolean enabled = true;
    private Method maxMemoryMethod = null;
    private int checkCount = 0;
    /**
     * Shared by all instances, so each level is reported at most once per VM. It only rises: 1 is
     * alarming and 2 is critical, and once it reaches 2 the alarming branch can never report.
     */
    private static int alarmLevel = 0;

    static {
        float alarming = 0.75f;
        float critical = 0.95f;
        try {
            String alarmingSpec = System.getProperty("memory.alarming.ratio");
            if (alarmingSpec != null)
                alarming = Float.parseFloat(alarmingSpec);

            String criticalSpec = System.getProperty("memory.critical.ratio");
            if (criticalSpec != null)
                critical = Float.parseFloat(criticalSpec);
        } catch (Throwable e) {
            ProfilerUtils.error("MemoryChecker.<clinit>", null, e);
        }
        alarmingRatio = alarming;
        criticalRatio = critical;
    }

    MemoryChecker(ProgressListener listener) {
        this.listener = listener;
    }

    void check(byte info) {
        if (! enabled)
            return;

        this.checkCount++;
        // Measures on calls 1000, 2000 and so on, and on every call where info is 60.
        if (checkCount % 1000 == 0 || info == 60) {
            try {
                if (this.maxMemoryMethod == null)
                    this.maxMemoryMethod = Runtime.class.getMethod("maxMemory", null);

                final Runtime runtime = Runtime.getRuntime();
                long maxMemory = ((Long) this.maxMemoryMethod.invoke(runtime, null)).longValue();
                long free = runtime.freeMemory();
                long total = runtime.totalMemory();
                // Used memory divided by the maximum: with total 900 MB, free 100 MB and max 1000
                // MB, the ratio is 0.8. That is above the 0.75 default, so level 1 is set and step
                // 3 is sent.
                float ratio = ((float) (total - free)) / maxMemory;
                if (ratio > criticalRatio) {
                    if (alarmLevel < 2) {
                        alarmLevel = 2;
                        listener.onProgress(4);
                    }
                } else if (ratio > alarmingRatio) {
                    if (alarmLevel < 1) {
                        alarmLevel = 1;
                        listener.onProgress(3);
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a missing maxMemory method, disables this instance, so
                // later calls return at once.
                ProfilerUtils.error("MemoryChecker.check", null, e);
                enabled = false;
            }
        }
    }
}
