package com.zalnoren.profiler.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.model.ProfilerStore;

import org.junit.Test;

/**
 * The threads session (54 start, monitor events 32-36, 55 stop) read through the agent connection into
 * the thread trace, and the thread states over time computed from it: monitor enter to entered, wait to
 * waited and sleep (a wait on no object) to slept, the rest of a thread's span running.
 */
public class ThreadsStreamTest {

    private static LoopbackAgent event(LoopbackAgent agent, int type, int ticks, int object) {
        return agent.record(type).i32(ticks).id(object).id(0x301).u16(1).id(0x201).i32(7).end();
    }

    @Test(timeout = 30000)
    public void monitorEventsGiveTheThreadStatesOverTime() throws Exception {
        // Record 54 starts the session at tick 1000; record 55 stops it at 2000, so the span is
        // 1000 ticks.
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "run")
                .threadRecord(0x301, "worker", 1000)
                .threadRecord(0x302, "idle", 1000)
                // a live object (no trace) to lock on
                .record(17).id(0x501).i32(0).id(0x101).u8(0).i32(16).i32(1000).id(0).end()
                .record(54).u8(1).i32(1000).end();
        event(agent, 32, 1100, 0x501);  // enter
        event(agent, 33, 1130, 0x501);  // entered
        event(agent, 35, 1200, 0x501);  // wait
        event(agent, 36, 1500, 0x501);  // waited
        event(agent, 35, 1600, 0);      // sleep
        event(agent, 36, 1700, 0);      // slept
        agent.record(55).i32(2000).end();
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        ThreadTrace trace = store.getCursor();
        assertEquals(1000, trace.totalTicks);
        // Start, six monitor events and stop: 8 events, with enter at 1 and entered at 2.
        assertEquals(8, trace.events.size());
        MonitorEvent entered = (MonitorEvent) trace.events.get(2);
        assertEquals(33, entered.type);
        assertEquals(0x501, entered.object.intKey);
        assertEquals("worker", entered.detail.thread.name);
        assertEquals("run", entered.detail.frames[0].method.name);
        MonitorEvent slept = (MonitorEvent) trace.events.get(6);
        // The wait end on no object (sent as 36) is stored as type 38.
        assertEquals(38, slept.type);
        assertNull(slept.object);
        assertEquals(55, ((MonitorEvent) trace.events.get(7)).type);

        ThreadInfo worker = store.findItem(0x301, false);
        ThreadInfo idle = store.findItem(0x302, false);
        assertSame(worker, entered.detail.thread);
        SampleCounts[] times = trace.computeTimes(new ThreadInfo[] {worker, idle}, 1000, 2000);
        assertEquals(30, times[0].user);      // enter 1100 .. entered 1130
        assertEquals(300, times[0].blocked);  // wait 1200 .. waited 1500
        assertEquals(100, times[0].waited);   // sleep 1600 .. slept 1700
        // Running is what is left of the span: 1000 - 30 - 300 - 100 = 570.
        assertEquals(570, times[0].cpu);
        assertEquals(1000, times[1].cpu);     // no events: running all along
        assertEquals(0, times[1].user + times[1].blocked + times[1].waited);
    }
}
