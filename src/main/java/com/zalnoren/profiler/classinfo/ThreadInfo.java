/*
 * Holds one profiled thread: its names, status bits, tick counters, a heap holder object, and
 * derived daemon and profiler flags. Other objects refer to it by its hashKey. fromRecord and
 * readThread fetch the entry by id under the session lock and fill it from a profiler record or a
 * saved stream. write emits the fields in the order readStreamFields reads them after the key. A
 * thread's end time arrives separately through updateFromRecord, and each full field read ends
 * with updateFlags, which recomputes the flags from name, parent and group.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.memory.hash.ChainEntry;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ThreadInfo extends ChainEntry implements Marker, 
                                                              Printable {

  /**
   * Attribute names for printTo, in the same order as its values array.
   */
  private static final String[] columnNames = 
    {"id", "name", "group", "parent", "status", "startTicks", "endTicks"};
  
  
  public HeapObject holder; 
  
  public String name;            
  public String group;           
  public String parent; 
         
  public int statusBits;
  /**
   * endTicks stays 0 until an end is known, and printTo then passes null for it.
   */
  public int startTicks;                         
  public int endTicks;        

  public int cpuTicks;
  public int userTicks;
  public int blockedTicks;
  public int waitedTicks;
  
  /**
   * Thread flags, calculated in {@link #updateFlags}.
   */
  private boolean daemon = true;
  /**
   * Until updateFlags runs, a thread counts as a daemon and not as a profiler thread.
   */
  private boolean profilerThread = false;


  public ThreadInfo(int pos) {
    super(pos);
  }


  /**
   * Looks up the entry by record id and reads its fields inside one synchronized block, so no
   * other holder of the session lock sees it half filled.
   */
  public static ThreadInfo fromRecord(DataChannel record, ProfileSession session) {
    ThreadInfo thread = null;
    synchronized (session.getLock()) {
      thread = session.findItem(record.readId(), true);
      thread.readFields(record, session);
    }
    return thread;
  }
  

  /**
   * Reads only the id and looks it up with false as the second argument, leaving the rest of the
   * record unread.
   */
  public static ThreadInfo refFromRecord(DataChannel record, 
                                         ProfileSession session) {
    ThreadInfo thread = session.findItem(record.readId(), false);
    return thread;
  }
  
  
  /**
   * Stream counterpart of fromRecord: reads the key, then the fields readStreamFields expects.
   * Failures, checked or not, propagate unchanged through rethrow.
   */
  public static ThreadInfo readThread(DataInputStream in, int ver, 
                                      ProfileSession session) {
    ThreadInfo thread = null;
    try {
      synchronized (session.getLock()) {
        thread = session.getItem(in.readInt());
        thread.readStreamFields(in, ver, session);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
    return thread;
  }
  
  
  /**
   * Key 0 decodes to null, matching writeThreadRef.
   */
  public static ThreadInfo readThreadRef(DataInputStream in, int ver, 
                                         ProfileSession session) throws IOException {
    int ref = in.readInt();
    if (ref == 0) {
      return null;
    }
    ThreadInfo thread = session.getItem(ref);
    return thread;
  }
  

  public static void writeThreadRef(DataOutputStream out, ThreadInfo thread) throws IOException {
    if (thread == null) {
      out.writeInt(0);
    } else {
      out.writeInt(thread.hashKey);
    }
  }


  /**
   * Both the id and the end value are read before the lookup, so the record is consumed in full
   * even when no thread has that id. In that case null is returned and the value is dropped.
   */
  public static ThreadInfo updateFromRecord(DataChannel record, ProfileSession session) {
    int pos = record.readId();
    int endSeconds = record.readInt();
    ThreadInfo thread = session.getNode(pos);
    if (thread != null) {
      thread.endTicks = endSeconds;
    }
    return thread;
  }


  /**
   * Record layout: holder, name, group, parent, status, start ticks, with no end value. When the
   * session root's extraFlag is set, the raw status is converted with Signatures.toThreadStatus
   * before use.
   */
  private void readFields(DataChannel record, ProfileSession session) {
    this.holder = HeapObject.loadById(record, session, 1);
    name = record.readString();
    group = record.readString();
    parent = record.readString();
    statusBits = record.readInt();
    if (session.getRoot().extraFlag) {
       statusBits = Signatures.toThreadStatus(statusBits);
    }
    startTicks = record.readInt();
    updateFlags();
   }

 
  /**
   * Reads what write emits after the key, in the same order, including endTicks.
   */
  private void readStreamFields(DataInputStream in, int ver, ProfileSession session) {
    try {
      this.holder = HeapObject.readWithId(in, ver, session, 1);
      name = StreamUtil.readUtf(in);
      group = StreamUtil.readUtf(in);
      parent = StreamUtil.readUtf(in);
      statusBits = in.readInt();
      startTicks = in.readInt();
      endTicks = in.readInt();
      
      updateFlags();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  
  public void write(DataOutputStream out)  {
    try {
      out.writeInt(hashKey);
      HeapObject.write(out, holder);
      StreamUtil.writeUtf(out, name);
      StreamUtil.writeUtf(out, group);
      StreamUtil.writeUtf(out, parent);
      out.writeInt(statusBits);
      out.writeInt(startTicks);
      out.writeInt(endTicks);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }


  /**
   * A null name, group or parent prints the unknown-thread text; other strings are XML-escaped.
   * The status is reported without its two high flag bits.
   */
  public void printTo(PrintStream out, PrintOptions options) {
    String[] values = new String[columnNames.length];
    values[0] = ProfilerUtils.toUnsignedString(hashKey);
    values[1] = (name == null) ? NLSMessages.unknownThread : XmlWriter.escape(name);
    values[2] = (group == null) ? NLSMessages.unknownThread : XmlWriter.escape(group);
    values[3] = (parent == null) ? NLSMessages.unknownThread : XmlWriter.escape(parent);
    values[4] = Signatures.describeThreadStatus(getStatus());
    values[5] = Integer.toString(startTicks);
    values[6] = (endTicks == 0) ? null : Integer.toString(endTicks);
    XmlWriter.printElement(out, 2, "thread", columnNames, values);
  }


  public String toString() {
    return getName();
  }

  
  /**
   * Returns the name of the thread, or the unknown thread text if the
   * thread is null.
   */
  public static String nameOf(ThreadInfo thread) {
    return (thread == null) ? NLSMessages.unknownThread : thread.getName();
  }
  
  
  public String getName() {
    return (name == null) ? NLSMessages.unknownThread : name;
  }
  
  
  public String getParentName() {
    return (parent == null) ? NLSMessages.unknownThread : parent;
  }
  
  
  public String getGroupName() {
    return (group == null) ? NLSMessages.unknownThreadGroup : group;
  }
  

  /**
   * Example: statusBits 0xC005 gives 5, and a value without those bits is returned unchanged.
   */
  public int getStatus() {
    // strip the two high flag bits of the status
    return statusBits & ~0xc000;
  }


  /**
   * Both isSystem and isSystemThread report the daemon flag.
   */
  public boolean isSystem() {
    return daemon;
  }


  public boolean isSystemThread() {
    return daemon;
  }


  public boolean isProfiler() {
    return profilerThread;
  }
  

  /**
   * Calculates thread related flags.
   * @see ThreadInfo#daemon
   * @see ThreadInfo#profilerThread
   */
  public void updateFlags() {
    // DestroyJavaVM is always a daemon, and the early return leaves profilerThread at its previous
    // value.
    if ("DestroyJavaVM".equals(name)) {
      daemon = true;
      return;
    }
    // && binds tighter than ||, so a null parent alone makes the thread a daemon, while an empty
    // parent also needs the group name "system". A null group compares as the unknown-group text.
    daemon = parent == null || parent.length() == 0
              && getGroupName().equals("system"); 

    // Profiler threads are recognised only by these four exact names.
    profilerThread = 
      "[ProfilerHelper][worker][Daemon]".equals(name) ||
      "[ProfilerHelper][native][Daemon]".equals(name) ||
      "prof listener".equals(name) ||
      "prof cpu sampling".equals(name);
  }

  /**
   * The erased cast lets checked exceptions leave methods that declare none, exactly as the same
   * helper does in ThreadTrace.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
