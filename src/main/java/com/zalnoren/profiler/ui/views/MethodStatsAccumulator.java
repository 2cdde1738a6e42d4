/*
 * Sums per-method allocation statistics into one view's totals row using sixteen counters. Eight
 * of them grow with every MethodStats; the eight sys-prefixed twins grow only when the caller
 * passes s as true. A second path, accumulateEntry, adds a MethodNode's depth and line counts into
 * the same liveBytes and liveInsts counters, so both paths share those two totals. Static wrappers
 * forward to the private instance methods, and the getters read each counter back.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.MethodStats;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

/**
 * Counts method statistics.
 */
final class MethodStatsAccumulator extends ViewTotal {

  MethodStatsAccumulator(int view) {
    super(view);
  }

  /**
   * When s is true the sys counters receive the same eight values as the plain ones, so each sys
   * counter sums a subset of what its plain twin sums. For example, calls with liveBytes 100 (s
   * true) and 40 (s false) give liveBytes 140 and sysLiveBytes 100.
   */
  private void addMethodStats(MethodStats stats, boolean s) {
    if (s) {
      sysLiveBytes += stats.sysLiveBytes;
      sysLiveInsts += stats.sysLiveInsts;
      sysFreedBytes += stats.sysFreedBytes;
      sysFreedInsts += stats.sysFreedInsts;
      sysDiffLiveBytes += stats.sysDiffLiveBytes;
      sysDiffLiveInsts += stats.sysDiffLiveInsts;
      sysDiffFreedBytes += stats.sysDiffFreedBytes;
      sysDiffFreedInsts += stats.sysDiffFreedInsts;
    }
    liveBytes += stats.liveBytes;
    liveInsts += stats.liveInsts;
    freedBytes += stats.freedBytes;
    freedInsts += stats.freedInsts;
    diffLiveBytes += stats.diffLiveBytes;
    diffLiveInsts += stats.diffLiveInsts;
    diffFreedBytes += stats.diffFreedBytes;
    diffFreedInsts += stats.diffFreedInsts;
  }

  /**
   * Adds only to liveBytes and liveInsts. The freed and diff counters and all sys counters stay
   * unchanged for entries.
   */
  private void addMethodEntry(MethodNode m) {
    liveBytes += MethodNode.getDepthCount(m);
    liveInsts += MethodNode.getLineCount(m);
  }

  /**
   * Returns the plain formatted total when current equals total. Otherwise it binds current as {0}
   * and total as {1} into abstractViewTotal3.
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

  static void accumulate(MethodStatsAccumulator accumulator, MethodStats stats, boolean s) {
    accumulator.addMethodStats(stats, s);
  }

  static void accumulateEntry(MethodStatsAccumulator accumulator, MethodNode node) {
    accumulator.addMethodEntry(node);
  }

  static int getLiveBytes(MethodStatsAccumulator accumulator) {
    return accumulator.liveBytes;
  }

  static int getSysLiveBytes(MethodStatsAccumulator accumulator) {
    return accumulator.sysLiveBytes;
  }

  static String toTotalString(long total, long current) {
    return formatTotal(total, current);
  }

  static int getLiveInsts(MethodStatsAccumulator accumulator) {
    return accumulator.liveInsts;
  }

  static int getSysLiveInsts(MethodStatsAccumulator accumulator) {
    return accumulator.sysLiveInsts;
  }

  static long getFreedBytes(MethodStatsAccumulator accumulator) {
    return accumulator.freedBytes;
  }

  static long getSysFreedBytes(MethodStatsAccumulator accumulator) {
    return accumulator.sysFreedBytes;
  }

  static long getFreedInsts(MethodStatsAccumulator accumulator) {
    return accumulator.freedInsts;
  }

  static long getSysFreedInsts(MethodStatsAccumulator accumulator) {
    return accumulator.sysFreedInsts;
  }

  static int getDiffLiveBytes(MethodStatsAccumulator accumulator) {
    return accumulator.diffLiveBytes;
  }

  static int getSysDiffLiveBytes(MethodStatsAccumulator accumulator) {
    return accumulator.sysDiffLiveBytes;
  }

  static int getDiffLiveInsts(MethodStatsAccumulator accumulator) {
    return accumulator.diffLiveInsts;
  }

  static int getSysDiffLiveInsts(MethodStatsAccumulator accumulator) {
    return accumulator.sysDiffLiveInsts;
  }

  static long getDiffFreedBytes(MethodStatsAccumulator accumulator) {
    return accumulator.diffFreedBytes;
  }

  static long getSysDiffFreedBytes(MethodStatsAccumulator accumulator) {
    return accumulator.sysDiffFreedBytes;
  }

  static long getDiffFreedInsts(MethodStatsAccumulator accumulator) {
    return accumulator.diffFreedInsts;
  }

  static long getSysDiffFreedInsts(MethodStatsAccumulator accumulator) {
    return accumulator.sysDiffFreedInsts;
  }

  /**
   * The live and diff-live counters are int and the freed counters are long. Under Java
   * arithmetic, int sums that pass Integer.MAX_VALUE wrap around.
   */
  private int liveBytes;
  private int liveInsts;
  private long freedBytes;
  private long freedInsts;
  private int diffLiveBytes;
  private int diffLiveInsts;
  private long diffFreedBytes;
  private long diffFreedInsts;
  private int sysLiveBytes;
  private int sysLiveInsts;
  private long sysFreedBytes;
  private long sysFreedInsts;
  private int sysDiffLiveBytes;
  private int sysDiffLiveInsts;
  private long sysDiffFreedBytes;
  private long sysDiffFreedInsts;

}
