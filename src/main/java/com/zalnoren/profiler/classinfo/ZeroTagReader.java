/*
 * Reads a label and a trace id; the frame is removed only for label 0, and both values are
 * consumed regardless.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.io.DataChannel;

public final class ZeroTagReader {
  public static void readTagged(DataChannel input, ProfileSession profile) {
    int label = input.readChar();
    int traceId = input.readChar();
    if (label == 0) {
      profile.removeFrame(traceId);
    }
  }
}
