/*
 * Sums long amounts into one int time counter for a view's totals row, and formats a total against
 * a current value.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * Represents time accumulator.
 */
final class TimeAccumulator extends ViewTotal {

  TimeAccumulator(int view) {
    super(view);
  }

  /**
   * The compound assignment narrows the long sum to int, so only the low 32 bits are kept once the
   * sum leaves int range.
   */
  private void addTime(long amount) {
    time += amount;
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

  static void accumulate(TimeAccumulator accumulator, long amount) {
    accumulator.addTime(amount);
  }

  static int getTime(TimeAccumulator accumulator) {
    return accumulator.time;
  }

  static String toTotalString(long total, long current) {
    return formatTotal(total, current);
  }

  private int time;

}
