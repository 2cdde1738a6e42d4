package com.zalnoren.profiler.ui.table;

import com.zalnoren.profiler.NLSMessages;

/**
 *
 * Designates that no data is available for the current tree table input.
 *
 */
public final class NoDataRow {
  /**
   * Its text is shown as the only row when the input has no data.
   */
  public String toString() {
    return NLSMessages.treeTableNoDataAvailable;
  }
}
