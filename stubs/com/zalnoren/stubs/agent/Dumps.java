package com.zalnoren.stubs.agent;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in agent's dumps. Monitors dump (record 62): ThreadMXBean.dumpAllThreads, one thread entry
 * per thread, then one object monitor per lock that is held or waited on. Heap dump (record 60): the VM
 * writes an HPROF file (HotSpotDiagnosticMXBean.dumpHeap, live objects only), which is translated into the
 * plug-in's sub-records: the same kinds (class objects, instances, object and primitive arrays, then the
 * roots, which as from a JVMTI agent carry their object's class and size), with 4-byte ids and the field
 * blocks laid out as the class records (record 1) list the fields.
 * A lock of the monitors dump is announced first as an object with its class (record 17).
 * A dump that cannot be taken is answered with record 61 or 63.
 */
final class Dumps {
    private final Catalog catalog;
    private final Wire wire;
    private int depth = 30;
    private int dumpCount;

    Dumps(Catalog catalog, Wire wire) {
        this.catalog = catalog;
        this.wire = wire;
    }

    void setDepth(int depth) {
        this.depth = Math.max(1, Math.min(depth, 256));
    }

    // ---- monitors dump -----------------------------------------------------------------------

    private static final class Monitor {
        int owner;
        int entryCount;
        final List<Integer> entry = new ArrayList<>();
        final List<Integer> notify = new ArrayList<>();
        final int objectId;
        boolean synchronizer;

        Monitor(int objectId) {
            this.objectId = objectId;
        }
    }

    /** Lock objects by class name and identity hash; the same lock gets the same id in later dumps. */
    private final Map<String, Integer> lockIds = new HashMap<>();

    void monitorsDump() throws IOException {
        ThreadInfo[] infos;
        try {
            infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        } catch (RuntimeException e) {
            wire.empty(63);
            return;
        }
        catalog.announceThreads(Thread.getAllStackTraces().keySet());
        Map<String, Monitor> monitors = new LinkedHashMap<>();
        List<Wire.Payload> threads = new ArrayList<>();
        for (ThreadInfo ti : infos) {
            int tid = ti == null ? 0 : catalog.knownThreadId(ti.getThreadId());
            if (tid == 0) {
                continue; // ended meanwhile
            }
            for (MonitorInfo mi : ti.getLockedMonitors()) {
                Monitor m = monitor(monitors, mi);
                m.owner = tid;
                m.entryCount++;
            }
            for (LockInfo li : ti.getLockedSynchronizers()) {
                Monitor m = monitor(monitors, li);
                m.owner = tid;
                m.entryCount++;
                m.synchronizer = true;
            }
            Wire.Payload t = new Wire.Payload().id(tid);
            StackTraceElement[] stack = ti.getStackTrace();
            catalog.frames(t, stack, depth, null);
            for (int i = Math.min(stack.length, depth); i < 256; i++) {
                t.id(0).i32(0);
            }
            int status = Catalog.status(ti.getThreadState(), false) | (ti.isSuspended() ? 0x8000 : 0);
            threads.add(t.i32(status));
        }
        for (ThreadInfo ti : infos) {
            int tid = ti == null ? 0 : catalog.knownThreadId(ti.getThreadId());
            if (tid == 0 || ti.getLockInfo() == null) {
                continue;
            }
            Monitor m = monitor(monitors, ti.getLockInfo());
            if (ti.getThreadState() == Thread.State.BLOCKED || m.synchronizer) {
                m.entry.add(tid);
            } else {
                m.notify.add(tid);
            }
        }
        Wire.Payload p = new Wire.Payload().i32(++dumpCount).i32(threads.size());
        for (Wire.Payload t : threads) {
            p.bytes(t.toByteArray());
        }
        p.i32(monitors.size());
        for (Monitor m : monitors.values()) {
            p.u8(1).id(m.owner).i32(m.entryCount);
            p.i32(m.entry.size());
            for (int id : m.entry) {
                p.id(id);
            }
            p.i32(m.notify.size());
            for (int id : m.notify) {
                p.id(id);
            }
            p.id(m.objectId);
        }
        wire.record(62, p);
    }

