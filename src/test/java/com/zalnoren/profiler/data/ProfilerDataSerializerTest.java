package com.zalnoren.profiler.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.comm.SocketServer;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.cpu.sampling.MethodRecord;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.Exportable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.ProfilerStore;
import com.zalnoren.profiler.ui.actions.DataLoadJob;
import com.zalnoren.stubs.agent.StandInAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Save, load and export behind the licence check (DataSaveAction / DataLoadAction / the export actions ask it
 * first and refuse here): the data is collected from the stand-in agent through the plug-in's own connection
 * (SocketServer and its record reader filling a ProfilerStore) and then handed to ProfilerDataSerializer the
 * way ProfilerTarget.exportData / exportText / exportXml and DataLoadJob.importData hand it.
 */
public class ProfilerDataSerializerTest {

    /** The file version the save writes before the data (ProfilerTarget.writeBinaryExport: 394241). */
    private static final int SAVED_VERSION = 0x60401;

    /**
     * Collected once, before any test, and only read by the tests.
     */
    private static ProfileSession collected;

    /**
     * One profiling run: CPU sampling, VM and threads sessions and a monitors dump, ended by the agent going
     * away. The listener is what ProfilerTarget or the headless server hands the connection.
     */
    @BeforeClass
    public static void collect() throws Exception {
        int port = StandInAgent.start("port=0");
        final CountDownLatch stopped = new CountDownLatch(1);
        final List<Throwable> errors = new ArrayList<>();
        final SocketServer[] connection = new SocketServer[1];
        connection[0] = new SocketServer(new ProgressListener() {
            public void onStart() {
                InstructionVisitor v = connection[0].getVisitor();
                v.visitTypeEnd();
                v.visitIntMark(30);
                // Called with 1 here and with 0 once the run has lasted a second.
                v.visitInsnRange((byte) 1, 0, 10);
                v.visitByteMark((byte) 1);
                v.visitByteEnd((byte) 1);
                v.visitAll();
            }
            public void onStop() { stopped.countDown(); }
            public void onEvent(Marker marker) { }
            public void onError(Throwable t) { errors.add(t); }
            public void onProgress(int type) { }
            public void onStep(int type) { }
            public void onRange(int start, int end) { }
            public void onRangeEnd(int min, int max) { }
            public boolean isCancelled(int event) { return false; }
        });
        connection[0].writeString("localhost", port);
        // One second of profiling with the sessions on.
        Thread.sleep(1000);
        InstructionVisitor v = connection[0].getVisitor();
        v.visitInsnRange((byte) 0, 0, 0);
        v.visitByteMark((byte) 0);
        v.visitByteEnd((byte) 0);
        // Monitors dump.
        v.visitByteTag((byte) 62);
        // Leaves time for the dump to arrive before disconnecting.
        Thread.sleep(1000);
        v.visitEnd(); // disconnect: stop (1) would end this VM
        assertTrue(stopped.await(30, TimeUnit.SECONDS));
        assertEquals("[]", errors.toString());
        collected = connection[0].getSession();
        // Without each of these sessions, later tests would compare nothing.
        assertNotNull(collected.getRegistry());
        assertNotNull(collected.getSink());
        assertNotNull(collected.getCursor());
        assertNotNull(collected.getFilter());
    }

    private static byte[] save(ProfileSession data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Default options and a monitor that never cancels.
        ProfilerDataSerializer.exportData(new DataOutputStream(bytes), new PrintOptions(), data, new NullProgressMonitor());
        return bytes.toByteArray();
    }

    /** As DataLoadJob reads a new-format file into the fresh store of a loaded ProfilerTarget. */
    private static ProfilerStore load(byte[] saved, int version) {
        ProfilerStore loaded = new ProfilerStore();
        // The version is passed in, not read from the stream; a wrong one has to be refused.
        ProfilerDataSerializer.importData(new DataInputStream(new ByteArrayInputStream(saved)), version, loaded,
                new NullProgressMonitor());
        return loaded;
    }

