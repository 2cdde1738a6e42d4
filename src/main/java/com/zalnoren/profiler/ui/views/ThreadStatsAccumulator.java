/*
 * Sums per-thread counters for a threads view's totals row. accumulate adds eight ThreadRecord
 * fields into eight counters. The two accumulateEntry overloads add a ViewNode's or a ChildTotals'
 * two counts into sampleCount and monitorCount only. Every path adds, so each counter holds the
 * sum over all calls since construction, and the getters read each one back.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ThreadRecord;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * Accumulates thread statistics.
 */
final class ThreadStatsAccumulator extends ViewTotal {

  ThreadStatsAccumulator(int view) {
    super(view);
  }

  /**
   * Fields map in declaration order: liveBytes, liveInsts, freedBytes, freedInsts, diffLiveBytes,
   * diffLiveInsts, diffFreedBytes and diffFreedInsts go to sampleCount, monitorCount, cpuTime,
   * userTime, allocCount, allocBytes, totalTime and idleTime. For example, a record with liveBytes
   * 5 and freedBytes 200 adds 5 to sampleCount and 200 to cpuTime.
   */
  private void addCounters(ThreadRecord stats) {
    sampleCount += stats.liveBytes;
    monitorCount += stats.liveInsts;
    cpuTime += stats.freedBytes;
    userTime += stats.freedInsts;
    allocCount += stats.diffLiveBytes;
    allocBytes += stats.diffLiveInsts;
    totalTime += stats.diffFreedBytes;
    idleTime += stats.diffFreedInsts;
  }

  /**
   * Touches only the first two counters and leaves the time and allocation sums unchanged.
   */
  private void addThreadEntry(ViewNode t) {
    sampleCount += t.countFirst;
    monitorCount += t.countSecond;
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

  static void accumulate(ThreadStatsAccumulator accumulator, ThreadRecord stats) {
    accumulator.addCounters(stats);
  }

  static void accumulateEntry(ThreadStatsAccumulator accumulator, ViewNode node) {
    accumulator.addThreadEntry(node);
  }

  static int getSampleCount(ThreadStatsAccumulator accumulator) {
    return accumulator.sampleCount;
  }

  static String toTotalString(long total, long current) {
    return formatTotal(total, current);
  }

  static int getMonitorCount(ThreadStatsAccumulator accumulator) {
    return accumulator.monitorCount;
  }

  static long getCpuTime(ThreadStatsAccumulator accumulator) {
    return accumulator.cpuTime;
  }

  static long getUserTime(ThreadStatsAccumulator accumulator) {
    return accumulator.userTime;
  }

  static int getAllocCount(ThreadStatsAccumulator accumulator) {
    return accumulator.allocCount;
  }

  static int getAllocBytes(ThreadStatsAccumulator accumulator) {
    return accumulator.allocBytes;
  }

  static long getTotalTime(ThreadStatsAccumulator accumulator) {
    return accumulator.totalTime;
  }

  static long getIdleTime(ThreadStatsAccumulator accumulator) {
    return accumulator.idleTime;
  }

  private int sampleCount;
  private int monitorCount;
  private long cpuTime;
  private long userTime;
  private int allocCount;
  private int allocBytes;
  private long totalTime;
  private long idleTime;

  /**
   * A thread row of summed child values adds its size and instance totals, like a tree entry.
   */
  static void accumulateEntry(ThreadStatsAccumulator accumulator, ChildTotals totals) {
    // Mirrors addThreadEntry, but reads the ChildTotals fields directly instead of a ViewNode's.
    accumulator.sampleCount += totals.totalFirst;
    accumulator.monitorCount += totals.totalSecond;
  }
}
