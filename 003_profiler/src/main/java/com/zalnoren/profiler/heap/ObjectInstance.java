/*
 * Represents one heap object seen by the profiler and moves it between three forms: records read
 * from a live DataChannel, a DataInputStream/DataOutputStream snapshot format, and printed text or
 * XML rows. The static readers take the profile's lock and then resolve ids through either the
 * profile's heap or its MemorySession, chosen by the type argument and by whether a session
 * exists. findOrCreate re-registers an object that already has a trace: it removes it from the
 * session and from its class entry, lets readFields overwrite class, size and trace, and then adds
 * it back. The move, free, mark and unmark handlers read ids from the channel and apply the same
 * change to the heap and, when present, to the session.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.core.tree.AbstractNode;
import com.zalnoren.profiler.data.Collectible;
import com.zalnoren.profiler.data.FrameData;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable2;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.data.classinfo.CallSite;
import com.zalnoren.profiler.classinfo.ClassInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ObjectInstance extends AbstractNode
    implements Collectible, FrameData, Printable2 {
  /**
   * Starts at -1 and is set by readFields or readState; dumpDetailed prints -1 as the
   * unknown-schema message.
   */
  public int schemaId;
  public ClassInfo classInfo;
  public boolean isArray;
  public int size;
  /**
   * Allocation trace, or null when none was read; the trace getters then return the unknown-trace
   * message, and getTraceLine returns -1.
   */
  public MemCallTarget trace;
  public boolean isMarked;
  /**
   * Set from the first int of a channel record by readFields; writeFields does not write it.
   */
  int ordinal;

  public ObjectInstance(int id) {
    super(id);
    schemaId = -1;
  }

  /**
   * When ignoreInLive is true, resolveObject gets 1 instead of 0 and the memory session is left
   * untouched, so only the fields are read.
   */
  public static ObjectInstance findOrCreate(DataChannel in,
      ProfileData profile, boolean ignoreInLive) {
    synchronized (profile.getLock()) {
      final ObjectInstance obj =
          profile.resolveObject(in.readId(), 0, ignoreInLive ? 1 : 0);
      final MemorySession memory = profile.getMemorySession();
      // An object that already has a trace is registered in the session, so it is removed while
      // its old class and thread are still in place, before readFields replaces them.
      if (!ignoreInLive && obj.trace != null) {
        memory.removeObject(obj);
        if (obj.classInfo != null) {
          final boolean fromRoot = (obj.trace == null) ? true :
              obj.trace.thread.isSystemThread();
          memory.getOrCreateClassEntry(obj.classInfo, obj.isArray).removeObject(obj,
              fromRoot);
        }
      }
      obj.readFields(in, profile);
      if (!ignoreInLive) {
        memory.addObject(obj);
      }
      return obj;
    }
  }

  /**
   * Reads one id from the channel and resolves it with the same rules as lookup.
   */
  public static ObjectInstance resolve(DataChannel in, ProfileData profile, int type) {
    return lookup(profile, in.readId(), type);
  }

  /**
   * Type 1, or a missing session, reads from the heap; any other type reads the session's live
   * objects.
   */
  public static ObjectInstance lookup(ProfileData profile, int id, int type) {
    synchronized (profile.getLock()) {
      final MemorySession memory = profile.getMemorySession();
      if (type == 1 || memory == null) {
        return profile.getHeap().getObject(id);
      }
      return memory.getLiveObject(id);
    }
  }

  public static ObjectInstance readObject(DataInputStream in, int version,
      ProfileData profile, int type) {
    synchronized (profile.getLock()) {
      final ObjectInstance obj = readObjectRef(in, version, profile, type);
      obj.readState(in, version, profile);
      return obj;
    }
  }

  /**
   * Checked IOExceptions from the stream are rethrown unchanged through sneakyThrow, so callers
   * need no throws clause.
   */
  public static ObjectInstance readObjectRef(DataInputStream in, int version,
      ProfileData profile, int type) {
    try {
      final int id = in.readInt();
      return readObjectById(in, version, profile, id, type);
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * The layout is id then call id, as written by writeTo; an id of 0 is a null reference and
   * consumes no call id, which matches writeRef writing a single 0.
   */
  public static ObjectInstance readObjectById(DataInputStream in, int version,
      ProfileData profile, int id, int type) {
    try {
      synchronized (profile.getLock()) {
        if (id == 0) {
          return null;
        }
        final int callId = in.readInt();
        final MemorySession memory = profile.getMemorySession();
        // Type 2 needs a session; without one the result is null, and the call id has already been
        // consumed from the stream.
        if (memory == null && type == 2) {
          return null;
        }
        // With call id 0 the object is created in the heap (type 1 or no session) or in the
        // session's temporary store; the create flag is false only for type 2.
        if (callId == 0) {
          if (type == 1 || memory == null) {
            return profile.getHeap().getOrCreateObject(id, type != 2);
          }
          return memory.getOrCreateTempObject(id, type != 2);
        }
        return profile.resolveObject(callId, id, type);
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * A null reference is written as one int 0, which readObjectById reads back as null.
   */
  public static void writeRef(DataOutputStream out, ObjectInstance obj)
     throws IOException {
    if (obj == null) {
      out.writeInt(0);
    } else {
      obj.writeTo(out);
    }
  }

  /**
   * Writes the id and call id pair that readObjectById expects.
   */
  @Override
  public void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(this.id);
    out.writeInt(this.callId);
  }

  /**
   * All four values are read from the channel in a fixed order before the lock is taken; the
   * session is updated only while it is active, and the heap is always updated.
   */
  public static void moveObject(DataChannel in, ProfileData profile) {
    final int callId1 = in.readInt();
    final int id1 = in.readId();
    final int callId2 = in.readInt();
    final int id2 = in.readId();
    synchronized (profile.getLock()) {
      final MemorySession memory = profile.getMemorySession();
      if (memory != null && memory.isActive()) {
        memory.setGroupAt(id1, callId1, id2, callId2);
      }
      profile.getHeap().setGroupAt(profile, id1, callId1, id2, callId2);
    }
  }

  /**
   * Both ids are read before locking; the session is updated only while it is active, and the heap
   * is always updated.
   */
  public static void freeObject(DataChannel in, ProfileData profile) {
    final int prevId = in.readId();
    final int id = in.readId();
    synchronized (profile.getLock()) {
      final MemorySession memory = profile.getMemorySession();
      if (memory != null && memory.isActive()) {
        memory.moveObject(prevId, id);
      }
      profile.getHeap().moveObject(profile, prevId, id);
    }
  }

  /**
   * Unlike the move handlers, this one updates the session whenever one exists, whether or not it
   * is active.
   */
  public static void markObject(DataChannel in, ProfileData profile) {
    final int id = in.readId();
    synchronized (profile.getLock()) {
      final MemorySession memory = profile.getMemorySession();
      if (memory != null) {
        memory.freeObject(id);
      }
      profile.getHeap().freeObject(profile, id);
    }
  }

  /**
   * Frees every object in the group named by the call id, in both the session and the heap.
   */
  public static void unmarkObject(DataChannel in, ProfileData profile) {
    final int callId = in.readInt();
    synchronized (profile.getLock()) {
      final MemorySession memory = profile.getMemorySession();
      if (memory != null) {
        memory.freeObjectsByGroup(callId);
      }
      profile.getHeap().freeObjectsByGroup(profile, callId);
    }
  }

  /**
   * Record order is ordinal, class id, type byte, size, schema id, then the trace; reading in any
   * other order would misalign every later field.
   */
  private void readFields(DataChannel in, ProfileData profile) {
    this.ordinal = in.readInt();
    int id = in.readId();

    final byte type = in.readByte();
    // Type bytes 4 through 11 pick the class info by that byte and always mark an array; the class
    // id read above is then not used.
    if (type >= 4 && type <= 11) {
      this.classInfo = profile.getClassInfo(type);
      this.isArray = true;
    } else {
      this.classInfo = profile.resolveClass(id, false);
      // In instrumented mode array-ness comes from the class name, so a name ending in "]" gives
      // true and a null or empty name gives false; otherwise only type 2 sets isArray, and other
      // types leave it as it was.
      if (profile.getSettings().instrumented) {
        this.isArray = this.classInfo.className == null ? false :
            this.classInfo.className.length() > 0 &&
            this.classInfo.className.charAt(this.classInfo.className.length() - 1) == ']';
      } else if (type == 2) {
        this.isArray = true;
      }
    }

    this.size = in.readInt();
    this.schemaId = in.readInt();

    MemCallTarget trace = MemCallTarget.readTrace(in, profile);
    if (trace != null) {
      // Cut the allocator frame and the constructor frames of the
      // allocated class off the top of the trace.
      if (profile.getSettings().instrumented && trace.frames.length > 0 &&
          trace.frames[0].method == profile.getAllocatorMethod()) {
        // skipFrames stops at the first frame after a run of frames declared by this object's
        // class; for example, frames [allocator, Foo.<init>, Foo.<init>, caller] with class Foo
        // give skipFrames 3, so only the caller frame is kept.
        boolean inCtor = false;
        int skipFrames;
        for (skipFrames = 0; skipFrames < trace.frames.length; skipFrames++) {
          if (trace.frames[skipFrames].method.declaringClass == this.classInfo) {
            inCtor = true;
          } else if (inCtor) {
            break;
          }
        }
        // If no frame belongs to the class, the trace is kept whole; if every frame from the first
        // match to the end belongs to it, the result has no frames.
        if (inCtor) {
          final CallSite[] sites = new CallSite[trace.frames.length - skipFrames];
          System.arraycopy(trace.frames, skipFrames, sites, 0, sites.length);
          trace = new MemCallTarget(trace.thread, sites);
        }
      }
      // A null trace leaves any earlier trace in place.
      this.trace = trace;
    }
  }

  /**
   * Reads the fields in the order writeFields writes them after the id and call id pair; a class
   * id of 0 leaves classInfo unchanged.
   */
  private void readState(DataInputStream in, int version, ProfileData profile) {
    try {
      final int id = in.readInt();
      if (id != 0) {
        this.classInfo = profile.getClassInfo(id);
      }
      this.isArray = in.readBoolean();
      this.size =                 in.readInt();
      this.schemaId =             in.readInt();
      this.trace = MemCallTarget.readRef(in, version, profile);
      this.isMarked =             in.readBoolean();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * The id and call id pair comes first, so readObject can resolve the object through
   * readObjectRef before readState reads the rest; a null class is written as 0.
   */
  public void writeFields(DataOutputStream out)
      throws IOException {
    writeTo(out);
    out.writeInt((this.classInfo == null) ? 0 : this.classInfo.id);
    out.writeBoolean(this.isArray);
    out.writeInt(this.size);
    out.writeInt(this.schemaId);
    MemCallTarget.writeRef(out, this.trace);
    out.writeBoolean(this.isMarked);
  }

  @Override
  public void dump(PrintStream out, PrintOptions options) {
  }

  /**
   * Values must be filled in fieldNames order; schemaId goes under the "timestamp" attribute, and
   * the trace is dumped inside the element.
   */
  void dumpDetailed(PrintStream out, String tag, PrintOptions options) {
    final String[] values = new String[fieldNames.length];
    int i = 0;

    values[i++] = ProfilerUtils.toUnsignedString(this.id);
    values[i++] = (this.classInfo == null) ? null
        : ProfilerUtils.toUnsignedString(this.classInfo.id);
    values[i++] = (this.schemaId == -1) ? NLSMessages.schemaUnknown :
        Integer.toString(this.schemaId);
    values[i++] = Integer.toString(this.size);
    values[i++] = Boolean.toString(this.isArray);
    values[i++] = Boolean.toString(this.isMarked);

    XmlWriter.writeElementStart(out, 2, tag, fieldNames, values);
    if (this.trace != null) {
      this.trace.dump(out, options);
    }
    XmlWriter.writeEndTag(out, 2, tag);
  }

  @Override
  public void printRow(PrintStream out, PrintOptions options) {
    // Objects traced from a system thread are left out unless includeSystem is set.
    if (!options.includeSystem && this.trace != null && this.trace.thread.isSystemThread()) {
      return;
    }
    out.print(getDisplayName());
    out.print(options.separator);
    out.print(this.size);
    out.print(options.separator);
    out.print(this.id);
    out.print(options.separator);
    out.print(this.schemaId);
    if (trace != null) {
      out.print(options.separator);
      out.print(this.trace.getThreadName());
      out.print(options.separator);
      out.print(this.trace.formatFrames(0, true));
    } else {
      out.print(options.separator);
      out.print(options.separator);
    }
    out.print(options.separator);
    out.print(this.isMarked);
    out.print(options.separator);
    // The last column is true when the call id is 0.
    out.print(this.callId == 0);
    out.println();
  }

  @Override
  public String getClassName() {
    return this.classInfo == null ? NLSMessages.unknownClass : this.classInfo.getPackageName();
  }

  @Override
  public String getSimpleClassName() {
    return this.classInfo == null ? NLSMessages.unknownClass : this.classInfo.getSimpleName();
  }

  @Override
  public String getPackageName() {
    return this.classInfo == null ? NLSMessages.unknownClass : this.classInfo.getSourceFile();
  }

  @Override
  public boolean isArrayType() {
    return this.classInfo != null && this.classInfo.isPrimitive();
  }

  /**
   * The trace getters all delegate to the trace and fall back to the unknown-trace message when it
   * is null.
   */
  @Override
  public String getTraceClass() {
    return this.trace == null ? NLSMessages.unknownTrace : this.trace.getTraceClass();
  }

  @Override
  public String getTraceMethod() {
    return this.trace == null ? NLSMessages.unknownTrace : this.trace.getTraceMethod();
  }

  @Override
  public int getTraceLine() {
    return this.trace == null ? -1 : this.trace.getTraceLine();
  }

  @Override
  public String getTraceFile() {
    return this.trace == null ? NLSMessages.unknownTrace : this.trace.getTraceFile();
  }

  @Override
  public String getTraceSignature() {
    return this.trace == null ? NLSMessages.unknownTrace : this.trace.getTraceSignature();
  }

  @Override
  public String getTraceDescriptor() {
    return this.trace == null ? NLSMessages.unknownTrace : this.trace.getTraceDescriptor();
  }

  @Override
  public String toString() {
    return formatWithId(true);
  }

  /**
   * toString passes true, giving the qualified class name combined with the id.
   */
  public String formatWithId(boolean adjustPatterns) {
    return Signatures.formatObjectId(formatClassName(adjustPatterns), this.id);
  }

  public String getDisplayName() {
    return formatClassName(true);
  }

  /**
   * adjustPatterns chooses the qualified or the simple name from the class info, and both forms
   * receive isArray.
   */
  public String formatClassName(boolean adjustPatterns) {
    if (this.classInfo == null) {
      return NLSMessages.unknownClass;
    }
    return adjustPatterns ? this.classInfo.qualifiedNameFor(this.isArray) :
        this.classInfo.simpleNameFor(this.isArray);
  }

  public String getTraceThread() {
    return this.trace == null ? NLSMessages.unknownTrace : this.trace.getThreadName();
  }

  public String getTraceFrames(boolean adjustPatterns) {
    return this.trace == null ? NLSMessages.unknownTrace :
        this.trace.formatFrames(0, adjustPatterns);
  }

  // Rethrows checked exceptions unchanged without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates; the declared
    // return type lets callers write throw sneakyThrow(ex).
    throw (T) thrown;
  }

  /**
   * Attribute names for dumpDetailed, in the order the values are filled; the "timestamp" slot
   * holds schemaId.
   */
  private static final String[] fieldNames = {
      "id", "class", "timestamp", "size", "isArray", "isMarked"
  };

}
