package com.zalnoren.profiler.ui.table;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Contains last selection event in stack table.
 *
 */
public final class FrameSelection {
  /** The flag for bottom up direction of the stack. */
  public final boolean bottomUp;

  /** The stack trace that belongs to the target selection. */
  public final ThreadInfo trace;

  /** The actual stack frames contained in the selection. */
  public final FrameInfo[] frames;

  public FrameSelection(boolean bottomUp, ThreadInfo trace, FrameInfo[] frames) {
    this.bottomUp = bottomUp;
    this.trace = trace;
    this.frames = frames;
  }

  public String toString() {
    // Bottom-up stacks show the last frame as the top one. An empty frames array throws here.
    int top = bottomUp ? frames.length - 1 : 0;
    FrameInfo frame = frames[top];
    return frame == null ? NLSMessages.unknownFrame : frame.toString();
  }
}
