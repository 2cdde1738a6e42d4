/*
 * Accumulates per-class heap statistics into running totals, with a second set that collects the
 * system-side figures only when the caller flags the entry as system. Live and diff-live figures
 * go into int fields and freed figures into long fields.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.ui.treetable.TotalCounter;

import org.eclipse.osgi.util.NLS;

final class DetailedTotals extends TotalCounter {
    int totalFirst;
    int totalSecond;
    long totalThirdLong;
    long totalFourthLong;
    int totalThird;
    int totalFourth;
    long totalFifthLong;
    long totalSixthLong;
    int extraFirst;
    int extraSecond;
    long extraFirstLong;
    long extraSecondLong;
    int extraThird;
    int extraFourth;
    long extraThirdLong;
    long extraFourthLong;
    DetailedTotals(int count) {
        super(count);
    }

    /**
     * Prints one number when both values are equal; otherwise binds value2 then value1 into the
     * totals message, so (10, 12) passes the arguments "12" and "10".
     */
    static final String formatRange2(long value1, long value2) {
        if (value2 == value1)
            return ProfilerUtils.numberFormat.format(value1);
        Object[] args = {
            ProfilerUtils.numberFormat.format(value2),
            ProfilerUtils.numberFormat.format(value1)
        };
        return NLS.bind(NLSMessages.abstractViewTotal3, args);
    }

    /**
     * The general totals are added on every call, so a system entry is counted both in the extra
     * fields and in the total fields.
     */
    final void accumulate(ClassStats info, boolean system) {
        if (system) {
            extraFirst += info.sysLiveBytes;
            extraSecond += info.sysLiveInsts;
            extraFirstLong += info.sysFreedBytes;
            extraSecondLong += info.sysFreedInsts;
            extraThird += info.sysDiffLiveBytes;
            extraFourth += info.sysDiffLiveInsts;
            extraThirdLong += info.sysDiffFreedBytes;
            extraFourthLong += info.sysDiffFreedInsts;
        }
        totalFirst += info.liveBytes;
        totalSecond += info.liveInsts;
            totalThirdLong += info.freedBytes;
            totalFourthLong += info.freedInsts;
        totalThird += info.diffLiveBytes;
        totalFourth += info.diffLiveInsts;
            totalFifthLong += info.diffFreedBytes;
            totalSixthLong += info.diffFreedInsts;
    }
}
