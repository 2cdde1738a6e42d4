/*
 * Pairs a thread with its captured call stack and provides equality, hashing, XML output and text
 * dumps over the pair. A trace is built from explicit values, from a profiler record via
 * readFrames, or from a saved stream. write emits the thread id, a short frame count and each
 * frame in the order the stream constructor reads them. Frame arrays are filled while holding the
 * session lock, and the top-of-stack accessors read frames[0] or return placeholder text when the
 * trace is empty.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.FrameData;
import com.zalnoren.profiler.data.Printable2;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
* Represents a thread trace - the thread and its stack frames.
*/
public abstract class ThreadTrace implements FrameData, Printable2 {

  public final ThreadInfo thread;
  /**
   * Never null once constructed: the value constructor substitutes an empty array, and both
   * readers allocate one.
   */
  public final StackFrame[] frames;


  protected ThreadTrace(ThreadInfo thread, StackFrame[] frames) {
    this.thread = thread;
    this.frames = frames != null ? frames : new StackFrame[0];
  }
  

  /**
   * Reads the thread id first and then delegates; the id must come before the frames in the
   * record.
   */
  protected ThreadTrace(DataChannel record, ProfileData session) {
    this(record, session, record.readId());
  }


  protected ThreadTrace(DataChannel record, ProfileData session, int threadPos) {
    this.thread = session.getThread(threadPos, false);
    this.frames = readFrames(record, session);
  }


  /**
   * The count's high bit 0x8000 is a flag telling every frame in this trace to be read in full
   * format, and it is masked off to leave the frame count. Frames are read while synchronized on
   * session.getLock(), so other code locking on it cannot run between frame reads.
   */
  protected StackFrame[] readFrames(DataChannel record, ProfileData session) {
    boolean isFullFormat = false;
    int count = record.readShort();
    if ((count & 0x8000) != 0) {
      isFullFormat = true;
      count &= ~0x8000;
    }
    StackFrame[] frames = new StackFrame[count];
    synchronized (session.getLock()) {
      for (int n = 0; n < frames.length; n++) {
        frames[n] = StackFrame.fromReader(record, session, isFullFormat);
      }
    }
    return frames;  
  }


  protected ThreadTrace(DataInputStream in, int ver, ProfileData session) throws IOException {
    this(in, ver, session, in.readInt());
  }


  /**
   * Any failure, including a checked IOException from the stream, is passed on unchanged through
   * rethrow, because this constructor declares no exceptions.
   */
  protected ThreadTrace(DataInputStream in, int ver, ProfileData session, int threadPos) {
    try {
      this.thread = session.resolveThread(threadPos);
      int count = in.readShort();
      this.frames = new StackFrame[count];
      synchronized (session.getLock()) {
        for (int n = 0; n < frames.length; n++) {
          this.frames[n] = StackFrame.fromStream(in, ver, session);
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }


  /**
   * The frame count is written as a short, matching the readShort in the stream constructor.
   */
  public void write(DataOutputStream out) throws IOException  {
    out.writeInt(thread.id);
    out.writeShort(frames.length);
    for (int i = 0; i < frames.length; i++) {
      frames[i].write(out);
    }
  }


  private final static String[] columnNames = {"id"};


  /**
   * Prints the trace to the output if the options ask for full traces.
   */
  public void print(PrintStream out, PrintOptions options) {
    if (options.fullTraces) {
      XmlWriter.printStart(out, 3, "trace");
      printFrames(out, 4, options);
      XmlWriter.endElement(out, 3, "trace");
    }
  }


  /**
   * Writes a thread element with the formatted id, then the frames. With fullTraces off, only
   * frame 0 is printed.
   */
  protected final void printFrames(PrintStream out, int indent, PrintOptions options) {
    String[] values = new String[1];
    values[0] = ProfilerLog.formatId(thread.id);
    XmlWriter.writeElement(out, indent, "thread", columnNames, values);
    if (frames != null) {
      for (int i = 0; i < frames.length; i++) {
        if (options.fullTraces || i == 0) {
          frames[i].print(out, indent);
        }
      }
    }
  }


  /**
   * Plain-text form: the thread name, then one line per frame, indented two spaces, with class,
   * signature and all qualifiers.
   */
  public void dump(PrintStream out, PrintOptions options) {
      out.println(thread.getName());
      for (int i = 0; i < frames.length; i++) {
        out.print("  ");
        StackFrame frame = frames[i];
        out.println(frame.format(true, true, true, true));
      }
  }

  
  public final String getTopMethodName() {
    return frames.length == 0 ? NLSMessages.unknownFrame : frames[0].getPackageName();
  }


  public final String getTopClassName() {
    return frames.length == 0 ? NLSMessages.unknownFrame : frames[0].getClassSimpleName();
  }


  /**
   * Returns -1 for a trace with no frames.
   */
  public final int getTopLineNumber() {
    return frames.length == 0 ? -1 : frames[0].getLine();
  }


  public String getTopPackageName() {
    return frames.length == 0 ? NLSMessages.unknownFrame : frames[0].getMethodName();
  }


  public String getTopClassLoader() {
    return frames.length == 0 ? NLSMessages.unknownFrame : frames[0].getDescriptor();
  }


  public String getTopDescriptor() {
    return frames.length == 0 ? NLSMessages.unknownFrame : frames[0].getAccess();
  }


  /**
   * Mixes frame 0 with the middle frame, so a five-frame trace uses frames[0] and frames[2]. An
   * empty trace hashes to its thread id.
   */
  public final int hashCode() {
    return frames.length == 0 ? thread.id : frames[0].hashCode() * 31 + frames[frames.length / 2].hashCode();
  }


  /**
   * Equal only for the same ThreadInfo instance and the same frame count, with every frame
   * pointing at the same method object and line. The frame objects themselves may differ.
   */
  public final boolean equals(Object o) {
    if (!(o instanceof ThreadTrace)) {
      return false;
    }
    ThreadTrace t = (ThreadTrace) o;
    if (this.thread != t.thread) {
      return false;
    }
    if (this.frames.length != t.frames.length) {
      return false;
    }
    for (int i = 0; i < this.frames.length; i++) {
      if (this.frames[i].method != t.frames[i].method) {
        return false;
      }
      if (this.frames[i].line != t.frames[i].line) {
        return false;
      }
    }
    return true;
  }


  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append(getThreadName());
    b.append(' ');
    b.append(getFrameName(0, true));
    return b.toString();
  }


  public final String getThreadName() {
    return thread.getName();
  }


  /**
   * Any index at or past the end gives the unknown-frame text. isImportant selects the qualified
   * class name, and the signature is always left out.
   */
  public final String getFrameName(int index, boolean isImportant) {
    if (index >= frames.length) {
      return NLSMessages.unknownFrame;
    }
    return frames[index].format(isImportant, true, true, false);
  }


  /**
   * Formats the frame's method object with the same flags as getFrameName, but yields the
   * unknown-method text when the index is out of range.
   */
  public final String getClassNameAt(int index, boolean isImportant) {
    if (index >= frames.length) {
      return NLSMessages.unknownMethod;
    }
    return frames[index].method.format(isImportant, true, true, false);
  }

  
  /**
   * T is inferred as RuntimeException at each call, and the cast is erased at run time, so the
   * original Throwable is thrown as is. The declared return type lets callers write throw
   * rethrow(t), so the compiler sees that path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
  
}