    private static Set<String> threadNames(ProfileSession data) {
        Set<String> names = new HashSet<>();
        for (Enumeration e = data.getKeys(); e.hasMoreElements();) {
            names.add(((ThreadInfo) e.nextElement()).getName());
        }
        return names;
    }

    private static List<String> cpuRows(CpuSampleSession cpu) {
        List<String> rows = new ArrayList<>();
        for (Enumeration e = cpu.getMethods(); e.hasMoreElements();) {
            MethodRecord m = (MethodRecord) e.nextElement();
            // Times with system threads added, so the figures are compared with both parts.
            rows.add(m + ";" + (m.totalTime + m.sysTotalTime) + ";" + (m.ownTime + m.sysOwnTime));
        }
        return rows;
    }

    private static byte[] bytesOf(Exportable part) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        part.writeTo(new DataOutputStream(bytes), new PrintOptions(), new NullProgressMonitor());
        return bytes.toByteArray();
    }

    @Test
    public void savedDataLoadsBackWithTheSameFigures() throws IOException {
        byte[] saved = save(collected);
        ProfilerStore loaded = load(saved, SAVED_VERSION);

        assertEquals(collected.getVersion(), loaded.getVersion());
        assertEquals(collected.getFlags(), loaded.getFlags());
        assertEquals(threadNames(collected), threadNames(loaded));
        List<String> before = cpuRows(collected.getRegistry());
        List<String> after = cpuRows(loaded.getRegistry());
        assertTrue(before.size() > 0);
        // Sorted on both sides, since the order of getMethods is not assumed to survive a load.
        before.sort(null);
        after.sort(null);
        assertEquals(before, after);
        // everything else the views show comes from the same sessions, and each one saves as before (the memory
        // statistics are left out: no memory session ran, and their still-running clock differs by the moment)
        Exportable[][] parts = {{collected.getRegistry(), loaded.getRegistry()},
            {collected.getSink(), loaded.getSink()}, {collected.getCursor(), loaded.getCursor()}, {collected.getFilter(), loaded.getFilter()}};
        for (Exportable[] part : parts) {
            // Each session must serialize byte for byte as before; the class name in the message
            // names the part that differs.
            assertArrayEquals(part[0].getClass().getName(), bytesOf(part[0]), bytesOf(part[1]));
        }
    }

    @Test
    public void damagedFilesAreRefusedWithTheLoadMessages() throws Exception {
        // not a saved profile at all: DataLoadJob finds no "JProfilerData" entry
        File file = File.createTempFile("damaged", ".jpd");
        // Removed when the VM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), "not a profile".getBytes("UTF-8"));
        try {
            DataLoadJob.importData(file.getPath(), new NullProgressMonitor());
            fail();
        } catch (Throwable t) {
            assertTrue(t.toString(), t instanceof DataFormatException);
            assertEquals(NLSMessages.importErrorEntry, t.getMessage());
        }
        // a saved profile whose version field was damaged
        try {
            // SAVED_VERSION + 1 is 0x60402, the value the message prints in hex.
            load(save(collected), SAVED_VERSION + 1);
            fail();
        } catch (Throwable t) {
            assertTrue(t.toString(), t instanceof IOException);
            assertEquals("Unrecognized data version: 0x60402", t.getMessage());
        }
    }

    @Test
    public void textExportRowsMatchTheSessions() throws Exception {
        PrintOptions options = new PrintOptions();
        options.separator = ";";    // as the headless text save sets it
        options.includeSystem = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProfilerDataSerializer.exportText(new PrintStream(bytes, true, "UTF-8"), options, collected, new NullProgressMonitor());
        // \R splits on any line break, so the check does not depend on the platform's separator.
        List<String> lines = Arrays.asList(bytes.toString("UTF-8").split("\\R"));

        // Built from the running VM, e.g. feature 17 and interim 0 give "Sun JDK 1.17.0".
        assertEquals("Profiler: Sun JDK 1." + Runtime.version().feature() + "." + Runtime.version().interim(), lines.get(0));
        // each session starts with its title on a line of its own, followed by its times
        for (String title : new String[] {"VM info session", "Threads session"}) {
            int at = lines.indexOf(title);
            assertTrue(title, at > 0);
            assertTrue(lines.get(at + 1), lines.get(at + 1).startsWith("Start: "));
        }
        assertTrue(lines.contains("Monitors dump"));
        // a session's column line names its rows' columns, joined by the separator; a dumped thread's name and
        // status read apart, and a monitor is named by its object's class
        assertEquals("Columns: timestamp;thread;type;object", lines.get(lines.indexOf("Threads session") + 5));
        int vm = lines.indexOf("VM info session") + 5;
        assertTrue(lines.get(vm), lines.get(vm).startsWith("Columns: second;live bytes;moved bytes;"));
        // A data row has as many fields as the column line.
        assertEquals(lines.get(vm + 1).split(";").length, lines.get(vm).split(";").length);
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("main, status: ")));
        // A monitor line is a qualified class name, "@" and a number.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("[\\w.]+\\.[\\w$]+@\\d+")));

        // the CPU rows: one per sampled method, method;total;own with system threads, the costliest (own time) first
        int columns = lines.indexOf("Columns: method;total time;own time");
        int end = lines.indexOf("End of CPU sampling session");
        // The CPU session's title is five lines above its column line.
        assertTrue(lines.get(columns - 5), lines.get(columns - 5).startsWith("CPU sampling session"));
        List<String> rows = new ArrayList<>(lines.subList(columns + 1, end));
        // MAX_VALUE lets the first row pass; after that, own time must never rise from row to row.
        int previous = Integer.MAX_VALUE;
        for (String row : rows) {
            int own = Integer.parseInt(row.substring(row.lastIndexOf(';') + 1));
            assertTrue(row, own <= previous);
            previous = own;
        }
        List<String> expected = cpuRows(collected.getRegistry());
        rows.sort(null);
        expected.sort(null);
        assertEquals(expected, rows);
    }

    @Test
    public void xmlExportIsWellFormedAndItsRowsMatchTheSessions() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProfilerDataSerializer.exportXml(new PrintStream(bytes, true, "UTF-8"), new PrintOptions(), collected, new NullProgressMonitor());
        String xml = bytes.toString("UTF-8");
        String[] lines = xml.split("\\R");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", lines[0]);
        assertEquals("<jpd:model", lines[1]);
        assertEquals("  <header>", lines[9]);
        assertEquals("</jpd:model>", lines[lines.length - 1]);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));

        // Thread names are taken only under the first core element.
        NodeList threads = ((Element) doc.getElementsByTagName("core").item(0)).getElementsByTagName("thread");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < threads.getLength(); i++) {
            names.add(((Element) threads.item(i)).getAttribute("name"));
        }
        assertEquals(threadNames(collected), names);

        Element cpu = (Element) doc.getElementsByTagName("cpuSampling").item(0);
        NodeList traces = cpu.getElementsByTagName("trace");
        int samples = 0;
        for (int i = 0; i < traces.getLength(); i++) {
            // Each trace's cost is counted once, as own time of its method, so the sums must match
            // the view's total.
            samples += Integer.parseInt(((Element) traces.item(i)).getAttribute("cost"));
        }
        int viewTotal = 0;
        for (Enumeration e = collected.getRegistry().getMethods(); e.hasMoreElements();) {
            MethodRecord m = (MethodRecord) e.nextElement();
            viewTotal += m.ownTime + m.sysOwnTime;
        }
        assertEquals(viewTotal, samples);
        assertEquals(1, doc.getElementsByTagName("vm").getLength());
        assertEquals(1, doc.getElementsByTagName("monitors").getLength());
    }
}
