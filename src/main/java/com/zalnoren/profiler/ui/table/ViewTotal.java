/*
 * Holds a row count and a total for a view's summary label; toString prints one number when the
 * two match and both otherwise.
 */
package com.zalnoren.profiler.ui.table;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.osgi.util.NLS;

/**
 *
 * Represents view row sums.
 *
 */
public class ViewTotal {
  /** Total items. */
  int count;

  /** Sum of all elements */
  private int total;

  public ViewTotal(int total) {
    setTotal(total);
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public String toString() {
    // For count 5 and total 20, the two-argument message gets "5" and "20", formatted with
    // ProfilerUtils.numberFormat.
    if (count == total) {
      return NLS.bind(NLSMessages.abstractViewTotal1, ProfilerUtils.numberFormat.format(total));
    } else {
      return NLS.bind(NLSMessages.abstractViewTotal2,
          ProfilerUtils.numberFormat.format(count),
          ProfilerUtils.numberFormat.format(total) );
    }
  }

  public boolean equals(Object object) {
    if (this == object) return true;
    // Any two ViewTotal instances compare equal, whatever their count and total.
    return object instanceof ViewTotal;
  }
}
