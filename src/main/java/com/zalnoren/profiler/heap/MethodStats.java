/*
 * Holds per-method allocation counters in two sets, application and system, each with live and
 * freed totals and diff counterparts that reset zeroes. The stream constructor reads the system
 * set only for format versions at or above a threshold, while writeTo always writes it, so every
 * record it produces uses the longer layout. printTo emits all sixteen counters as attributes of a
 * "method" XML element, and the label getters defer to the MethodRef, using the unknown-method
 * message when there is none.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.MethodRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class MethodStats implements Labels, Printable {

  /**
   * May be null after reading; every label getter and toString then returns the unknown-method
   * message.
   */
  public final MethodRef method;

  public int liveBytes;
  public int liveInsts;
  public long freedBytes;
  public long freedInsts;
  public int diffLiveBytes;
  public int diffLiveInsts;
  public long diffFreedBytes;
  public long diffFreedInsts;
  /**
   * System counters mirror the application counters field for field, with the same int and long
   * widths.
   */
  public int sysLiveBytes;
  public int sysLiveInsts;
  public long sysFreedBytes;
  public long sysFreedInsts;
  public int sysDiffLiveBytes;
  public int sysDiffLiveInsts;
  public long sysDiffFreedBytes;
  public long sysDiffFreedInsts;

  MethodStats(MethodRef method) {
    this.method = method;
  }

  /**
   * With an older version the eight system counters stay at their default of 0, so later output
   * and diffs treat them as empty.
   */
  MethodStats(DataInputStream in, int version, ProfileSession profile)
      throws IOException {
    this.method = MethodRef.readRef(in, version, profile);
    this.liveBytes = in.readInt();
    this.liveInsts = in.readInt();
    this.freedBytes = in.readLong();
    this.freedInsts = in.readLong();
    this.diffLiveBytes = in.readInt();
    this.diffLiveInsts = in.readInt();
    this.diffFreedBytes = in.readLong();
    this.diffFreedInsts = in.readLong();
    // Older formats carry no system counters.
    if (version >= 327937) {
      this.sysLiveBytes = in.readInt();
      this.sysLiveInsts = in.readInt();
      this.sysFreedBytes = in.readLong();
      this.sysFreedInsts = in.readLong();
      this.sysDiffLiveBytes = in.readInt();
      this.sysDiffLiveInsts = in.readInt();
      this.sysDiffFreedBytes = in.readLong();
      this.sysDiffFreedInsts = in.readLong();
    }
  }

  /**
   * Always writes all sixteen counters, so a reader must pass a version at or above the threshold,
   * or the system fields that follow would go unread and misalign the stream.
   */
  public void writeTo(DataOutputStream out) throws IOException {
    MethodRef.writeRef(out, this.method);
    out.writeInt(this.liveBytes);
    out.writeInt(this.liveInsts);
    out.writeLong(this.freedBytes);
    out.writeLong(this.freedInsts);
    out.writeInt(this.diffLiveBytes);
    out.writeInt(this.diffLiveInsts);
    out.writeLong(this.diffFreedBytes);
    out.writeLong(this.diffFreedInsts);
    out.writeInt(this.sysLiveBytes);
    out.writeInt(this.sysLiveInsts);
    out.writeLong(this.sysFreedBytes);
    out.writeLong(this.sysFreedInsts);
    out.writeInt(this.sysDiffLiveBytes);
    out.writeInt(this.sysDiffLiveInsts);
    out.writeLong(this.sysDiffFreedBytes);
    out.writeLong(this.sysDiffFreedInsts);
  }

  @Override
  public void printTo(PrintStream out, PrintOptions options) {
    final String[] values = new String[fieldNames.length];
    int i = 0;

    // Values must follow fieldNames order; the method's hashKey is printed as the id, and a null
    // method yields a null id.
    values[i++] = (this.method == null) ? null
        : ProfilerUtils.toUnsignedString(this.method.hashKey);
    values[i++] = Integer.toString(this.liveBytes);
    values[i++] = Integer.toString(this.liveInsts);
    values[i++] = Long.toString(this.freedBytes);
    values[i++] = Long.toString(this.freedInsts);
    values[i++] = Integer.toString(this.diffLiveBytes);
    values[i++] = Integer.toString(this.diffLiveInsts);
    values[i++] = Long.toString(this.diffFreedBytes);
    values[i++] = Long.toString(this.diffFreedInsts);
    values[i++] = Integer.toString(this.sysLiveBytes);
    values[i++] = Integer.toString(this.sysLiveInsts);
    values[i++] = Long.toString(this.sysFreedBytes);
    values[i++] = Long.toString(this.sysFreedInsts);
    values[i++] = Integer.toString(this.sysDiffLiveBytes);
    values[i++] = Integer.toString(this.sysDiffLiveInsts);
    values[i++] = Long.toString(this.sysDiffFreedBytes);
    values[i++] = Long.toString(this.sysDiffFreedInsts);

    XmlWriter.writeElement(out, 2, "method", fieldNames, values);
  }

  /**
   * All five label getters share one fallback: the unknown-method message when the method is null,
   * otherwise the MethodRef's own value.
   */
  @Override
  public String getHeader() {
    return this.method == null ? NLSMessages.unknownMethod
        : this.method.getHeader();
  }

  @Override
  public String getFooter() {
    return this.method == null ? NLSMessages.unknownMethod
        : this.method.getFooter();
  }

  @Override
  public String getCaption() {
    return this.method == null ? NLSMessages.unknownMethod
        : this.method.getCaption();
  }

  @Override
  public String getSubtitle() {
    return this.method == null ? NLSMessages.unknownMethod
        : this.method.getSubtitle();
  }

  @Override
  public String getNote() {
    return this.method == null ? NLSMessages.unknownMethod
        : this.method.getNote();
  }

  @Override
  public String toString() {
    return this.method == null ? NLSMessages.unknownMethod : this.method.toString();
  }

  /**
   * Zeroes the diff counters in both sets; the live and freed totals carry over.
   */
  void reset() {
    this.diffLiveBytes = 0;
    this.diffLiveInsts = 0;
    this.diffFreedBytes = 0L;
    this.diffFreedInsts = 0L;
    this.sysDiffLiveBytes = 0;
    this.sysDiffLiveInsts = 0;
    this.sysDiffFreedBytes = 0L;
    this.sysDiffFreedInsts = 0L;
  }

  /**
   * Attribute names in the order printTo fills the values, application set first and then system
   * set.
   */
  private static final String[] fieldNames = {
    "id", "liveBytes", "liveInsts", "freedBytes", "freedInsts",
    "diffLiveBytes", "diffLiveInsts", "diffFreedBytes", "diffFreedInsts",
    "sysLiveBytes", "sysLiveInsts", "sysFreedBytes", "sysFreedInsts",
    "sysDiffLiveBytes", "sysDiffLiveInsts", "sysDiffFreedBytes",
    "sysDiffFreedInsts"
  };

}
