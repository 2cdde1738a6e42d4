/*
 * Keeps a running int count and a separately assigned long total for one view's totals row, and
 * formats a total against a current value. Callers use the static helpers, which forward to the
 * instance fields. The count only grows through accumulate, while the total is only replaced by
 * setTotal.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * Implements counter total.
 */
final class CounterAccumulator extends ViewTotal {

  CounterAccumulator(int view) {
    super(view);
  }

  private void addCount(int amount) {
    count += amount;
  }

  /**
   * Shows a single formatted number when both values match. Otherwise it binds current as {0} and
   * total as {1} into abstractViewTotal3; for example, total 500 with current 120 fills {0} with
   * 120 and {1} with 500.
   */
  private static String formatTotal(long total, long current) {
    if (total == current) {
      return ProfilerUtils.numberFormat.format(total);
    }
    else {
      Object[] args = { ProfilerUtils.numberFormat.format(current), ProfilerUtils.numberFormat.format(total) };
      return NLS.bind(NLSMessages.abstractViewTotal3, args);
    }
  }

  static void accumulate(CounterAccumulator accumulator, int amount) {
    accumulator.addCount(amount);
  }

  static void setTotal(CounterAccumulator accumulator, long total) {
    accumulator.total = total;
  }

  static long getTotal(CounterAccumulator accumulator) {
    return accumulator.total;
  }

  static int getCount(CounterAccumulator accumulator) {
    return accumulator.count;
  }

  static String toTotalString(long total, long current) {
    return formatTotal(total, current);
  }

  private int count;
  private long total;

}