    /** The monitor of a lock; a lock met for the first time is announced as an object with its class (record 17). */
    private Monitor monitor(Map<String, Monitor> monitors, LockInfo li) throws IOException {
        String key = li.getClassName() + "@" + Integer.toHexString(li.getIdentityHashCode());
        if (!lockIds.containsKey(key)) {
            lockIds.put(key, catalog.newId());
            Catalog.ClassEntry type = catalog.entry(li.getClassName());
            if (type != null) {
                catalog.announceObject(lockIds.get(key), type);
            }
        }
        return monitors.computeIfAbsent(key, k -> new Monitor(lockIds.get(k)));
    }

    // ---- heap dump ---------------------------------------------------------------------------

    void heapDump() throws IOException {
        catalog.announceThreads(Thread.getAllStackTraces().keySet());
        File file = null;
        byte[] hprof;
        try {
            file = File.createTempFile("standin-agent-", ".hprof");
            file.delete();
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
            hprof = Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            System.err.println("stand-in agent: heap dump failed: " + e);
            wire.empty(61);
            return;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        Wire.Payload p;
        try {
            p = new HprofTranslator(catalog, hprof, ++dumpCount).translate();
        } catch (RuntimeException e) {
            System.err.println("stand-in agent: heap dump not readable: " + e);
            wire.empty(61);
            return;
        }
        wire.record(60, p);
    }

    /**
     * Reads an HPROF 1.0.2 file (as HotSpot writes it) in two passes: names, classes and stack traces
     * first, then the heap sub-records, which it writes in the plug-in's layout.
     */
    private static final class HprofTranslator {
        private final Catalog catalog;
        private final ByteBuffer in;
        private final int dumpId;
        private int idSize;

        private final Map<Long, String> strings = new HashMap<>();
        private final Map<Long, String> classNames = new HashMap<>(); // class object -> name with '/'
        private final Map<Integer, String> classBySerial = new HashMap<>();
        private final Map<Long, DumpClass> classes = new HashMap<>();
        private final Map<Long, long[]> stackFrames = new HashMap<>(); // frame id -> name, signature, class serial, line
        private final Map<Integer, long[]> stackTraces = new HashMap<>(); // trace serial -> thread serial, frame ids
        private final Map<Integer, Long> threadObjects = new HashMap<>(); // thread serial -> thread object
        private final Map<Long, Integer> ids = new HashMap<>();

        /** A class as the HPROF file describes it. */
        private static final class DumpClass {
            long superId;
            int instanceSize;
            final List<String> fieldNames = new ArrayList<>();
            final List<Integer> fieldTypes = new ArrayList<>();
            final Map<String, byte[]> staticValues = new HashMap<>();
            Catalog.ClassEntry entry;
        }

        HprofTranslator(Catalog catalog, byte[] hprof, int dumpId) {
            this.catalog = catalog;
            this.in = ByteBuffer.wrap(hprof);
            this.dumpId = dumpId;
        }

        private long id() {
            return idSize == 8 ? in.getLong() : in.getInt() & 0xFFFFFFFFL;
        }

        private static int size(int type, int idSize) {
            return type == 2 ? idSize : Catalog.fieldSize(type);
        }

        Wire.Payload translate() throws IOException {
            while (in.get() != 0) {
                // "JAVA PROFILE 1.0.2"
            }
            idSize = in.getInt();
            in.getLong();
            int start = in.position();
            List<int[]> heapSegments = new ArrayList<>();
            while (in.hasRemaining()) {
                int tag = in.get() & 0xFF;
                in.getInt();
                int len = in.getInt();
                int end = in.position() + len;
                switch (tag) {
                case 0x01: {
                    long sid = id();
                    byte[] b = new byte[end - in.position()];
                    in.get(b);
                    strings.put(sid, new String(b, java.nio.charset.StandardCharsets.UTF_8));
                    break;
                }
                case 0x02: {
                    int serial = in.getInt();
                    long cid = id();
                    in.getInt();
                    String name = strings.get(id());
                    classNames.put(cid, name);
                    classBySerial.put(serial, name);
                    break;
                }
                case 0x04:
                    stackFrames.put(id(), new long[] {id(), id(), id(), in.getInt(), in.getInt()});
                    break;
                case 0x05: {
                    int serial = in.getInt();
                    int thread = in.getInt();
                    int n = in.getInt();
                    long[] t = new long[n + 1];
                    t[0] = thread;
                    for (int i = 1; i <= n; i++) {
                        t[i] = id();
                    }
                    stackTraces.put(serial, t);
                    break;
                }
                case 0x0C:
                case 0x1C:
                    heapSegments.add(new int[] {in.position(), end});
                    readClasses(end);
                    break;
                default:
                    break;
                }
                in.position(end);
            }
            for (Map.Entry<Long, DumpClass> e : classes.entrySet()) {
                announce(e.getKey(), e.getValue());
            }
            for (int[] seg : heapSegments) {
                findThreadObjects(seg[0], seg[1]);
            }
            for (int[] seg : heapSegments) {
                findThreadTids(seg[0], seg[1]);
            }
            // sub-records: the objects first, then the roots, which name their object's class and size
            Wire.Payload subs = new Wire.Payload();
            int count = 0;
            for (int[] seg : heapSegments) {
                in.position(seg[0]);
                while (in.position() < seg[1]) {
                    count += subRecord(subs);
                }
            }
            count += roots(subs);
            Wire.Payload p = new Wire.Payload().i32(dumpId);
            traces(p);
            p.i32(count).bytes(subs.toByteArray());
            in.position(start);
            return p;
        }

        /** First pass over a heap segment: the class dumps; everything else is stepped over. */
        private void readClasses(int end) {
            while (in.position() < end) {
                int sub = in.get() & 0xFF;
                if (sub == 0x20) {
                    long cid = id();
                    DumpClass c = new DumpClass();
                    in.getInt();
                    c.superId = id();
                    for (int i = 0; i < 5; i++) {
                        id();
                    }
                    c.instanceSize = in.getInt();
                    int cp = in.getShort() & 0xFFFF;
                    for (int i = 0; i < cp; i++) {
                        in.getShort();
                        int type = in.get();
                        in.position(in.position() + size(type, idSize));
                    }
                    int statics = in.getShort() & 0xFFFF;
                    for (int i = 0; i < statics; i++) {
                        String name = strings.get(id());
                        int type = in.get();
                        byte[] v = new byte[size(type, idSize)];
                        in.get(v);
                        c.staticValues.put(name + "/" + type, v);
                    }
                    int fields = in.getShort() & 0xFFFF;
                    for (int i = 0; i < fields; i++) {
                        c.fieldNames.add(strings.get(id()));
                        c.fieldTypes.add((int) in.get());
                    }
                    classes.put(cid, c);
                } else {
                    skipSubRecord(sub);
                }
            }
        }

        private void skipSubRecord(int sub) {
            switch (sub) {
            case 0xFF: case 0x05: case 0x07: id(); break;
            case 0x01: id(); id(); break;
            case 0x02: case 0x03: id(); in.getInt(); in.getInt(); break;
            case 0x04: case 0x06: id(); in.getInt(); break;
            case 0x08: id(); in.getInt(); in.getInt(); break;
            case 0x20: id(); skipClassBody(); break;
            case 0x21: { id(); in.getInt(); id(); int n = in.getInt(); in.position(in.position() + n); break; }
            case 0x22: { id(); in.getInt(); int n = in.getInt(); id(); in.position(in.position() + n * idSize); break; }
            case 0x23: { id(); in.getInt(); int n = in.getInt(); int t = in.get(); in.position(in.position() + n * size(t, idSize)); break; }
            default: throw new IllegalStateException("HPROF sub-record " + sub);
            }
        }

        /** Steps over a class dump after its class id. */
        private void skipClassBody() {
            in.position(in.position() + 4 + 6 * idSize + 4);
            int cp = in.getShort() & 0xFFFF;
            for (int i = 0; i < cp; i++) {
                in.getShort();
                int type = in.get();
                in.position(in.position() + size(type, idSize));
            }
            int statics = in.getShort() & 0xFFFF;
            for (int i = 0; i < statics; i++) {
                id();
                int type = in.get();
                in.position(in.position() + size(type, idSize));
            }
            int fields = in.getShort() & 0xFFFF;
            in.position(in.position() + fields * (idSize + 1));
        }

        /** Gives every dumped class its announced entry; classes that cannot be loaded by name get a record built from the dump. */
        private Catalog.ClassEntry announce(long cid, DumpClass c) throws IOException {
            if (c == null) {
                return null;
            }
            if (c.entry != null) {
                return c.entry;
            }
            String name = classNames.get(cid);
            if (name == null || (name.length() == 2 && name.charAt(0) == '[')) {
                return null; // primitive arrays go as sub-record 35 with their type code 4..11, no class object
            }
            c.entry = catalog.entry(name.replace('/', '.'));
            if (c.entry == null) {
                Catalog.ClassEntry sup = announce(c.superId, classes.get(c.superId));
                List<Catalog.FieldEntry> statics = new ArrayList<>();
                for (String key : c.staticValues.keySet()) {
                    int slash = key.lastIndexOf('/');
                    statics.add(new Catalog.FieldEntry(Integer.parseInt(key.substring(slash + 1)), key.substring(0, slash)));
                }
                List<Catalog.FieldEntry> fields = new ArrayList<>();
                for (int i = 0; i < c.fieldNames.size(); i++) {
                    fields.add(new Catalog.FieldEntry(c.fieldTypes.get(i), c.fieldNames.get(i)));
                }
                c.entry = catalog.dumpedClass(name, sup, statics, fields, c.instanceSize);
            }
            ids.put(cid, c.entry.id);
            return c.entry;
        }

        private int remap(long hprofId) {
            if (hprofId == 0) {
                return 0;
            }
            return ids.computeIfAbsent(hprofId, k -> catalog.newId());
        }

        /** The thread serial of each HPROF thread root, and where Thread.tid sits in a Thread's block. */
        private void findThreadObjects(int from, int end) {
            in.position(from);
            while (in.position() < end) {
                int sub = in.get() & 0xFF;
                if (sub == 0x08) {
                    long obj = id();
                    threadObjects.put(in.getInt(), obj);
                    in.getInt();
                } else {
                    skipSubRecord(sub);
                }
            }
        }

        /** Reads the tid field (a long of java.lang.Thread) of every thread object. */
        private void findThreadTids(int from, int end) {
            java.util.Set<Long> threadObjs = new java.util.HashSet<>(threadObjects.values());
            in.position(from);
            while (in.position() < end) {
                int sub = in.get() & 0xFF;
                if (sub != 0x21) {
                    skipSubRecord(sub);
                    continue;
                }
                long obj = id();
                in.getInt();
                long cid = id();
                int len = in.getInt();
                int next = in.position() + len;
                if (threadObjs.contains(obj)) {
                    int offset = 0;
                    for (Long k = cid; k != null && classes.containsKey(k); k = classes.get(k).superId) {
                        DumpClass c = classes.get(k);
                        boolean thread = "java/lang/Thread".equals(classNames.get(k));
                        for (int i = 0; i < c.fieldNames.size(); i++) {
                            if (thread && "tid".equals(c.fieldNames.get(i)) && c.fieldTypes.get(i) == 11) {
                                tids.put(obj, in.getLong(in.position() + offset));
                            }
                            offset += size(c.fieldTypes.get(i), idSize);
                        }
                    }
                }
                in.position(next);
            }
        }

        /** The agent thread id of an HPROF thread serial, found through the Thread object's tid field. */
        private final Map<Integer, Integer> threadIds = new HashMap<>();

        private int threadId(int serial) {
            Integer known = threadIds.get(serial);
            if (known != null) {
                return known;
            }
            int tid = 0;
            Long obj = threadObjects.get(serial);
            if (obj != null) {
                Long javaTid = threadTid(obj);
                tid = javaTid == null ? 0 : catalog.knownThreadId(javaTid);
            }
            threadIds.put(serial, tid);
            return tid;
        }

        private final Map<Long, Long> tids = new HashMap<>();

        private Long threadTid(long obj) {
            return tids.get(obj);
        }

        /** Heap-dump traces: one per thread that roots objects, with the 256-frame slot of a JVMTI agent. */
        private void traces(Wire.Payload p) throws IOException {
            List<Wire.Payload> list = new ArrayList<>();
            for (long[] t : stackTraces.values()) {
                int tid = t[0] == 0 ? 0 : threadId((int) t[0]);
                if (tid == 0) {
                    continue;
                }
                int n = Math.min(t.length - 1, 256);
                int[] methods = new int[n];
                int[] lines = new int[n];
                for (int i = 0; i < methods.length; i++) {
                    long[] f = stackFrames.get(t[i + 1]);
                    String cls = f == null ? null : classBySerial.get((int) f[3]);
                    if (cls == null) {
                        n = i; // the rest of the trace is not in the file
                        break;
                    }
                    methods[i] = catalog.methodId(cls.replace('/', '.'), strings.get(f[0]), strings.get(f[1]), null, null);
                    lines[i] = (int) f[4];
                }
                Wire.Payload tp = new Wire.Payload().id(tid).u16(n);
                for (int i = 0; i < n; i++) {
                    tp.id(methods[i]).i32(lines[i]);
                }
                for (int i = n; i < 256; i++) {
                    tp.id(0).i32(0);
                }
                list.add(tp);
            }
            p.i32(list.size());
            for (Wire.Payload tp : list) {
                p.bytes(tp.toByteArray());
            }
        }

        /** The roots met so far: plug-in sub-record type, object, and the thread and frame or JNI ref. */
        private final List<int[]> rootList = new ArrayList<>();
        /** Class id and size of each dumped object, which a JVMTI agent's root sub-records carry. */
        private final Map<Integer, int[]> objects = new HashMap<>();

        /** Translates one HPROF sub-record; returns how many plug-in sub-records it wrote (roots are kept for later). */
        private int subRecord(Wire.Payload out) throws IOException {
            int sub = in.get() & 0xFF;
            switch (sub) {
            case 0xFF:
            case 0x05:
            case 0x07:
                rootList.add(new int[] {sub == 0xFF ? -1 : sub, remap(id()), 0, 0});
                return 0;
            case 0x01:
                rootList.add(new int[] {1, remap(id()), remap(id()), 0});
                return 0;
            case 0x02:
            case 0x03: {
                int obj = remap(id());
                int tid = threadId(in.getInt());
                int frame = in.getInt();
                threadRoot(sub, obj, tid, frame);
                return 0;
            }
            case 0x04:
            case 0x06: {
                int obj = remap(id());
                threadRoot(sub, obj, threadId(in.getInt()), 0);
                return 0;
            }
            case 0x08: {
                // the thread object itself: held by its thread
                int obj = remap(id());
                int tid = threadId(in.getInt());
                in.getInt();
                threadRoot(0x06, obj, tid, 0);
                return 0;
            }
            case 0x20: {
                long cid = id();
                DumpClass c = classes.get(cid);
                skipClassBody();
                if (c.entry == null) {
                    return 0; // a primitive array class
                }
                Wire.Payload block = new Wire.Payload();
                for (Catalog.FieldEntry f : c.entry.staticFields) {
                    value(block, f, c.staticValues.get(f.name + "/" + f.type));
                }
                out.u8(32).id(c.entry.id).i32(block.size()).bytes(block.toByteArray());
                // as an object (e.g. held by a sticky-class root) the class is a java.lang.Class
                Catalog.ClassEntry mirror = catalog.entry(Class.class);
                objects.put(c.entry.id, new int[] {mirror.id, mirror.size});
                return 1;
            }
            case 0x21: {
                int obj = remap(id());
                in.getInt();
                long cid = id();
                int len = in.getInt();
                int pos = in.position();
                DumpClass c = classes.get(cid);
                // the values of each class level, by field name
                Map<String, byte[]> values = new HashMap<>();
                List<Map<String, byte[]>> levels = new ArrayList<>();
                for (DumpClass k = c; k != null; k = classes.get(k.superId)) {
                    values = new HashMap<>();
                    for (int i = 0; i < k.fieldNames.size(); i++) {
                        byte[] v = new byte[size(k.fieldTypes.get(i), idSize)];
                        in.get(v);
                        values.put(k.fieldNames.get(i) + "/" + k.fieldTypes.get(i), v);
                    }
                    levels.add(values);
                }
                in.position(pos + len);
                Wire.Payload block = new Wire.Payload();
                int level = 0;
                for (Catalog.ClassEntry e = c.entry; e != null; e = e.superEntry, level++) {
                    Map<String, byte[]> v = level < levels.size() ? levels.get(level) : new HashMap<>();
                    for (Catalog.FieldEntry f : e.instanceFields) {
                        value(block, f, v.get(f.name + "/" + f.type));
                    }
                }
                out.u8(33).id(obj).id(c.entry.id).i32(block.size()).bytes(block.toByteArray());
                objects.put(obj, new int[] {c.entry.id, c.entry.size});
                return 1;
            }
            case 0x22: {
                int obj = remap(id());
                in.getInt();
                int n = in.getInt();
                long cid = id();
                DumpClass c = classes.get(cid);
                int[] elements = new int[n];
                for (int i = 0; i < n; i++) {
                    elements[i] = remap(id());
                }
                out.u8(34).id(obj).id(c == null ? 0 : c.entry.id).i32(n);
                for (int e : elements) {
                    out.id(e);
                }
                objects.put(obj, new int[] {c == null ? 0 : c.entry.id, 12 + 4 * n});
                return 1;
            }
            case 0x23: {
                int obj = remap(id());
                in.getInt();
                int n = in.getInt();
                int type = in.get();
                in.position(in.position() + n * size(type, idSize));
                out.u8(35).id(obj).u8(type).i32(n);
                Class<?> array = java.lang.reflect.Array.newInstance(PRIMITIVES[type - 4], 0).getClass();
                objects.put(obj, new int[] {catalog.classId(array), 12 + n * Catalog.fieldSize(type)});
                return 1;
            }
            default:
                throw new IllegalStateException("HPROF sub-record " + sub);
            }
        }

        private static final Class<?>[] PRIMITIVES = {boolean.class, char.class, float.class, double.class,
            byte.class, short.class, int.class, long.class};

        /**
         * A root held by a thread: with the thread's trace (2 JNI local, 3 Java frame: frame number;
         * 4 native stack, 6 thread block) when the thread is known, else as an unknown root.
         */
        private void threadRoot(int sub, int obj, int tid, int frame) {
            rootList.add(tid == 0 ? new int[] {-1, obj, 0, 0} : new int[] {sub, obj, tid, frame});
        }

        /**
         * Writes the roots after the objects, in the layout the plug-in reads from a JVMTI agent: type,
         * object, the object's class and size, then the JNI ref (1), the thread's trace key (2, 3, 4, 6)
         * and the frame number (2, 3). A root whose object is not in the dump is left out.
         */
        private int roots(Wire.Payload out) {
            int n = 0;
            for (int[] r : rootList) {
                int[] object = objects.get(r[1]);
                if (object == null) {
                    continue;
                }
                out.u8(r[0]).id(r[1]).id(object[0]).i32(object[1]);
                if (r[0] == 1) {
                    out.id(r[2]);
                } else if (r[0] >= 2 && r[0] <= 6 && r[0] != 5) {
                    out.id(r[2]);
                    if (r[0] <= 3) {
                        out.i32(r[3]);
                    }
                }
                n++;
            }
            return n;
        }

        /** One field value in the plug-in's layout: a reference as a 4-byte id, a primitive as its bytes. */
        private void value(Wire.Payload block, Catalog.FieldEntry f, byte[] v) {
            if (f.type == 2) {
                long ref = 0;
                if (v != null) {
                    for (byte b : v) {
                        ref = (ref << 8) | (b & 0xFF);
                    }
                }
                block.id(remap(ref));
            } else if (v != null) {
                block.bytes(v);
            } else {
                block.bytes(new byte[Catalog.fieldSize(f.type)]);
            }
        }
    }
}
