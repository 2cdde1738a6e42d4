/*
 * STAND-IN AGENT. This is not the profiler's agent: the real one is native code (loaded with
 * -agentlib:proft=attach=<port> or -Xrunprof:attach=<port>) that is not part of this project. This small
 * Java program takes its place in a profiled Java VM so that the plug-in's own connection, reader and
 * session code can be run end to end. It speaks the plug-in's side of the protocol as the plug-in's code
 * reads and writes it (shared/agent-protocol.md) and reports real data of the VM it runs in, taken with
 * plain Java APIs (reflection, Thread.getAllStackTraces, java.lang.management, JFR, an HPROF heap dump).
 * It sends fewer kinds of record than the real agent: no monitor events (32-36), no API calls (127). Its
 * method triggers (command 112, record 112) see entries and exits by sampling the stacks (see Triggers).
 * Stop (command 1) ends the program once the connection is closed; disconnect (2) only closes it.
 *
 * Start a program with it, listening for the plug-in on port 5115 (the remote launch's default):
 *   java -cp <stand-in classes>:<program classpath> com.zalnoren.stubs.agent.StandInAgent port=5115 <main class> [args]
 * or as a Java agent (a jar whose manifest names this class as Premain-Class):
 *   java -javaagent:standin-agent.jar=port=5115 -cp <program classpath> <main class> [args]
 * Options (comma separated): port=<n> or attach=<n> listens on n (default 5115); connect=<host>:<port>
 * connects to a plug-in that listens (the remote launch's "Socket Listen" connector, the headless server).
 */
package com.zalnoren.stubs.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Entry points of the stand-in agent and the command loop of one connection.
 */
public final class StandInAgent {
    static final String BANNER = "JAVA PROFILER AGENT (JVMTI) 6.4";
    static final int DEFAULT_PORT = 5115;
    private static final long START = System.currentTimeMillis();

    static volatile Instrumentation instrumentation;

    private final Socket socket;
    private final Wire wire;
    private final Catalog catalog;
    private final CpuSampler sampler;
    private final Dumps dumps;
    private final AllocationFeed allocations;
    private final Triggers triggers;
    private final DataInputStream in;
    private volatile boolean closed;
    private volatile boolean stopping;

