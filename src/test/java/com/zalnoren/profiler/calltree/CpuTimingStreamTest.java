package com.zalnoren.profiler.calltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.model.ProfilerStore;

import org.junit.Test;

/**
 * CPU timing records (52 start, 28 one call each, sent as the call returns, 53 stop) read through the agent
 * connection into the thread's call tree and the per-method hot spots.
 */
public class CpuTimingStreamTest {

    /**
     * Record 28 for thread 0x301 holds the call depth (1 is the root), the method id and the
     * call's time.
     */
    private static LoopbackAgent call(LoopbackAgent agent, int depth, int method, int time) {
        return agent.record(28).id(0x301).u8(depth).id(method).i32(time).end();
    }

    @Test(timeout = 30000)
    public void repeatedCallsMergeIntoOneNodePerCallPath() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header()
                .classRecord(0x101, "demo/Main", 16, 0x201, "main", 0x202, "work", 0x203, "idle")
                .threadRecord(0x301, "worker", 1000)
                .record(52).u8(1).i32(1000).u8(0).end();
        call(agent, 2, 0x202, 10);   // main -> work
        call(agent, 2, 0x202, 10);   // main -> work
        // A callee's record comes before its caller's, so main's 50 already covers the two work
        // calls of 10.
        call(agent, 1, 0x201, 50);   // main returns
        call(agent, 2, 0x203, 4);    // main -> idle
        call(agent, 2, 0x202, 5);    // main -> work
        call(agent, 1, 0x201, 20);   // main returns
        agent.record(53).i32(2000).i32(70).end(); // stop, 70 ms real time
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        SessionCpuTime session = store.getOptions();
        ThreadNode thread = (ThreadNode) session.getThreadEntries().nextElement();
        MethodNode[] roots = thread.getNodes();
        assertEquals(1, roots.length);
        MethodNode main = roots[0];
        assertEquals("main", main.stats.method.name);
        assertEquals(2, main.invCount);
        // 70 = 50 + 20: both main returns add into one root node.
        assertEquals(70, main.totalTime);
        MethodNode[] children = main.getChildren();
        assertEquals(2, children.length);
        MethodNode work = "work".equals(children[0].stats.method.name) ? children[0] : children[1];
        MethodNode idle = work == children[0] ? children[1] : children[0];
        assertEquals(3, work.invCount);
        // 25 = 10 + 10 + 5: the work calls under both main calls share one node.
        assertEquals(25, work.totalTime);
        assertEquals(1, idle.invCount);
        assertEquals(4, idle.totalTime);

        // hot spots: own time is the total less the callees' time
        assertEquals(2, main.stats.invCount);
        assertEquals(70, main.stats.totalTime);
        // 41 = 70 less the callees' 25 and 4.
        assertEquals(41, main.stats.ownTime);
        assertEquals(25, work.stats.ownTime);
        assertEquals(70, thread.totalTime);
        assertEquals(70, session.callCount);
    }
}
