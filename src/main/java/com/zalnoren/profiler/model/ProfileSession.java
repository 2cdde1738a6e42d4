/*
 * Full session contract that adds mutation and indexed lookup to SessionBase. It finds ThreadInfo,
 * LoaderInfo, ClassInfo, MethodRef and FrameInfo entries by integer index or id, and it creates,
 * removes and moves heap entries by object id. It attaches the analysis components, namely the
 * memory, CPU-sampling, call-tree timing, thread-trace, VM-session, heap-dump and monitor-dump
 * components, and it offers size queries, reset and compact. The type of the setter parameters
 * matches the return type of getters that carry different names, so a maintainer has to follow
 * types rather than names to pair them.
 */
package com.zalnoren.profiler.model;

import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.heap.HeapSnapshot;
import com.zalnoren.profiler.heap.StackTrace;
import com.zalnoren.profiler.events.ThreadTrace;

import com.zalnoren.profiler.records.AgentHeader;

public interface ProfileSession extends SessionBase {


    public void addSink(AgentHeader record);

    public Object getLock();

    /**
     * findItem, findNode, getFrame and findThread take a create flag next to the id, while the
     * plain index getters such as getItem, getNode, getFrameAt and getThreadAt do not.
     */
    public ThreadInfo findItem(int index, boolean create);

    public ThreadInfo getItem(int index);

    public ThreadInfo getNode(int index);

    public LoaderInfo findNode(int index, boolean create);

    public LoaderInfo findByKind(HeapObject loader);

    public ClassInfo getFrame(int id, boolean create);

    public ClassInfo getFrameAt(int index);

    public ClassInfo getThread(int index);

    public MethodRef findThread(int id, boolean create);

    public MethodRef getThreadAt(int index);

    public FrameInfo getSlot(MethodRef parent, int frameId);

    /**
     * Takes and returns a StackTrace; the interface does not say whether the result is the same
     * object.
     */
    public StackTrace normalize(StackTrace trace);


    public HeapObject createEntry(int time, int classId, int size);

    public void setRange(int start, int end);

    public void removeItem(int objectId);

    public void moveItem(int objectId, int rootId);

    public void removeFrame(int frameId);

    /**
     * Setter and getter pairs share a type but not a name: MemorySession matches getBuffer and
     * getIndex, CpuSampleSession matches getRegistry and getVisitor, SessionCpuTime matches
     * getOptions and getSource, ThreadTrace matches getCursor and getCounters, VmSession matches
     * getSink and getAnnotations, HeapDump matches getSettings and MonitorsDump matches getFilter.
     */
    public void setMarker(MemorySession buffer);

    public void setFilter(CpuSampleSession source, boolean smart);

    public void setOptions(SessionCpuTime table, boolean reg);

    public void setTimeCollector(ThreadTrace snapshot);

    public void setConfig(VmSession sink);

    public void setDump(HeapDump buffer);

    public void setDumpSource(MonitorsDump snapshot);

    /**
     * HeapSnapshot and RealTimeSession (from getTable) have getters here but no setter.
     */
    public HeapSnapshot getSnapshot();

    public MemorySession getBuffer();

    public RealTimeSession getTable();

    public CpuSampleSession getRegistry();

    public SessionCpuTime getOptions();

    public ThreadTrace getCursor();

    public VmSession getSink();

    public void reset();

    public int size();

    public int count();

    public int capacity();

    public boolean isEmpty();

    public void compact();

    /**
     * @return the items
     */
    MethodRef[] getItems();

    /**
     * @param items the items to set
     */
    void setItems(MethodRef[] items);

    /**
     * @return the frames
     */
    MethodRef[] getFrames();

    /**
     * @param frames the frames to set
     */
    void setFrames(MethodRef[] frames);

    /**
     * @return the first
     */
    MethodRef getFirst();

    /**
     * @param first the first to set
     */
    void setFirst(MethodRef first);

    /**
     * @return the last
     */
    MethodRef getLast();

    /**
     * @param last the last to set
     */
    void setLast(MethodRef last);

    /**
     * @return the current
     */
    MethodRef getCurrent();

    /**
     * @param current the current to set
     */
    void setCurrent(MethodRef current);


}
