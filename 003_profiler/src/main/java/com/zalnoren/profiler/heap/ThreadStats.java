/*
 * Holds allocation counters for one thread: live and freed totals, plus diff counterparts that
 * reset clears while keeping the totals. The stream constructor and writeTo share a single field
 * order, and dump writes the same values as attributes of a "thread" XML element.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.data.TypedNode;
import com.zalnoren.profiler.classinfo.ThreadInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ThreadStats implements TypedNode, Printable {

  /**
   * May be null after reading; toString then returns the unknown-thread message, and dump writes a
   * null id.
   */
  public final ThreadInfo thread;

  /**
   * Live counters are int and freed counters are long, and the stream format follows these widths.
   */
  public int liveBytes;
  public int liveInsts;
  public long freedBytes;
  public long freedInsts;
  public int diffLiveBytes;
  public int diffLiveInsts;
  public long diffFreedBytes;
  public long diffFreedInsts;

  ThreadStats(ThreadInfo thread) {
    this.thread = thread;
  }

  /**
   * Reads the thread reference and then the eight counters, in exactly the order writeTo writes
   * them.
   */
  ThreadStats(DataInputStream in, int version, ProfileData profile)
      throws IOException {
    this.thread = ThreadInfo.readThreadRef(in, version, profile);
    this.liveBytes = in.readInt();
    this.liveInsts = in.readInt();
    this.freedBytes = in.readLong();
    this.freedInsts = in.readLong();
    this.diffLiveBytes = in.readInt();
    this.diffLiveInsts = in.readInt();
    this.diffFreedBytes = in.readLong();
    this.diffFreedInsts = in.readLong();
  }

  @Override
  public void writeTo(DataOutputStream out) throws IOException {
    ThreadInfo.writeThreadRef(out, this.thread);
    out.writeInt(this.liveBytes);
    out.writeInt(this.liveInsts);
    out.writeLong(this.freedBytes);
    out.writeLong(this.freedInsts);
    out.writeInt(this.diffLiveBytes);
    out.writeInt(this.diffLiveInsts);
    out.writeLong(this.diffFreedBytes);
    out.writeLong(this.diffFreedInsts);
  }

  @Override
  public void dump(PrintStream out, PrintOptions options) {
    final String[] values = new String[fieldNames.length];
    int i = 0;

    // Values must follow fieldNames order; a null thread yields a null id value.
    values[i++] = (this.thread == null) ? null
        : ProfilerUtils.toUnsignedString(this.thread.id);
    values[i++] = Integer.toString(this.liveBytes);
    values[i++] = Integer.toString(this.liveInsts);
    values[i++] = Long.toString(this.freedBytes);
    values[i++] = Long.toString(this.freedInsts);
    values[i++] = Integer.toString(this.diffLiveBytes);
    values[i++] = Integer.toString(this.diffLiveInsts);
    values[i++] = Long.toString(this.diffFreedBytes);
    values[i++] = Long.toString(this.diffFreedInsts);

    XmlWriter.writeElement(out, 2, "thread", fieldNames, values);
  }

  @Override
  public int getKind(Object parent) {
    // The kind is always 2, whatever the parent.
    return 2;
  }

  @Override
  public String toString() {
    return this.thread == null ? NLSMessages.unknownThread : this.thread.toString();
  }

  /**
   * Only the diff counters are zeroed; the live and freed totals carry over.
   */
  void reset() {
    this.diffLiveBytes = 0;
    this.diffLiveInsts = 0;
    this.diffFreedBytes = 0L;
    this.diffFreedInsts = 0L;
  }

  /**
   * Attribute names matching the order in which dump fills the values.
   */
  private static final String[] fieldNames = {
    "id", "liveBytes", "liveInsts", "freedBytes", "freedInsts",
    "diffLiveBytes", "diffLiveInsts", "diffFreedBytes", "diffFreedInsts"
  };

}
