package com.zalnoren.profiler.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.model.ProfilerStore;

import org.junit.Test;

/**
 * Class loader names (record 96, the agent's answer to command 96; 97 when it can't name the loader) read into
 * the loaders that class records name: a bundle loader's framework prefix is stripped and the loader counts as a
 * bundle (kind 2, what the bundle views list), a second bundle of the same name is numbered, any other loader
 * keeps its name (kind 1), and a failure leaves the loader unnamed. The memory that a bundle's methods
 * allocated is charged to it as the bundles view reads it: count the bytes, index the instances.
 */
public class ClassLoaderRecordTest {

    @Test(timeout = 30000)
    public void bundleLoadersAreTakenFromTheirFrameworksNamesAndChargedTheirMemory() throws Exception {
        LoopbackAgent agent = new LoopbackAgent().header();
        for (int i = 0; i < 4; i++) {
            // Four classes, each naming its own loader 0x601 + i; the loaders get keys 1 to 4 in
            // this order.
            agent.record(1).id(0x101 + i).str("demo/C" + i).str("C.java").id(0x601 + i).id(0).i32(0).i32(16)
                .i32(1).id(0x201 + i).str("work").str("()V").i32(0).i32(0).end();
        }
        // keys 1..4: the plug-in's keys of the loaders (in the order the classes named them), which it sends in
        // command 96 and the answer gives back
        agent.record(96).id(0x601).i32(1).str("EclipseClassLoader for org.demo.a").end();
        agent.record(96).id(0x602).i32(2).str("FelixClassLoader for org.demo.a").end();
        agent.record(96).id(0x603).i32(3).str("jdk.internal.loader.ClassLoaders$AppClassLoader@1b6d3586").end();
        // Record 97 is the failure answer for loader key 4.
        agent.record(97).id(0x604).i32(4).u8(6).end();
        agent.threadRecord(0x301, "worker", 1000).record(48).u8(1).i32(1000).end();
        for (int object = 0x501; object <= 0x502; object++) {
            // Two 24-byte objects of demo/C0, allocated in method 0x201 of that class, so both are
            // charged to bundle loader 1.
            agent.record(16).id(object).i32(0).id(0x101).u8(0).i32(24).i32(1100).id(0x301).u16(1).id(0x201).i32(3).end();
        }
        agent.record(49).i32(2000).end();
        ProfilerStore store = agent.run();
        assertNull(agent.error);

        // The loader is fetched by its key.
        LoaderInfo bundle = store.getValueAt(1);
        assertEquals(2, bundle.kind);
        assertEquals("org.demo.a", bundle.name);
        // 2 x 24 = 48 bytes over 2 instances.
        assertEquals(48, bundle.count);
        assertEquals(2, bundle.index);
        // The second bundle with the same stripped name gets the suffix " (2)".
        assertEquals("org.demo.a (2)", store.getValueAt(2).name);
        assertEquals(2, store.getValueAt(2).kind);
        assertEquals(1, store.getValueAt(3).kind);
        assertEquals("jdk.internal.loader.ClassLoaders$AppClassLoader@1b6d3586", store.getValueAt(3).name);
        assertNull(store.getValueAt(4).name);
        // A loader whose name could not be read keeps a null name and flags of -1.
        assertEquals(-1, store.getValueAt(4).flags);
    }
}
