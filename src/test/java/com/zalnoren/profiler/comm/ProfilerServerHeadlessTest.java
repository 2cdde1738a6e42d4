package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.stubs.agent.StandInAgent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The headless server behind its licence gate (main refuses here, see DomainLoaderTest): built with its
 * private constructor from a properties file, as main builds it once the gate lets it through.
 */
public class ProfilerServerHeadlessTest {

    private static ProfilerServerHeadless construct(String properties) throws Exception {
        File file = File.createTempFile("headless", ".properties");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write(properties);
        }
        Constructor<ProfilerServerHeadless> c = ProfilerServerHeadless.class.getDeclaredConstructor(String.class, int.class);
        c.setAccessible(true);
        try {
            return c.newInstance(file.getPath(), 0);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The connection thread, which ends after the server's onStop. */
    private static Field connector() throws Exception {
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
            byte[] sent = new byte[17];
            try (Socket s = agent.accept()) {
                new DataInputStream(s.getInputStream()).readFully(sent);
                // the agent goes away ("Connection reset"): the server stops quietly, saving nothing
                s.setSoLinger(true, 0);
            }
            ((Thread) connector().get(server)).join();
            assertArrayEquals(new byte[] {80, 125, 0, 12, 48, 1, 50, 1, 1, 0, 0, 0, 5, 56, 1, 126, 127}, sent);
        }
    }

    @Test
    public void unlistedValueIsRejected() throws Exception {
        try {
            construct("saveAs=json\n");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid value for: saveAs=json", e.getMessage());
        }
    }

    private static List<File> savedFiles() {
        File[] files = new File(".").getAbsoluteFile().listFiles((d, n) -> n.startsWith("mBProfilerData-"));
        return new ArrayList<>(Arrays.asList(files));
    }

    @Test(timeout = 60000)
    public void standInRunEndsInSavedFile() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<File> before = savedFiles();
        StandInAgent.start("connect=localhost:" + port);
        // "port" alone listens; the constructor returns once the stand-in has connected
        ProfilerServerHeadless server = construct("address=" + port + "\nsaveOn=exit\n");
        // No domain certificate here: the listener's header step (the domain's restrictions) fails, so the
        // reader stops after the header, and the exit save holds the stand-in's header only
        ((Thread) connector().get(server)).join();

        List<File> saved = savedFiles();
        saved.removeAll(before);
        assertEquals(1, saved.size());
        String xml;
        try {
            xml = new String(Files.readAllBytes(saved.get(0).toPath()), "UTF-8");
        } finally {
            saved.get(0).delete();
        }
        assertTrue(saved.get(0).getName().endsWith(".xml"));
        assertTrue(xml, xml.contains("<vmVerMajor>" + Runtime.version().feature() + "</vmVerMajor>"));
    }
}
