package com.zalnoren.profiler.ui.views;

import static org.junit.Assert.assertEquals;

import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.MethodStats;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.ProfilerStore;

import org.junit.Test;

/**
 * A method row of the memory hot spots view (MethodNode, as MemHotSpotsView builds it over the session's method
 * entry) hands "Show source method" and the context menu the method's name as subtitle and its signature as
 * note, as the other rows do; two rows of one method are equal and hash alike.
 */
public class MemHotSpotsRowTest {

    @Test
    public void methodRowGivesNameAndSignatureAndHashesLikeItsTwin() {
        MethodRef method = new MethodRef(0x202);
        method.name = "work";
        method.signature = "(I)V";
        MethodStats entry = new MemorySession(new ProfilerStore()).getOrCreateMethodEntry(method);
        Labels row = new MethodNode(entry, null);
        assertEquals("work", row.getSubtitle());
        assertEquals("(I)V", row.getNote());
        assertEquals(row, new MethodNode(entry, null));
        assertEquals(row.hashCode(), new MethodNode(entry, null).hashCode());
    }
}
