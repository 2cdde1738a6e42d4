/*
 * Sums two int counters for a monitor view's totals row from three sources: a ThreadRecord's
 * liveBytes and liveInsts, a ViewNode's countFirst and countSecond, and a ChildTotals' totalFirst
 * and totalSecond. Every source feeds count from its first value and monitorCount from its second.
 * A row added through more than one path is therefore counted once per call.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ThreadRecord;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * Implements monitor statistics.
 */
final class MonitorAccumulator extends ViewTotal {

  MonitorAccumulator(int view) {
    super(view);
  }

  /**
   * Reads only liveBytes into count and liveInsts into monitorCount; the record's other fields are
   * not used here.
   */
  private void addCounters(ThreadRecord stats) {
    count += stats.liveBytes;
    monitorCount += stats.liveInsts;
  }

  private void addMonitorEntry(ViewNode b) {
    count += b.countFirst;
    monitorCount += b.countSecond;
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

  static void accumulateEntry(MonitorAccumulator accumulator, ViewNode node) {
    accumulator.addMonitorEntry(node);
  }

  static void accumulate(MonitorAccumulator accumulator, ThreadRecord stats) {
    accumulator.addCounters(stats);
  }

  static int getCount(MonitorAccumulator accumulator) {
    return accumulator.count;
  }

  static String toTotalString(long total, long current) {
    return formatTotal(total, current);
  }

  static int getMonitorCount(MonitorAccumulator accumulator) {
    return accumulator.monitorCount;
  }

  private int count;
  private int monitorCount;

  /**
   * A bundle thread row adds the size and instance totals of its loader children.
   */
  static void accumulateEntry(MonitorAccumulator accumulator, ChildTotals totals) {
    accumulator.count += totals.totalFirst;
    accumulator.monitorCount += totals.totalSecond;
  }
}
