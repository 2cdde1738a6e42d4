package com.zalnoren.profiler.dump.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.model.ProfilerStore;

import java.util.Arrays;

import org.junit.Test;

/**
 * A monitors dump (record 62) read through the agent connection: each thread with its stack and status,
 * each monitor with its owner, entry count and the threads waiting to enter it or to be notified, and the
 * deadlock found from them (threads waiting to enter monitors owned by each other).
 */
public class MonitorsDumpStreamTest {

    private static LoopbackAgent thread(LoopbackAgent agent, int id, int status) {
        agent.id(id).u16(1).id(0x201).i32(5);
        for (int i = 1; i < 256; i++) {
            agent.id(0).i32(0);   // the trace is padded to 256 frames
        }
        return agent.i32(status);
    }

    @Test(timeout = 30000)
    public void dumpHoldsThreadsMonitorsOwnersAndWaiters() throws Exception {
        // Record 62 carries the dump id 3, then the count of 3 threads that follow.
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "run")
                .threadRecord(0x301, "worker", 1000)
                .threadRecord(0x302, "blocked", 1000)
                .threadRecord(0x303, "waiter", 1000)
                .record(17).id(0x501).i32(0).id(0x101).u8(0).i32(16).i32(1000).id(0).end()
                .record(62).i32(3).i32(3);
        thread(agent, 0x301, 2);
        thread(agent, 0x302, 2);
        thread(agent, 0x303, 3);
        // Two monitors follow the threads; each is tagged 1 for an object monitor or 2 for a raw
        // monitor.
        agent.i32(2)
                // object monitor on 0x501: owned twice by worker, blocked enters, waiter waits for notify
                .u8(1).id(0x301).i32(2).i32(1).id(0x302).i32(1).id(0x303).id(0x501)
                // raw monitor owned by blocked, worker waits to enter it
                .u8(2).id(0x302).i32(1).i32(1).id(0x301).i32(0).str("agent lock").id(0x77)
                .end();
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        MonitorsDump dump = store.getFilter();
        assertSame(dump, agent.events.get(agent.events.size() - 1));
        assertEquals(3, dump.id);
        // Fetching by id with false returns the thread the thread records created, so the dump
        // must hold these same instances.
        ThreadInfo worker = store.findItem(0x301, false);
        ThreadInfo blocked = store.findItem(0x302, false);
        ThreadInfo waiter = store.findItem(0x303, false);
        assertEquals(3, dump.threads.length);
        assertSame(worker, dump.threads[0].thread);
        assertEquals(1, dump.threads[0].frames.length);   // the padding is skipped
        assertEquals("run", dump.threads[0].frames[0].method.name);
        assertEquals(3, dump.threads[2].status);

        ObjectMonitor lock = (ObjectMonitor) dump.monitors[0];
        assertEquals(0x501, lock.object.intKey);
        assertSame(worker, lock.owner);
        assertEquals(2, lock.entryCount);
        assertArrayEquals(new ThreadInfo[] {blocked}, lock.entryWaiters);
        assertArrayEquals(new ThreadInfo[] {waiter}, lock.notifyWaiters);
        RawMonitor raw = (RawMonitor) dump.monitors[1];
        assertEquals("agent lock", raw.name);
        assertEquals(0x77, raw.rawId);
        assertSame(blocked, raw.owner);
        assertEquals(0, raw.notifyWaiters.length);

        // worker and blocked wait for each other; waiter only waits for a notify
        assertEquals(Arrays.asList(worker, blocked), dump.findDeadlockedThreads());
    }

    /**
     * An empty trace still sends all 256 frames, so the loop starts at 0. After the JVMTI state
     * come the monitor object the thread waits on (0 for none) and the objects it owns.
     */
    private static LoopbackAgent extendedThread(LoopbackAgent agent, int id, int jvmtiState, int waitingOn,
            int... owned) {
        agent.id(id).u16(0);
        for (int i = 0; i < 256; i++) {
            agent.id(0).i32(0);
        }
        agent.i32(jvmtiState).id(waitingOn).i32(owned.length);
        for (int o : owned) {
            agent.id(o);
        }
        return agent;
    }

    /**
     * The order of the monitors built from the extended dump is not asserted, so they are looked
     * up by object. An AssertionError fails the test when none matches.
     */
    private static ObjectMonitor monitorOf(MonitorsDump dump, int object) {
        for (MonitorRecord m : dump.monitors) {
            if (((ObjectMonitor) m).object.intKey == object) {
                return (ObjectMonitor) m;
            }
        }
        throw new AssertionError("no monitor for " + object);
    }

    @Test(timeout = 30000)
    public void extendedThreadInfoIsFoldedIntoOneMonitorPerObject() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().extendedHeader()
                .threadRecord(0x301, "worker", 1000)
                .threadRecord(0x302, "blocked", 1000)
                .threadRecord(0x303, "waiter", 1000)
                .threadRecord(0x304, "lonely", 1000);
        // Live objects 0x501 to 0x503, each with a class id and no trace, so the monitors can name
        // their objects.
        for (int object = 0x501; object <= 0x503; object++) {
            agent.record(17).id(object).i32(0).id(0x101).u8(0).i32(16).i32(1000).id(0).end();
        }
        // Dump id 4, then 4 threads in the extended form.
        agent.record(62).i32(4).i32(4);
        extendedThread(agent, 0x301, 0x4, 0, 0x501, 0x502);  // owns two monitors
        extendedThread(agent, 0x302, 0x400, 0x501);           // JVMTI: blocked on monitor enter
        extendedThread(agent, 0x303, 0x80, 0x501);            // JVMTI: in Object.wait
        extendedThread(agent, 0x304, 0x80, 0x503);            // waits on a monitor nobody owns
        ProfilerStore store = agent.end().run();
        assertNull(agent.error);

        MonitorsDump dump = store.getFilter();
        ThreadInfo worker = store.findItem(0x301, false);
        assertEquals(4, dump.threads.length);
        assertEquals(2, dump.threads[1].status);   // JVMTI states converted
        assertEquals(3, dump.threads[2].status);
        // One monitor per object named: 0x501 and 0x502 owned by worker, and 0x503 only waited on.
        assertEquals(3, dump.monitors.length);
        ObjectMonitor lock = monitorOf(dump, 0x501);
        assertSame(worker, lock.owner);
        // Owning is reported once per object in the extended form, so the entry count is 1.
        assertEquals(1, lock.entryCount);
        assertArrayEquals(new ThreadInfo[] {store.findItem(0x302, false)}, lock.entryWaiters);
        assertArrayEquals(new ThreadInfo[] {store.findItem(0x303, false)}, lock.notifyWaiters);
        assertSame(worker, monitorOf(dump, 0x502).owner);
        assertEquals(0, monitorOf(dump, 0x502).entryWaiters.length);
        ObjectMonitor unowned = monitorOf(dump, 0x503);
        assertNull(unowned.owner);
        assertEquals(0, unowned.entryCount);
        assertEquals(1, unowned.notifyWaiters.length);
    }
}