    /** Launcher form: {@code StandInAgent [options] <main class> [args]}. */
    public static void main(String[] args) throws Throwable {
        int first = 0;
        String options = "";
        if (args.length > 0 && args[0].contains("=")) {
            options = args[0];
            first = 1;
        }
        if (args.length <= first) {
            System.err.println("usage: java " + StandInAgent.class.getName() + " [port=5115|connect=host:port] <main class> [args]");
            System.exit(2);
        }
        start(options);
        Class<?> main = Class.forName(args[first], true, ClassLoader.getSystemClassLoader());
        Method m = main.getMethod("main", String[].class);
        try {
            m.invoke(null, (Object) Arrays.copyOfRange(args, first + 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Java agent form: {@code -javaagent:<jar>=port=5115}. */
    public static void premain(String options, Instrumentation inst) throws IOException {
        instrumentation = inst;
        start(options);
    }

    public static void agentmain(String options, Instrumentation inst) throws IOException {
        premain(options, inst);
    }

    /**
     * Binds the listening port (or starts connecting) before returning, so a plug-in that connects right
     * after the launch finds it, then serves one connection after the other on the "prof listener" thread.
     * Returns the port listened on (port=0 takes a free one), or -1 when connecting.
     */
    public static int start(String options) throws IOException {
        int port = DEFAULT_PORT;
        String connect = null;
        for (String o : (options == null ? "" : options).split(",")) {
            if (o.startsWith("port=") || o.startsWith("attach=")) {
                port = Integer.parseInt(o.substring(o.indexOf('=') + 1).trim());
            } else if (o.startsWith("connect=")) {
                connect = o.substring(8).trim();
            }
        }
        Thread listener;
        int bound = -1;
        if (connect == null) {
            ServerSocket server = new ServerSocket(port);
            bound = server.getLocalPort();
            listener = new Thread(() -> {
                while (true) {
                    try {
                        serve(server.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "prof listener");
        } else {
            String host = connect.substring(0, connect.lastIndexOf(':'));
            int p = Integer.parseInt(connect.substring(connect.lastIndexOf(':') + 1));
            listener = new Thread(() -> {
                for (int i = 0; i < 10; i++) {
                    try {
                        serve(new Socket(host, p));
                        return;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException x) {
                            return;
                        }
                    }
                }
            }, "prof listener");
        }
        listener.setDaemon(true);
        listener.start();
        return bound;
    }

    static boolean isOwnThread(Thread t) {
        String n = t.getName();
        return n.equals("prof listener") || n.equals("prof cpu sampling") || n.startsWith("[ProfilerHelper]");
    }

    private static void serve(Socket s) {
        StandInAgent agent = null;
        try {
            agent = new StandInAgent(s);
            agent.run();
        } catch (IOException e) {
            // the plug-in went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
        if (agent != null && agent.stopping) {
            // stop (command 1, or a trigger's action): the program ends, now that the connection is closed
            System.exit(0);
        }
    }

    private StandInAgent(Socket socket) throws IOException {
        this.socket = socket;
        this.wire = new Wire(new BufferedOutputStream(socket.getOutputStream(), 8192), START);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.catalog = new Catalog(wire);
        this.triggers = new Triggers(catalog, this::triggered);
        this.sampler = new CpuSampler(catalog, wire, instrumentation, triggers);
        this.dumps = new Dumps(catalog, wire);
        this.allocations = new AllocationFeed(catalog, wire);
    }

    private void run() throws IOException {
        Runtime.Version v = Runtime.version();
        wire.header(BANNER, v.feature(), v.interim());
        if (instrumentation != null) {
            for (Class<?> c : instrumentation.getAllLoadedClasses()) {
                catalog.classId(c);
            }
        }
        catalog.refreshThreads(Thread.getAllStackTraces().keySet());
        sampler.start();
        // the VM ends (the program is over): the calls still on the stacks are reported, as at a timing session's end
        Thread atExit = new Thread(() -> {
            try {
                sampler.setTiming(false, 0);
            } catch (IOException e) {
                // the plug-in went away
            }
        }, "[ProfilerHelper][worker][Daemon]");
        Runtime.getRuntime().addShutdownHook(atExit);
        try {
            while (!closed) {
                command(in.readUnsignedByte());
            }
        } catch (EOFException e) {
            // the plug-in closed the connection
        } finally {
            closed = true;
            sampler.shutdown();
            allocations.stop();
            try {
                Runtime.getRuntime().removeShutdownHook(atExit);
            } catch (IllegalStateException e) {
                // the VM is ending
            }
        }
    }

    /** Reads one command with exactly its payload and carries it out. */
    private void command(int op) throws IOException {
        switch (op) {
        case 2: // disconnect
            closed = true;
            break;
        case 1:
        case 8:
        case 49:
        case 51:
        case 53:
        case 55:
        case 57:
        case 60:
        case 61:
        case 62:
        case 63:
            perform(op, 0, 0, 0);
            break;
        case 12: // suspend / resume the application: not done by the stand-in
        case 13:
        case 80: // initialization begins
        case 126: // initialization ends
        case 127: // ping
            break;
        case 48:
        case 54: // threads session: threads are reported all the time
        case 56: // VM session: the figures are sampled on the plug-in side
            perform(op, in.readUnsignedByte(), 0, 0);
            break;
        case 50:
        case 52: {
            int mode = in.readUnsignedByte();
            int kind = in.readUnsignedByte();
            perform(op, mode, kind, in.readInt());
            break;
        }
        case 64:
            in.readInt();
            break;
        case 96: {
            int object = Integer.reverseBytes(in.readInt());
            int key = in.readInt();
            in.readInt();
            // only class loaders are known by id: any other object is not found (6)
            String name = catalog.loaderName(object);
            wire.record(name == null ? 97 : 96, name == null ? new Wire.Payload().id(object).i32(key).u8(6)
                    : new Wire.Payload().id(object).i32(key).str(name));
            break;
        }
        case 112: { // method trigger: event (1 entry), action, class (with '/'), method, CPU kind and rate
            int event = in.readUnsignedByte();
            int action = in.readUnsignedByte();
            String className = utf8(in.readUnsignedShort());
            String method = utf8(in.readUnsignedShort());
            int kind = in.readInt();
            triggers.add(new Triggers.Trigger(event, action, className, method, kind, in.readInt()));
            break;
        }
        case 124:
            evaluationLimit(in.readInt());
            break;
        case 125:
            int depth = in.readUnsignedShort();
            sampler.setDepth(depth);
            dumps.setDepth(depth);
            allocations.setDepth(depth);
            break;
        default:
            // no payload size known: the command stream cannot be followed any further
            System.err.println("stand-in agent: unknown command " + op + ", closing the connection");
            closed = true;
        }
    }

    private String utf8(int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Carries out a command without further payload, or a session command with its mode (and a CPU session's
     * kind and rate): as the plug-in sends it, or as a trigger's action.
     */
    private synchronized void perform(int op, int mode, int kind, int rate) throws IOException {
        switch (op) {
        case 1: // stop: the connection ends, then the program (see serve)
            stopping = true;
            closed = true;
            socket.shutdownInput();
            break;
        case 8:
            System.gc();
            break;
        case 48:
            wire.record(48, new Wire.Payload().u8(mode).i32(wire.ticks()));
            allocations.start();
            break;
        case 49:
            allocations.stop();
            wire.record(49, new Wire.Payload().i32(wire.ticks()));
            break;
        case 50:
        case 52:
            cpuStarted[op == 50 ? 0 : 1] = System.currentTimeMillis();
            wire.record(op, new Wire.Payload().u8(mode).i32(wire.ticks()).u8(kind));
            if (op == 50) {
                sampler.setSampling(true, rate);
            } else {
                sampler.setTiming(true, rate);
            }
            break;
        case 51:
        case 53: {
            if (op == 51) {
                sampler.setSampling(false, 0);
            } else {
                sampler.setTiming(false, 0);
            }
            long began = cpuStarted[op == 51 ? 0 : 1];
            wire.record(op, new Wire.Payload().i32(wire.ticks()).i32(began == 0 ? 0 : (int) (System.currentTimeMillis() - began)));
            break;
        }
        case 54:
        case 56:
            wire.record(op, new Wire.Payload().u8(mode).i32(wire.ticks()));
            break;
        case 55:
        case 57:
            wire.record(op, new Wire.Payload().i32(wire.ticks()));
            break;
        case 60:
        case 61:
            dumps.heapDump();
            break;
        default: // 62, 63
            dumps.monitorsDump();
        }
    }

    /**
     * A trigger fired on the method. Its action (a code of the launcher's TriggerAction) is done as the command
     * it stands for: a session's start, continue or end, a heap or monitors dump, GC, stop. Marks (80-83) and
     * exports (112-114) are the plug-in's to do: record 112 tells it (event, action, method). Suspend (12)
     * stays undone, as command 12 is: the stand-in does not suspend the application.
     */
    private void triggered(Triggers.Trigger t, int method) throws IOException {
        int a = t.action;
        if ((a >= 80 && a <= 83) || (a >= 112 && a <= 114)) {
            wire.record(112, new Wire.Payload().u8(t.event).u8(a).id(method));
        } else if (a == 1 || a == 8) {
            perform(a, 0, 0, 0);
        } else if (a == 64 || a == 65) {
            perform(a == 64 ? 60 : 62, 0, 0, 0);
        } else {
            // memory, CPU sampling, CPU timing, monitors (the threads session), VM: start, continue, end;
            // suspend (12) matches none of them and is not done
            int[][] sessions = { { 32, 48 }, { 36, 50 }, { 40, 52 }, { 48, 54 }, { 52, 56 } };
            for (int[] s : sessions) {
                int step = a - s[0];
                if (step >= 0 && step <= 2) {
                    perform(s[1] + step / 2, step + 1, t.kind, t.rate);
                }
            }
        }
    }

    private final long[] cpuStarted = new long[2];

    /** Command 124: the plug-in runs in evaluation mode; when the time is over, record 124 and close. */
    private void evaluationLimit(int millis) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(millis);
                if (!closed) {
                    wire.empty(124);
                    closed = true;
                    socket.close();
                }
            } catch (InterruptedException | IOException e) {
                // connection gone
            }
        }, "[ProfilerHelper][worker][Daemon]");
        t.setDaemon(true);
        t.start();
    }
}
