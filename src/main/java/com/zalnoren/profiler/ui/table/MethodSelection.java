package com.zalnoren.profiler.ui.table;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Contains last selection event in stack table.
 *
 */
public final class MethodSelection {
  /** The flag for bottom up direction of the stack. */
  public final boolean bottomUp;

  /** The stack trace that belongs to the target selection. */
  public final ThreadInfo trace;

  /** The actual methods contained in the selection. */
  public final MethodRef[] methods;

  public MethodSelection(boolean bottomUp, ThreadInfo trace, MethodRef[] methods) {
    this.bottomUp = bottomUp;
    this.trace = trace;
    this.methods = methods;
  }

  public String toString() {
    // Bottom-up stacks show the last method as the top one. An empty methods array throws here.
    int top = bottomUp ? methods.length - 1 : 0;
    MethodRef method = methods[top];
    return method == null ? NLSMessages.unknownMethod : method.toString();
  }
}
