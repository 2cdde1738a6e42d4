package com.zalnoren.profiler.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.model.ProfilerStore;

import org.junit.Test;

/**
 * The VM session (56 start, 57 stop) read through the agent connection: its sampler takes one point a
 * second from the profile data (threads, classes, the VM values of record 8) and the session keeps the
 * cumulative GC and CPU times as per-second deltas (tenths, capped at 99) with the running totals.
 */
public class VmSessionStreamTest {

    @Test(timeout = 30000)
    public void sampledPointsBecomeDeltasOfTheVmValues() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16)
                .classRecord(0x102, "demo/Gone", 16)
                .threadRecord(0x301, "worker", 1000)
                .record(8).i32(250).i32(1500).end()   // VM values: GC activity, CPU time
                .record(56).u8(1).i32(2000).end()
                .pause(1500)                          // first point at ~1 s
                .record(2).id(0x102).end()            // class unloaded
                .record(8).i32(300).i32(1700).end()
                .pause(1000)                          // second point at ~2 s
                .record(57).i32(4500).end();
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        VmSession session = store.getSink();
        // The start ticks of record 56; total 2500 = 4500 at record 57 minus 2000.
        assertEquals(2000, session.startTicks);
        assertEquals(2500, session.totalTicks);
        // the zero point at the start, then one sampled point a second
        assertEquals(3, session.pointCount);
        // points[0] is the zero point at the start.
        VmPoint first = session.points[1];
        VmPoint second = session.points[2];
        assertSame(second, agent.events.get(agent.events.size() - 2)); // each point goes to the listener
        assertEquals(1, first.getValue(VmPoint.THREADS));
        // Both announced classes are loaded at the first point.
        assertEquals(2, first.getValue(VmPoint.LOADED_CLASSES));
        assertEquals(99, first.getValue(VmPoint.CPU_TIME));        // 1500 ms: 150, capped
        // 250 ms of GC in tenths: 25.
        assertEquals(25, first.getValue(VmPoint.GC_TIME));
        assertEquals(-1, first.getValue(VmPoint.LIVE_BYTES));      // no memory session
        // One class is left loaded after demo/Gone is unloaded.
        assertEquals(1, second.getValue(VmPoint.LOADED_CLASSES));
        assertEquals(1, second.getValue(VmPoint.UNLOADED_CLASSES));
        assertEquals(20, second.getValue(VmPoint.CPU_TIME));       // (1700 - 1500) / 10
        // (300 - 250) / 10.
        assertEquals(5, second.getValue(VmPoint.GC_TIME));
        assertEquals(1700, session.totalCpuTime);
        assertEquals(300, session.totalGcTime);
        assertEquals(1, session.totalUnloadedClasses);
        assertEquals(100, session.peakValues[VmPoint.CPU_TIME]);
        assertEquals(30, session.peakValues[VmPoint.GC_TIME]);
    }
}
