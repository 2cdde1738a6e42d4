/*
 * Keeps running sums of ClassStats fields for a table totals row, built on ViewTotal with a column
 * offset. accumulateInto adds each record's live, freed and diff fields to eight counters every
 * time. It adds the eight sys-prefixed fields to a second set only when showHitsMisses is true.
 * Static getters read each sum back, and formatTotal renders a total alone, or together with a
 * current value when the two differ.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.heap.ClassStats;
import com.zalnoren.profiler.ui.table.ViewTotal;

import org.eclipse.osgi.util.NLS;

final class ViewTotals extends ViewTotal {

  private int hitCount;
  private int missCount;

  private long firstBytes;
  private long secondBytes;
  private int firstSize;
  private int secondSize;
  private long firstTime;
  private long secondTime;

  // summed only when accumulate() is asked to include them
  private int firstHits;
  private int firstMisses;
  private long firstRead;
  private long firstWritten;
  private int firstErrors;
  private int secondErrors;
  private long firstIdle;
  private long secondIdle;

  ViewTotals(final int offset) {
    super(offset);
  }

  /**
   * When current equals total, only the formatted total is returned. Otherwise both values go
   * through ProfilerUtils.numberFormat and are bound into the abstractViewTotal3 message, current
   * as the first argument and total as the second. Example: total 500 and current 120 bind the
   * formatted "120" and "500".
   */
  private static String formatRange(final long total, final long current) {
    if (current == total) {
      return ProfilerUtils.numberFormat.format(total);
    }
    final Object[] args = new Object[] {ProfilerUtils.numberFormat.format(current), ProfilerUtils.numberFormat.format(total)};
    return NLS.bind(NLSMessages.abstractViewTotal3, args);
  }

  private void accumulate(final ClassStats rec, final boolean showHitsMisses) {
    // With showHitsMisses false the sys-prefixed sums keep their previous values, so they only
    // reflect records added with the flag set.
    if (showHitsMisses) {
      firstHits += rec.sysLiveBytes;
      firstMisses += rec.sysLiveInsts;
      firstRead += rec.sysFreedBytes;
      firstWritten += rec.sysFreedInsts;
      firstErrors += rec.sysDiffLiveBytes;
      secondErrors += rec.sysDiffLiveInsts;
      firstIdle += rec.sysDiffFreedBytes;
      secondIdle += rec.sysDiffFreedInsts;
    }
    // Each counter takes one ClassStats field, and the counter names do not follow the field
    // names: hitCount sums liveBytes and missCount sums liveInsts.
    hitCount += rec.liveBytes;
    missCount += rec.liveInsts;
    firstBytes += rec.freedBytes;
    secondBytes += rec.freedInsts;
    firstSize += rec.diffLiveBytes;
    secondSize += rec.diffLiveInsts;
    firstTime += rec.diffFreedBytes;
    secondTime += rec.diffFreedInsts;
  }

  /**
   * Package-level static access point used to add a record, alongside the static getters.
   */
  static void accumulateInto(ViewTotals totals, ClassStats rec, boolean showHitsMisses) {
    totals.accumulate(rec, showHitsMisses);
  }

  static int getHitCount(ViewTotals totals) {
    return totals.hitCount;
  }

  static int getFirstHits(ViewTotals totals) {
    return totals.firstHits;
  }

  static String formatTotal(final long total, final long current) {
    return formatRange(total, current);
  }

  static int getMissCount(ViewTotals totals) {
    return totals.missCount;
  }

  static int getFirstMisses(ViewTotals totals) {
    return totals.firstMisses;
  }

  static long getFirstBytes(ViewTotals totals) {
    return totals.firstBytes;
  }

  static long getFirstRead(ViewTotals totals) {
    return totals.firstRead;
  }

  static long getSecondBytes(ViewTotals totals) {
    return totals.secondBytes;
  }

  static long getFirstWritten(ViewTotals totals) {
    return totals.firstWritten;
  }

  static int getFirstSize(ViewTotals totals) {
    return totals.firstSize;
  }

  static int getFirstErrors(ViewTotals totals) {
    return totals.firstErrors;
  }

  static int getSecondSize(ViewTotals totals) {
    return totals.secondSize;
  }

  static int getSecondErrors(ViewTotals totals) {
    return totals.secondErrors;
  }

  static long getFirstTime(ViewTotals totals) {
    return totals.firstTime;
  }

  static long getFirstIdle(ViewTotals totals) {
    return totals.firstIdle;
  }

  static long getSecondTime(ViewTotals totals) {
    return totals.secondTime;
  }

  static long getSecondIdle(ViewTotals totals) {
    return totals.secondIdle;
  }

}
