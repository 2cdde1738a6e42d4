package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.agent.records.ProfilerEvent;
import com.zalnoren.profiler.agent.records.RecordReader;
import com.zalnoren.profiler.model.nodes.AbstractNode;
import com.zalnoren.profiler.data.PrintOptions;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.data.TextWriter;
import com.zalnoren.profiler.heap.ObjectInstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ThreadInfo extends AbstractNode implements ProfilerEvent, 
                                                              Printable {

  private static final String[] columnNames = 
    {"id", "name", "group", "parent", "status", "startTicks", "endTicks"};
  
  
  public ObjectInstance holder; 
  
  public String name;            
  public String group;           
  public String parent; 
         
  public int statusBits;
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
  private boolean profilerThread = false;


  public ThreadInfo(int pos) {
    super(pos);
  }


  public static ThreadInfo fromRecord(RecordReader record, ProfileData session) {
    ThreadInfo thread = null;
    synchronized (session.getLock()) {
      thread = session.getThread(record.readId(), true);
      thread.readFields(record, session);
    }
    return thread;
  }
  

  public static ThreadInfo refFromRecord(RecordReader record, 
                                         ProfileData session) {
    ThreadInfo thread = session.getThread(record.readId(), false);
    return thread;
  }
  
  
  public static ThreadInfo readThread(DataInputStream in, int ver, 
                                      ProfileData session) {
    ThreadInfo thread = null;
    try {
      synchronized (session.getLock()) {
        thread = session.resolveThread(in.readInt());
        thread.readStreamFields(in, ver, session);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
    return thread;
  }
  
  
  public static ThreadInfo readThreadRef(DataInputStream in, int ver, 
                                         ProfileData session) throws IOException {
    int ref = in.readInt();
    if (ref == 0) {
      return null;
    }
    ThreadInfo thread = session.resolveThread(ref);
    return thread;
  }
  

  public static void writeThreadRef(DataOutputStream out, ThreadInfo thread) throws IOException {
    if (thread == null) {
      out.writeInt(0);
    } else {
      out.writeInt(thread.id);
    }
  }


  public static ThreadInfo updateFromRecord(RecordReader record, ProfileData session) {
    int pos = record.readId();
    int endSeconds = record.readInt();
    ThreadInfo thread = session.findThread(pos);
    if (thread != null) {
      thread.endTicks = endSeconds;
    }
    return thread;
  }


  private void readFields(RecordReader record, ProfileData session) {
    this.holder = ObjectInstance.resolve(record, session, 1);
    name = record.readString();
    group = record.readString();
    parent = record.readString();
    statusBits = record.readInt();
    if (session.getSessionInfo().extendedFormat) {
       statusBits = Signatures.toThreadStatus(statusBits);
    }
    startTicks = record.readInt();
    updateFlags();
   }

 
  private void readStreamFields(DataInputStream in, int ver, ProfileData session) {
    try {
      this.holder = ObjectInstance.readObjectRef(in, ver, session, 1);
      name = StringIO.readString(in);
      group = StringIO.readString(in);
      parent = StringIO.readString(in);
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
      out.writeInt(id);
      ObjectInstance.writeRef(out, holder);
      StringIO.writeString(out, name);
      StringIO.writeString(out, group);
      StringIO.writeString(out, parent);
      out.writeInt(statusBits);
      out.writeInt(startTicks);
      out.writeInt(endTicks);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }


  public void print(PrintStream out, PrintOptions options) {
    String[] values = new String[columnNames.length];
    values[0] = ProfilerLog.formatId(id);
    values[1] = (name == null) ? NLSMessages.unknownThread : TextWriter.escape(name);
    values[2] = (group == null) ? NLSMessages.unknownThread : TextWriter.escape(group);
    values[3] = (parent == null) ? NLSMessages.unknownThread : TextWriter.escape(parent);
    values[4] = Signatures.describeThreadStatus(getStatus());
    values[5] = Integer.toString(startTicks);
    values[6] = (endTicks == 0) ? null : Integer.toString(endTicks);
    TextWriter.writeElement(out, 2, "thread", columnNames, values);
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
  

  public int getStatus() {
    // strip the two high flag bits of the status
    return statusBits & ~0xc000;
  }


  public boolean isSystem() {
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
    if ("DestroyJavaVM".equals(name)) {
      daemon = true;
      return;
    }
    daemon = parent == null || parent.length() == 0
              && getGroupName().equals("system"); 

    profilerThread = 
      "[ProfilerHelper][worker][Daemon]".equals(name) ||
      "[ProfilerHelper][native][Daemon]".equals(name) ||
      "prof listener".equals(name) ||
      "prof cpu sampling".equals(name);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
