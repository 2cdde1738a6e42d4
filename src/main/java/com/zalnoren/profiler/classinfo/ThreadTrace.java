/*
 * Base for one thread's stack sample: the thread record plus its frames, with frame 0 supplying
 * title, owner, count, URL, host and file. A sample is built from given values, from the live
 * channel (thread index, flagged frame count, frames) or from a saved stream (thread key, short
 * count, frames). write produces the stream form. Frames are read while holding the session lock.
 * Equality needs the same thread object and the same method object and line in every frame; the
 * hash mixes the first and middle frames.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.io.DataChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class ThreadTrace implements Metadata, DetailedPrintable {
  public final ThreadInfo thread;
  public final FrameInfo[] frames;

  protected ThreadTrace(ThreadInfo thread, FrameInfo[] frames) {
    this.thread = thread;
    // Null becomes an empty array, so the getters below can test frames.length without a null
    // check.
    this.frames = (frames != null) ? frames : new FrameInfo[0];
  }

  /**
   * The thread index is taken from the channel before the frames, which follow it.
   */
  protected ThreadTrace(DataChannel zi, ProfileSession profile) {
    this(zi, profile, zi.available());
  }

  protected ThreadTrace(DataChannel zi, ProfileSession profile, int index) {
    this.thread = profile.findItem(index, false);
    this.frames = readFrames(zi, profile);
  }

  /**
   * The flag is stripped before the count sizes the array, and every frame is read in one hold of
   * the lock.
   */
  protected FrameInfo[] readFrames(DataChannel zi, ProfileSession profile) {
    boolean zeroBased = false;
    // Bit 15 of the frame count is a flag handed to every frame.
    int count = zi.readShort();
    if ((count & 0x8000) != 0) {
      zeroBased = true;
      count = count & ~0x8000;
    }
    FrameInfo[] result = new FrameInfo[count];
    synchronized (profile.getLock()) {
      for (int i=0; i<result.length; ++i) {
        result[i] = FrameInfo.read(zi, profile, zeroBased);
      }
    }
    return result;
  }

  /**
   * The thread key is read first and passed on, so it precedes the frame count, as in write.
   */
  protected ThreadTrace(DataInputStream input, int version, ProfileSession profile) throws IOException {
    this(input, version, profile, input.readInt());
  }

  protected ThreadTrace(DataInputStream input, int version, ProfileSession profile, int threadId) {
    try {
      this.thread = profile.getItem(threadId);
      // The stream count is a plain short with no flag bit, matching what write emits.
      this.frames = new FrameInfo[input.readShort()];
      synchronized (profile.getLock()) {
        for (int i=0; i<frames.length; ++i) {
          frames[i] = FrameInfo.readFromStream(input, version, profile);
        }
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public void write(DataOutputStream output) throws IOException {
    output.writeInt(thread.hashKey);
    output.writeShort(frames.length);
    for (int i=0; i<frames.length; ++i) {
      frames[i].write(output);
    }
  }

  public void printTo(PrintStream out, PrintOptions op) {
    if (op.fullTraces) {
      XmlWriter.printStart(out, 3, "trace");  //NOI18N
      printFrames(out, 4, op);
      XmlWriter.printEnd(out, 3, "trace");  //NOI18N
    }
  }

  static private final String[] columnNames = {"id"};  //NOI18N
  /**
   * Prints a thread id element, then the frames; without fullTraces only frame 0 is printed.
   */
  protected final void printFrames(PrintStream out, int level, PrintOptions op) {
    String[] values = new String[columnNames.length];
    values[0] = ProfilerUtils.toUnsignedString(thread.hashKey);
    XmlWriter.printElement(out, level, "thread", columnNames, values);  //NOI18N
    if (frames != null) {
      for (int i=0; i<frames.length; ++i) {
        if (op.fullTraces || i == 0) {
          frames[i].printWithDepth(out, level);
        }
      }
    }
  }

  public void printDetailsTo(PrintStream out, PrintOptions op) {
    out.println(thread.getName());
    for (int i=0; i<frames.length; ++i) {
      out.print("  ");  //NOI18N
      out.println(frames[i].format(true, true, true, true));
    }
  }

  public final String getTitle() {
    return (frames.length == 0) ? NLSMessages.unknownFrame : frames[0].getTitle();
  }

  public final String getOwner() {
    return (frames.length == 0) ? NLSMessages.unknownFrame : frames[0].getOwner();
  }

  /**
   * Gives -1 when there are no frames.
   */
  public final int getCount() {
    return (frames.length == 0) ? -1 : frames[0].getCount();
  }

  public String getUrl() {
    return (frames.length == 0) ? NLSMessages.unknownFrame : frames[0].getUrl();
  }

  public String getHost() {
    return (frames.length == 0) ? NLSMessages.unknownFrame : frames[0].getHost();
  }

  public String getFile() {
    return (frames.length == 0) ? NLSMessages.unknownFrame : frames[0].getFile();
  }

  /**
   * With 5 frames this mixes frames[0] and frames[2]. With 1 frame both terms use frames[0]. With
   * none it falls back to the thread key.
   */
  public final int hashCode() {
    if (frames.length == 0) {
      return thread.hashKey;
    } else {
      return frames[0].hashCode() * 31 + frames[frames.length/2].hashCode();
    }
  }

  /**
   * The thread and the methods are compared by reference, and line numbers by value.
   */
  public final boolean equals(Object other) {
    if (!(other instanceof ThreadTrace)) {
      return false;
    }
    ThreadTrace trace = (ThreadTrace)other;
    if (this.thread != trace.thread) {
      return false;
    }
    if (this.frames.length != trace.frames.length) {
      return false;
    }
    for (int i=0; i<this.frames.length; ++i) {
      if (this.frames[i].method != trace.frames[i].method) {
        return false;
      }
      if (this.frames[i].lineNumber != trace.frames[i].lineNumber) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(getThreadName());
    result.append(' ');
    result.append(getFrameText(0, true));
    return result.toString();
  }

  public final String getThreadName() {
    return thread.getName();
  }

  /**
   * An index past the end gives the unknown-frame message; the frame is formatted without its
   * signature.
   */
  public final String getFrameText(int levelIndex, boolean longNames) {
    if (levelIndex >= frames.length) {
      return NLSMessages.unknownFrame;
    } else {
      return frames[levelIndex].format(longNames, true, true, false);
    }
  }

  public final String getMethodText(int levelIndex, boolean longNames) {
    if (levelIndex >= frames.length) {
      return NLSMessages.unknownMethod;
    } else {
      return frames[levelIndex].method.format(longNames, true, true, false);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
