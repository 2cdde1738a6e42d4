/*
 * Read-side session contract. It gives the AgentHeader root, a payload, version, depth and flags,
 * and enumerations of keys, names and entries. It looks up ThreadInfo by position, LoaderInfo by
 * index or string key, ClassInfo by string and MethodRef by int, and it has typed getters for the
 * attached components. setEnabled is the only method that changes state.
 */
package com.zalnoren.profiler.model;

import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.vm.VmSnapshot;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.records.AgentHeader;

import java.util.Enumeration;

public interface SessionBase {


    public AgentHeader getRoot();

    public Object getPayload();

    public void setEnabled(boolean enabled);

    public int getVersion();

    /**
     * getKeys, getNames and getEntries return raw Enumerations, so callers must cast each element,
     * and this interface does not fix the element types.
     */
    public Enumeration getKeys();

    /**
     * The array is sorted, while getElementAt fetches one item by position; the two need not use
     * the same order.
     */
    public ThreadInfo[] getSortedItems(boolean exists);

    /**
     * Returns the item from specified position.
     */
    public ThreadInfo getElementAt(int i);

    public int getDepth();

    public Enumeration getNames();

    /**
     * LoaderInfo is reachable by integer index here or by string key through getValue.
     */
    public LoaderInfo getValueAt(int index);

    public LoaderInfo getValue(String key);

    public int getFlags();

    public Enumeration getEntries();

    public ClassInfo getEntry(String profileObject);

    public MethodRef getRecord(int element);

    /**
     * @return the stats
     */
    VmSnapshot getStats();

    /**
     * @return the settings
     */
    HeapDump getSettings();

    /**
     * @return the filter
     */
    MonitorsDump getFilter();

    /**
     * @return the index
     */
    MemorySession getIndex();

    /**
     * @return the samples
     */
    RealTimeSession getSamples();

    /**
     * @return the visitor
     */
    CpuSampleSession getVisitor();

    /**
     * @return the source
     */
    SessionCpuTime getSource();

    /**
     * @return the counters
     */
    ThreadTrace getCounters();

    /**
     * @return the annotations
     */
    VmSession getAnnotations();

}
