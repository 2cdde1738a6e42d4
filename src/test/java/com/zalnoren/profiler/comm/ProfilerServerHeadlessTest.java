package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfilerStore;
import com.zalnoren.stubs.agent.StandInAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The headless server behind its licence gate (main refuses here, see DomainLoaderTest): built with its
 * private constructor from a properties file, as main builds it once the gate lets it through (level 0); where
 * the server reads the domain certificate that the passed gate leaves, the test holds one of its own (domain).
 */
public class ProfilerServerHeadlessTest {

    private static ProfilerServerHeadless construct(String properties) throws Exception {
        File file = File.createTempFile("headless", ".properties");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write(properties);
        }
        // The private constructor takes the properties path and the level; 0 is what main passes
        // once the gate lets it through.
        Constructor<ProfilerServerHeadless> c = ProfilerServerHeadless.class.getDeclaredConstructor(String.class, int.class);
        c.setAccessible(true);
        try {
            return c.newInstance(file.getPath(), 0);
        } catch (InvocationTargetException e) {
            // Unwrapped so tests see the constructor's own exception. An Error cause would fail
            // this cast with ClassCastException.
            throw (Exception) e.getCause();
        }
    }

    /** The connection thread, which ends after the server's onStop. */
    private static Field connector() throws Exception {
        // Looked up by name, so renaming the field breaks every test that joins the connection
        // thread.
        Field f = ProfilerServerHeadless.class.getDeclaredField("connector");
        f.setAccessible(true);
        return f;
    }

    @Test(timeout = 30000)
    public void propertiesChooseTheStartCommands() throws Exception {
        try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // "host:port" connects; memory and VM sessions keep their default (on), threads are switched off
            ProfilerServerHeadless server = construct("address=127.0.0.1:" + agent.getLocalPort()
                    + "\ndepth=12\ncpuAutoStart=true\ncpuMode=sampling\ncpuClock=real\ncpuInterval=5"
                    + "\nthreadsAutoStart=false\nsaveOn=none\n");
            // 17 bytes is the exact length of the start commands these properties produce;
            // readFully blocks until all of them have arrived.
            byte[] sent = new byte[17];
            try (Socket s = agent.accept()) {
                new DataInputStream(s.getInputStream()).readFully(sent);
                // the agent goes away ("Connection reset"): the server stops quietly, saving nothing
                s.setSoLinger(true, 0);
            }
            ((Thread) connector().get(server)).join();
            // The connection thread has been joined after the reset, so the server ended without
            // hanging.
            assertArrayEquals(new byte[] {80, 125, 0, 12, 48, 1, 50, 1, 1, 0, 0, 0, 5, 56, 1, 126, 127}, sent);
        }
    }

    @Test
    public void unlistedValueIsRejected() throws Exception {
        try {
            construct("saveAs=json\n");
            fail();
        } catch (IllegalArgumentException e) {
            // The message names both the key and the rejected value.
            assertEquals("Invalid value for: saveAs=json", e.getMessage());
        }
    }

    private static List<File> savedFiles() {
        // Saved files land in the working directory under this prefix.
        File[] files = new File(".").getAbsoluteFile().listFiles((d, n) -> n.startsWith("mBProfilerData-"));
        return new ArrayList<>(Arrays.asList(files));
    }

    /** The file that the server saved since {@code before}, read and deleted. */
    private static byte[] takeSavedFile(List<File> before, String extension) throws Exception {
        List<File> saved = savedFiles();
        // Only files new since before count, so files left from earlier runs do not interfere.
        saved.removeAll(before);
        // Exactly one file per run; two saves or none both fail here.
        assertEquals(1, saved.size());
        try {
            assertTrue(saved.get(0).getName(), saved.get(0).getName().endsWith(extension));
            return Files.readAllBytes(saved.get(0).toPath());
        } finally {
            // Deleted even when the extension check fails, so no file is left behind.
            saved.get(0).delete();
        }
    }

    /**
     * The state that a passed licence check leaves (DomainLoader.readDomainId stores the domain certificate
     * before it returns a level of 0 or more): a certificate with no restrictions and no key, built here.
     */
    private static Field domain(boolean passed) throws Exception {
        Constructor<KeyedCertificate> c = KeyedCertificate.class.getDeclaredConstructor(int.class, int.class, int.class,
                int.class, int.class, String.class, String.class, String.class, File.class, String.class);
        c.setAccessible(true);
        Field f = DomainLoader.class.getDeclaredField("domain");
        f.setAccessible(true);
        // false clears the field again, so later tests meet the gate as DomainLoaderTest does.
        f.set(null, passed ? c.newInstance(0, 1, 1, 2026, 0, "test", "test", "1", null, null) : null);
        return f;
    }

    /** The program profiled in its own VM: its worker thread burns CPU in crunch() for two seconds, then it ends. */
    public static final class Program {
        /**
         * Storing crunch's result in a volatile static gives its loop an effect outside the
         * method.
         */
        static volatile long sink;

        public static void main(String[] args) throws Exception {
            // This thread name is what assertHoldsTheProgram looks for.
            Thread worker = new Thread(() -> sink = crunch(System.currentTimeMillis() + 2000), "headless-worker");
            worker.start();
            worker.join();
        }

        static long crunch(long end) {
            long s = sink;
            while (System.currentTimeMillis() < end) {
                s = s * 31 + (s >>> 7);
            }
            return s;
        }
    }

    /**
     * What a saved profile must hold of the program (XML, as saved or exported from a loaded binary file): its
     * class, its worker thread by name and its crunch method with a CPU time.
     */
    private static void assertHoldsTheProgram(byte[] xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Set<String> threads = new HashSet<>();
        // Threads are taken from the first core element only.
        NodeList nodes = ((Element) doc.getElementsByTagName("core").item(0)).getElementsByTagName("thread");
        for (int i = 0; i < nodes.getLength(); i++) {
            threads.add(((Element) nodes.item(i)).getAttribute("name"));
        }
        assertTrue(threads.toString(), threads.contains("headless-worker"));
        String crunch = null;
        nodes = doc.getElementsByTagName("class");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element c = (Element) nodes.item(i);
            // Program is nested, so its name has the ProfilerServerHeadlessTest$Program form.
            if (c.getAttribute("name").equals(Program.class.getName())) {
                NodeList methods = c.getElementsByTagName("method");
                for (int j = 0; j < methods.getLength(); j++) {
                    if (((Element) methods.item(j)).getAttribute("name").equals("crunch")) {
                        // The method id links the class listing to the cpuTiming entries.
                        crunch = ((Element) methods.item(j)).getAttribute("id");
                    }
                }
            }
        }
        assertNotNull(Program.class.getName() + ".crunch", crunch);
        int time = 0;
        nodes = ((Element) doc.getElementsByTagName("cpuTiming").item(0)).getElementsByTagName("method");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (((Element) nodes.item(i)).getAttribute("method").equals(crunch)) {
                // If several entries match, the last one wins.
                time = Integer.parseInt(((Element) nodes.item(i)).getAttribute("totalTime"));
            }
        }
        // Two seconds of crunching must leave some CPU time.
        assertTrue("CPU time of crunch: " + time, time > 0);
    }

    /**
     * Behind the licence check: the server listens, a program started with the stand-in agent connects, and when
     * the program ends the file saved as XML, and the binary file read back as DataLoadJob reads it, hold it.
     */
    @Test(timeout = 120000)
    public void standInRunEndsInSavedFiles() throws Exception {
        // Sets the certificate the server reads; the finally block clears it.
        domain(true);
        try {
            for (String format : new String[] {"xml", "binary"}) {
                int port;
                // The port is released again before the server listens on it.
                try (ServerSocket free = new ServerSocket(0)) {
                    port = free.getLocalPort();
                }
                List<File> before = savedFiles();
                // Class paths are relative, so the working directory must be the module root.
                Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                        "target/classes" + File.pathSeparator + "target/test-classes", StandInAgent.class.getName(),
                        "connect=localhost:" + port, Program.class.getName()).inheritIO().start();
                // "port" alone listens; the constructor returns once the stand-in has connected
                ProfilerServerHeadless server = construct("address=" + port + "\ncpuAutoStart=true\nsaveAs=" + format + "\n");
                // Exit code 0: the program ran to its end.
                assertEquals(0, program.waitFor());
                ((Thread) connector().get(server)).join();
                // The file is looked for only after the connection thread has ended; binary saves
                // end in .jpd.
                byte[] saved = takeSavedFile(before, format.equals("xml") ? ".xml" : ".jpd");
                if (format.equals("binary")) {
                    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved));
                    // A binary save is a zip whose first entry holds the data.
                    assertEquals("JProfilerData", zip.getNextEntry().getName());
                    DataInputStream in = new DataInputStream(zip);
                    // The entry holds a format version int and two UTF strings, then the data
                    // importData reads for that version.
                    int version = in.readInt();
                    assertEquals("Headless", in.readUTF());
                    in.readUTF(); // the launch configuration
                    ProfilerStore loaded = new ProfilerStore();
                    // Exported back to XML so both formats meet the same check.
                    ProfilerDataSerializer.importData(in, version, loaded, new NullProgressMonitor());
                    ByteArrayOutputStream xml = new ByteArrayOutputStream();
                    ProfilerDataSerializer.exportXml(new PrintStream(xml, true, "UTF-8"), new PrintOptions(), loaded, new NullProgressMonitor());
                    saved = xml.toByteArray();
                }
                assertHoldsTheProgram(saved);
            }
        } finally {
            domain(false);
        }
    }

    /**
     * The profiled program's API call (record 127) of kind 113 makes the running server write the text file; a
     * kind outside executeApiCommand's list is refused, and the connection's reader stops there.
     */
    @Test(timeout = 30000)
    public void apiCallWritesTextAndAnUnlistedKindIsRefused() throws Exception {
        domain(true);
        try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<File> before = savedFiles();
            ProfilerServerHeadless server = construct("address=127.0.0.1:" + agent.getLocalPort() + "\nsaveOn=none\n");
            // Kind 113 writes the text file and 84 is unlisted, so the reader stops before the
            // second 113 and only one text file appears.
            LoopbackAgent bytes = new LoopbackAgent().header().record(127).i32(113).i32(0).i32(0).end()
                    .record(127).i32(84).i32(0).i32(0).end().record(127).i32(113).i32(0).i32(0).end();
            try (Socket s = agent.accept()) {
                s.getOutputStream().write(bytes.bytes());
                s.getOutputStream().flush();
                // the agent stays connected: the refused kind alone ends the reader
                Thread reader = (Thread) connector().get(server);
                // The reader must end on the refused kind while the agent is still connected.
                reader.join(20000);
                assertFalse(reader.isAlive());
            }
            String text = new String(takeSavedFile(before, ".txt"), "UTF-8");
            // The text starts with the header's VM description.
            assertTrue(text, text.startsWith("Profiler: Sun JDK 1.17.0"));
        } finally {
            domain(false);
        }
    }
}
