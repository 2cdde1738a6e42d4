package com.zalnoren.profiler.dump.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.model.ProfilerStore;

import java.util.Collections;

import org.junit.Test;

/**
 * A heap dump (record 60, JVMTI layout) read through the agent connection: class object with its static
 * reference, instances with their reference fields, an object array, a Java frame root and a JNI global
 * root; the references resolved both ways and the objects grouped by class with their sizes.
 */
public class HeapDumpStreamTest {

    /** Objects: A, B, C of demo.Node (16 bytes; A.next = B, B.next = A, C.next = B), D = Node[] {A, C}. */
    public static final int A = 0x501, B = 0x502, D = 0x503, C = 0x504;

    /**
     * Writes one instance sub-record (33) of class 0x101 with 8 bytes of field values: the next
     * reference, then the int value, in the order of the class's instance fields.
     */
    private static LoopbackAgent node(LoopbackAgent agent, int id, int next, int value) {
        return agent.u8(33).id(id).id(0x101).i32(8).id(next).i32(value);
    }

    /** Sends the dump through the connection and returns the profile data holding it. */
    public static ProfilerStore dumpThroughConnection(LoopbackAgent agent) throws Exception {
        agent.header()
                .record(1).id(0x101).str("demo/Node").str("demo/Node.java").id(0).id(0).i32(0).i32(16)
                .i32(1).id(0x201).str("run").str("()V")
                .i32(2).u8(2).str("ROOT").u8(10).str("COUNT")     // static fields
                .i32(2).u8(2).str("next").u8(10).str("value")     // instance fields
                .i32(0).end()
                .classRecord(0x102, "[Ldemo/Node;", 0)
                .threadRecord(0x301, "worker", 1000)
                .record(60).i32(7)
                .i32(1).id(0x301).u16(1).id(0x201).i32(12);       // one trace
        for (int i = 1; i < 256; i++) {
            agent.id(0).i32(0);                                   // JVMTI: trace padded to 256 frames
        }
        // The second 7 is the sub-record count (class object, three nodes, the array and two
        // roots); the 7 after record 60 was the dump id.
        agent.i32(7)
                .u8(32).id(0x101).i32(8).id(A).i32(42);           // class object: ROOT = A, COUNT
        node(agent, A, B, 1);
        node(agent, B, A, 2);
        node(agent, C, B, 3);
        // The object array uses the array class 0x102: length 2, then its elements A and C, so A
        // and C are D's only out-references.
        agent.u8(34).id(D).id(0x102).i32(2).id(A).id(C)
                .u8(3).id(D).id(0x102).i32(0).id(0x301).i32(0)    // Java frame root: frame 0 of worker
                .u8(1).id(C).id(0x101).i32(0).id(9)               // JNI global root, ref index 9
                .end();
        return agent.run();
    }

    @Test(timeout = 30000)
    public void dumpHoldsObjectsArraysClassObjectsAndRoots() throws Exception {
        LoopbackAgent agent = new LoopbackAgent();
        ProfilerStore store = dumpThroughConnection(agent);
        assertNull(agent.error);

        // The store's getSettings returns the dump just read, which is also the last event handed
        // to the agent.
        HeapDump dump = store.getSettings();
        assertSame(dump, agent.events.get(agent.events.size() - 1));
        assertEquals(7, dump.id);
        ObjectRecord a = dump.getInstance(A), b = dump.getInstance(B), c = dump.getInstance(C);
        ObjectArray d = (ObjectArray) dump.getInstance(D);
        // Only A, B, C and D count as instances; the class object is kept apart and fetched with
        // getClass.
        assertEquals(4, Collections.list(dump.getInstances()).size());
        assertEquals(16, a.getByteSize());
        assertEquals(2, d.length);
        assertEquals(24, d.getByteSize());   // 12 + 2 x 4
        // references: fields and elements out, the referring records back
        assertSame(b, a.outRefs[0]);
        assertEquals("next", a.getReferenceLabel(b));
        assertSame(a, d.outRefs[0]);
        assertSame(c, d.outRefs[1]);
        assertEquals(2, b.references.size());   // from A and C
        assertTrue(b.references.contains(c));

        ClassObject node = dump.getClass(0x101);
        assertEquals("demo.Node", node.classInfo.getName2());
        assertSame(a, node.outRefs[0]);
        assertEquals("ROOT", node.getReferenceLabel(a));

        // D's only referrer is the Java frame root, so index 0 holds it.
        HeapRootJavaFrame frameRoot = (HeapRootJavaFrame) d.references.get(0);
        assertSame(d, frameRoot.outRefs[0]);
        assertEquals("worker", frameRoot.thread.thread.name);
        assertEquals("run", frameRoot.thread.frames[frameRoot.frameIndex].method.name);
        // roots are resolved after the objects: C is referred to by D, then by the JNI global root
        assertSame(d, c.references.get(0));
        HeapRootJniGlobal global = (HeapRootJniGlobal) c.references.get(1);
        assertEquals(9, global.refIndex);

        // objects grouped by class: 3 nodes of 16 bytes, 1 array of 24
        assertEquals(2, dump.getInfoClassCount());
        // Three Node instances at 16 bytes each give the 48 below.
        assertEquals(3, dump.getInfo(a.classInfo, false).frames.size());
        assertEquals(48, dump.getInfo(a.classInfo, false).totalSize);
        assertEquals(24, dump.getInfo(d.classInfo, true).totalSize);
        assertEquals(4, dump.traceCount);
        assertEquals(72, dump.subRecordCount);
    }
}
