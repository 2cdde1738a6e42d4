/*
 * Holds one thread's record: group object, name, group and parent names, status, and start and end
 * ticks, keyed by the inherited hashKey. A record is filled either from the live channel
 * (readFrom, then updateEndTicks later) or from a saved stream (readFromStream), and write
 * produces that stream form. Both read paths fill fields while holding the session lock. After
 * each read, updateFlags derives the system and daemon flags from the names. Other records refer
 * to a thread by key, with 0 meaning null.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.memory.hash.ChainEntry;
import com.zalnoren.profiler.model.ClassNameCodec;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ThreadInfo extends ChainEntry implements Marker, Printable {
  public HeapObject threadGroup;
  public String name;
  public String groupName;
  public String parentName;
  /**
   * Raw status may carry bits 14 and 15 on top of the state; getStatus strips them.
   */
  public int status;
  /**
   * Ticks are read as 16-bit values from the channel; an endTicks of 0 is treated as "not ended"
   * when printing.
   */
  public int startTicks;
  public int endTicks;
  public int reservedOne, reservedTwo, reservedThree, reservedFour;
  /**
   * Defaults apply until updateFlags runs after a read.
   */
  private boolean systemThread = true;
  private boolean daemonThread = false;

  public ThreadInfo(int index) {
    super(index);
  }

  /**
   * The index comes from the channel, and the body is read straight after it, inside one hold of
   * the session lock.
   */
  public static ThreadInfo readFrom(DataChannel zi, ProfileSession profile) {
    ThreadInfo result;
    synchronized (profile.getLock()) {
      result = profile.findItem(zi.available(), true);
      result.readBody(zi, profile);
    }
    return result;
  }

  /**
   * Uses the same index as readFrom but passes false and reads no body.
   */
  public static ThreadInfo lookup(DataChannel zi, ProfileSession profile) {
    return profile.findItem(zi.available(), false);
  }

  /**
   * The key is read before the body, matching the order write uses; checked IOExceptions escape
   * unchecked through sneakyThrow.
   */
  public static ThreadInfo readFromStream(DataInputStream input, int version, ProfileSession profile) {
    try {
      synchronized (profile.getLock()) {
        ThreadInfo result = profile.getItem(input.readInt());
        result.readBodyStream(input, version, profile);
        return result;
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Pairs with writeRef: key 0 stands for null.
   */
  public static ThreadInfo readRef(DataInputStream input, int version, ProfileSession profile) throws IOException {
    int key = input.readInt();
    if (key == 0) {
      return null;
    } else {
      return profile.getItem(key);
    }
  }

  public static void writeRef(DataOutputStream output, ThreadInfo node) throws IOException {
    if (node == null) {
      output.writeInt(0);
    } else {
      output.writeInt(node.hashKey);
    }
  }

  /**
   * Both values are always consumed from the channel, even when no record exists for the index, so
   * the channel stays aligned; null is returned then.
   */
  public static ThreadInfo updateEndTicks(DataChannel zi, ProfileSession profile) {
    int index = zi.available();
    int endTicks = zi.readChar();
    ThreadInfo thread = profile.getNode(index);
    if (thread != null) {
      thread.endTicks = endTicks;
    }
    return thread;
  }

  /**
   * Read order must match the channel layout. endTicks is not read here; updateEndTicks sets it
   * later.
   */
  private void readBody(DataChannel zi, ProfileSession profile) {
    this.threadGroup = HeapObject.loadById (zi, profile, 1);
    this.name = zi.readLine();
    this.groupName = zi.readLine();
    this.parentName = zi.readLine();
    this.status = zi.readChar();
    if (profile.getSettings().extendedFormat) {
      this.status = ClassNameCodec.convertStatus(this.status);
    }
    this.startTicks = zi.readChar();
    updateFlags ();
  }

  /**
   * Unlike the channel form, the stream carries endTicks. The order mirrors write after the key.
   */
  private void readBodyStream(DataInputStream input, int version, ProfileSession profile) {
    try {
      this.threadGroup = HeapObject.readWithId(input, version, profile, 1);
      this.name = StreamUtil.readUtf(input);
      this.groupName = StreamUtil.readUtf(input);
      this.parentName = StreamUtil.readUtf(input);
      this.status = input.readInt();
      this.startTicks = input.readInt();
      this.endTicks = input.readInt();
      updateFlags();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public void write(DataOutputStream output) {
    try {
      output.writeInt(hashKey);
      HeapObject.write(output, threadGroup);
      StreamUtil.writeUtf(output, name);
      StreamUtil.writeUtf(output, groupName);
      StreamUtil.writeUtf(output, parentName);
      output.writeInt(status);
      output.writeInt(startTicks);
      output.writeInt(endTicks);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Missing names print as the unknown-thread message, and endTicks 0 is passed as a null value.
   */
  public void printTo(PrintStream out, PrintOptions op) {
    String[] values = new String[columnNames.length];
    values[0] = ProfilerUtils.toUnsignedString(hashKey);
    values[1] = (name == null) ? NLSMessages.unknownThread : XmlWriter.escape(name);
    values[2] = (groupName == null) ? NLSMessages.unknownThread : XmlWriter.escape(groupName);
    values[3] = (parentName == null) ? NLSMessages.unknownThread : XmlWriter.escape(parentName);
    values[4] = ClassNameCodec.statusToString(getStatus());
    values[5] = Integer.toString(startTicks);
    values[6] = (endTicks == 0) ? null : Integer.toString(endTicks);
    XmlWriter.printElement(out, 2, "thread", columnNames, values);  //NOI18N
  }

  static private final String[] columnNames = {
    "id",        //NOI18N
    "name",      //NOI18N
    "group",     //NOI18N
    "parent",    //NOI18N
    "status",    //NOI18N
    "startTicks",//NOI18N
    "endTicks"   //NOI18N
  };

  public String toString() {
    return getName();
  }

  public static String nameOf(ThreadInfo item) {
    return (item == null) ? NLSMessages.unknownThread : item.getName();
  }

  public String getName() {
    return (name == null) ? NLSMessages.unknownThread : name;
  }

  public String getParentName() {
    return (parentName == null) ? NLSMessages.unknownThread : parentName;
  }

  public String getGroupName() {
    return (groupName == null) ? NLSMessages.unknownThreadGroup : groupName;
  }

  /**
   * Clears bits 14 and 15, e.g. 0xC005 gives 5.
   */
  public int getStatus() {
    return status & ~0xC000;
  }

  public boolean isSystemThread() {
    return systemThread;
  }

  public boolean isDaemon() {
    return daemonThread;
  }

  /**
   * DestroyJavaVM returns early, so its daemon flag keeps whatever value it had. Otherwise a null
   * parent, or an empty parent with group "system", marks a system thread; daemon is set only for
   * four exact names.
   */
  public void updateFlags () {
    if ("DestroyJavaVM".equals(name)) {  //NOI18N
      systemThread = true;
      return;
    }
    systemThread = parentName == null || (parentName.length() == 0 && getGroupName().equals("system")); //NOI18N
    daemonThread = "[ProfilerHelper][worker][Daemon]".equals(name) ||  //NOI18N
                   "[ProfilerHelper][native][Daemon]".equals(name) ||  //NOI18N
                   "prof listener".equals(name) ||  //NOI18N
                   "prof cpu sampling".equals(name);  //NOI18N
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
