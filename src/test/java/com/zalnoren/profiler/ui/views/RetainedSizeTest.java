package com.zalnoren.profiler.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.comm.LoopbackAgent;
import com.zalnoren.profiler.dump.heap.ClassRootGroup;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.heap.HeapDumpStreamTest;
import com.zalnoren.profiler.dump.heap.ObjectArray;
import com.zalnoren.profiler.dump.heap.ObjectRecord;

import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The retained size the heap dump view computes for an object (HeapDumpView.retainedSizeOf, run by
 * RetainedSizeJob): the bytes of every object reachable from it through references, each counted once, so a
 * cycle ends the walk; a cancelled monitor stops it.
 */
public class RetainedSizeTest {

    /**
     * What the workbench has when the view is used: a display on the UI thread and the plug-in object (the
     * images looked up while HeapDumpView loads come from the plug-in's image registry).
     */
    @BeforeClass
    public static void loadView() throws Exception {
        // Creates the display on this thread, which then serves as the view's UI thread.
        Display.getDefault();
        // The plug-in object is made only if no earlier test made one.
        if (ProfilerUIPlugin.getInstance() == null) {
            new ProfilerUIPlugin();
        }
        // Loading the class runs its static setup, which looks up images. That setup needs the
        // display and the plug-in object above.
        Class.forName(HeapDumpView.class.getName());
    }

    @Test(timeout = 30000)
    public void retainedSizeCountsEveryReachableObjectOnce() throws Exception {
        LoopbackAgent agent = new LoopbackAgent();
        HeapDump dump = HeapDumpStreamTest.dumpThroughConnection(agent).getSettings();
        assertNull(agent.error);
        ObjectArray d = null;
        // d ends as the last ObjectArray among the class roots' frames. If there is none it stays
        // null, and the next line fails.
        for (Object g : Collections.list(dump.getInfoClasses())) {
            for (Object o : ((ClassRootGroup) g).frames) {
                if (o instanceof ObjectArray) {
                    d = (ObjectArray) o;
                }
            }
        }
        ObjectRecord a = (ObjectRecord) d.outRefs[0], c = (ObjectRecord) d.outRefs[1];
        ObjectRecord b = (ObjectRecord) a.outRefs[0];

        // D = {A, C}: 24 + three nodes of 16
        assertEquals(72, HeapDumpView.retainedSizeOf(d, null));
        // A -> B -> A: the cycle is walked once
        assertEquals(32, HeapDumpView.retainedSizeOf(a, new NullProgressMonitor()));
        // Starting from B reaches the same two nodes as starting from A. A null monitor is
        // accepted, like a live one.
        assertEquals(32, HeapDumpView.retainedSizeOf(b, null));
        // C's 48 is three nodes of 16. D's 72 is not 24 + 32 + 48 = 104, so nodes reachable from
        // both A and C count once.
        assertEquals(48, HeapDumpView.retainedSizeOf(c, null));

        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);
        try {
            // A monitor cancelled before the walk starts ends it with InterruptedException, and no
            // size is returned.
            HeapDumpView.retainedSizeOf(d, cancelled);
            throw new AssertionError("not cancelled");
        } catch (InterruptedException expected) {
            assertTrue(expected.getMessage().contains("canceled"));
        }
    }
}
