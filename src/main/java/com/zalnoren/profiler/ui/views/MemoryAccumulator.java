/*
 * Sums three int counters from each LoaderInfo passed to accumulate into one view's totals row,
 * and formats a total against a current value. The counters start at zero and only grow. The
 * getters read them back under their alloc, free and gc names.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * Represents memory accumulator.
 */
final class MemoryAccumulator extends ViewTotal {

  MemoryAccumulator(int view) {
    super(view);
  }

  /**
   * Maps loader.count to allocCount, loader.index to freeCount and loader.reserved to gcCount.
   * Each call adds, so passing the same loader twice counts it twice.
   */
  private void addMemoryStats(LoaderInfo loader) {
    allocCount += loader.count;
    freeCount += loader.index;
    gcCount += loader.reserved;
  }

  private static String formatTotal(long total, long current) {
    if (total == current) {
      return ProfilerUtils.numberFormat.format(total);
    }
    else {
      Object[] args = { ProfilerUtils.numberFormat.format(current), ProfilerUtils.numberFormat.format(total) };
      return NLS.bind(NLSMessages.abstractViewTotal3, args);
    }
  }

  static void accumulate(MemoryAccumulator accumulator, LoaderInfo loader) {
    accumulator.addMemoryStats(loader);
  }

  static int getAllocCount(MemoryAccumulator accumulator) {
    return accumulator.allocCount;
  }

  static String toTotalString(long total, long current) {
    return formatTotal(total, current);
  }

  static int getFreeCount(MemoryAccumulator accumulator) {
    return accumulator.freeCount;
  }

  static int getGcCount(MemoryAccumulator accumulator) {
    return accumulator.gcCount;
  }

  private int allocCount;
  private int freeCount;
  private int gcCount;

}
