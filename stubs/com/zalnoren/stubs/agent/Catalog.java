package com.zalnoren.stubs.agent;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ids the stand-in agent gives to the classes, methods and threads of its VM, and the records that
 * announce them: 1 class load, 2 class unload, 3 thread start, 4 thread end. Classes are announced when
 * first met (all loaded classes at once when Instrumentation is at hand), before any record that names
 * them. Primitive-array classes ([I, [B...) are announced too, as a JVMTI agent does (the plug-in only
 * pre-registers its fixed kinds 4..11 for a JVMPI agent). A class names its loader (0 for the boot loader) by the
 * id of the loader object, which is announced first (record 17, an object of the live heap with its class); the
 * plug-in then asks for the loader's name (command 96, see {@link #loaderName(int)}).
 */
final class Catalog {
    /** One id space for everything, so an id never means two things. */
    private final AtomicInteger nextId = new AtomicInteger(0x100);
    private final Wire wire;

    static final class MethodEntry {
        final int id;
        final String name;
        final String descriptor;

        MethodEntry(int id, String name, String descriptor) {
            this.id = id;
            this.name = name;
            this.descriptor = descriptor;
        }
    }

    static final class FieldEntry {
        final int type;
        final String name;

        FieldEntry(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    static final class ClassEntry {
        final int id;
        final String name; // JVM form with '/', e.g. java/lang/String or [Ljava/lang/String;
        int superId;
        int[] interfaceIds = new int[0];
        int size;
        int loaderId;
        String sourceFile;
        final List<MethodEntry> methods = new ArrayList<>();
        final List<FieldEntry> staticFields = new ArrayList<>();
        final List<FieldEntry> instanceFields = new ArrayList<>();
        ClassEntry superEntry;

        ClassEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }

        MethodEntry method(String name, String descriptor) {
            for (MethodEntry m : methods) {
                if (m.name.equals(name) && (descriptor == null || m.descriptor.equals(descriptor))) {
                    return m;
                }
            }
            return null;
        }
    }

    /** Weak key on the class, so that unloading is seen (record 2). */
    private static final class ClassRef extends WeakReference<Class<?>> {
        final int id;

        ClassRef(Class<?> c, int id, ReferenceQueue<Class<?>> q) {
            super(c, q);
            this.id = id;
        }
    }

    static final class ThreadEntry {
        final int id;
        final WeakReference<Thread> thread;

        ThreadEntry(int id, Thread t) {
            this.id = id;
            this.thread = new WeakReference<>(t);
        }
    }

    private final Map<Class<?>, ClassEntry> classes = new WeakHashMap<>();
    private final Map<String, List<ClassEntry>> byName = new HashMap<>();
    private final Set<ClassRef> refs = new HashSet<>();
    private final ReferenceQueue<Class<?>> unloaded = new ReferenceQueue<>();
    private final Map<Long, ThreadEntry> threads = new HashMap<>();
    private final Map<ClassLoader, Integer> loaders = new WeakHashMap<>();
    private final Map<Integer, WeakReference<ClassLoader>> loadersById = new HashMap<>();

    Catalog(Wire wire) {
        this.wire = wire;
    }

    int newId() {
        return nextId.getAndIncrement();
    }

    // ---- classes -------------------------------------------------------------------------

    /** The id of a class, announcing it (and its superclass and interfaces first) when new. */
    synchronized int classId(Class<?> c) throws IOException {
        ClassEntry e = entry(c);
        return e == null ? 0 : e.id;
    }

    synchronized ClassEntry entry(Class<?> c) throws IOException {
        if (c == null || c.isPrimitive()) {
            return null;
        }
        ClassEntry e = classes.get(c);
        if (e != null) {
            return e;
        }
        ClassEntry sup = entry(c.getSuperclass());
        Class<?>[] ifs = c.getInterfaces();
        int[] ifIds = new int[ifs.length];
        for (int i = 0; i < ifs.length; i++) {
            ifIds[i] = classId(ifs[i]);
        }
        e = new ClassEntry(newId(), c.getName().replace('.', '/'));
        e.loaderId = loaderId(c.getClassLoader());
        e.superEntry = sup;
        e.superId = sup == null ? 0 : sup.id;
        e.interfaceIds = ifIds;
        try {
            for (Constructor<?> k : c.getDeclaredConstructors()) {
                e.methods.add(new MethodEntry(newId(), "<init>", descriptor(k.getParameterTypes(), void.class)));
            }
            for (Method m : c.getDeclaredMethods()) {
                e.methods.add(new MethodEntry(newId(), m.getName(), descriptor(m.getParameterTypes(), m.getReturnType())));
            }
            for (Field f : c.getDeclaredFields()) {
                FieldEntry fe = new FieldEntry(typeCode(f.getType()), f.getName());
                (Modifier.isStatic(f.getModifiers()) ? e.staticFields : e.instanceFields).add(fe);
            }
        } catch (Throwable t) {
            // a class whose members refer to classes that cannot be loaded: announced without members
        }
        // an array's size is its element size, as the plug-in takes it (e.g. 1 for [B, 4 for references)
        e.size = c.isArray() ? fieldSize(typeCode(c.getComponentType())) : instanceSize(e);
        classes.put(c, e);
        byName.computeIfAbsent(e.name, k -> new ArrayList<>()).add(e);
        refs.add(new ClassRef(c, e.id, unloaded));
        sendClass(e);
        return e;
    }

    /** Shallow size with a 12-byte header, 4-byte references and 8-byte alignment. */
    private static int instanceSize(ClassEntry e) {
        int size = 12;
        for (ClassEntry k = e; k != null; k = k.superEntry) {
            for (FieldEntry f : k.instanceFields) {
                size += fieldSize(f.type);
            }
        }
        return (size + 7) & ~7;
    }

    /**
     * The method id of a stack frame given by class and method name, as Thread.getStackTrace reports it.
     * The class is found among the announced ones or loaded by name; a class that cannot be loaded by name
     * (e.g. a hidden class) is announced with the name and the methods its frames show. A method name that
     * the class record lacks (e.g. a static initializer) is added and the class record sent again.
     */
    synchronized int methodId(StackTraceElement f, ClassLoader hint) throws IOException {
        return methodId(f.getClassName(), f.getMethodName(), null, f.getFileName(), hint);
    }

    /** The same with the method's descriptor when it is known (JFR and HPROF frames give it). */
    synchronized int methodId(String className, String methodName, String descriptor, String fileName, ClassLoader hint)
            throws IOException {
        String name = className.replace('.', '/');
        ClassEntry e = null;
        List<ClassEntry> same = byName.get(name);
        if (same != null) {
            e = same.get(0);
        } else {
            Class<?> c = load(className, hint);
            if (c != null) {
                e = entry(c);
            }
            if (e == null) {
                e = new ClassEntry(newId(), name);
                byName.computeIfAbsent(name, k -> new ArrayList<>()).add(e);
                sendClass(e);
            }
        }
        boolean resend = false;
        if (e.sourceFile == null && fileName != null) {
            e.sourceFile = fileName;
            resend = true;
        }
        MethodEntry m = e.method(methodName, descriptor);
        if (m == null && descriptor != null) {
            m = e.method(methodName, null);
        }
        if (m == null) {
            // a stack trace shows no descriptor; "<clinit>" always has this one
            m = new MethodEntry(newId(), methodName, descriptor != null ? descriptor : "()V");
            e.methods.add(m);
            resend = true;
        }
        if (resend) {
            sendClass(e);
        }
        return m.id;
    }

    static Class<?> load(String name, ClassLoader hint) {
        // first among the loaded classes when at hand: the one that the program runs, whichever loader it has
        // (e.g. a bundle's), and not another copy that a loader at hand would load
        java.lang.instrument.Instrumentation inst = StandInAgent.instrumentation;
        for (Class<?> c : inst == null ? new Class<?>[0] : inst.getAllLoadedClasses()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        ClassLoader[] loaders = {hint, ClassLoader.getSystemClassLoader(), null};
        for (ClassLoader l : loaders) {
            try {
                return Class.forName(name, false, l);
            } catch (Throwable t) {
                // try the next loader
            }
        }
        return null;
    }

    /**
     * A class that the heap dump shows but that cannot be loaded by name (e.g. a hidden class): announced
     * with the fields and size the dump gives.
     */
    synchronized ClassEntry dumpedClass(String name, ClassEntry sup, List<FieldEntry> statics, List<FieldEntry> fields,
            int size) throws IOException {
        ClassEntry e = new ClassEntry(newId(), name);
        e.superEntry = sup;
        e.superId = sup == null ? 0 : sup.id;
        e.staticFields.addAll(statics);
        e.instanceFields.addAll(fields);
        e.size = size;
        byName.computeIfAbsent(name, k -> new ArrayList<>()).add(e);
        sendClass(e);
        return e;
    }

    synchronized ClassEntry entryByName(String jvmName) {
        List<ClassEntry> same = byName.get(jvmName);
        return same == null ? null : same.get(0);
    }

    /** The entry of a class given by its Java name: an announced one first, else the class loaded by that name. */
    synchronized ClassEntry entry(String name) throws IOException {
        ClassEntry known = entryByName(name.replace('.', '/'));
        return known != null ? known : entry(load(name, null));
    }

    /** The id of a class loader object, announcing it (record 17) when new; 0 for the boot loader. */
    private int loaderId(ClassLoader l) throws IOException {
        Integer known = l == null ? Integer.valueOf(0) : loaders.get(l);
        if (known != null) {
            return known;
        }
        int id = newId();
        loaders.put(l, id);
        loadersById.put(id, new WeakReference<>(l));
        announceObject(id, entry(l.getClass()));
        return id;
    }

    /** Announces an object of the live heap with its class (record 17), by which the plug-in then finds it. */
    void announceObject(int id, ClassEntry type) throws IOException {
        wire.record(17, new Wire.Payload().id(id).i32(0).id(type.id).u8(0).i32(type.size).i32(wire.ticks()).id(0));
    }

    /**
     * The name of a class loader that the plug-in asks for (command 96), null when it is not known or gone. A
     * bundle's loader (an OSGi framework's loader implements org.osgi.framework.BundleReference) is named in the
     * form the plug-in takes for a bundle, "<framework>ClassLoader for <symbolic name>"; any other by toString().
     */
    synchronized String loaderName(int id) {
        WeakReference<ClassLoader> ref = loadersById.get(id);
        ClassLoader l = ref == null ? null : ref.get();
        if (l == null) {
            return null;
        }
        String type = l.getClass().getName();
        String framework = type.startsWith("org.eclipse.") ? "Eclipse" : type.startsWith("org.apache.felix.") ? "Felix"
                : type.startsWith("org.knopflerfish.") ? "Knopflerfish" : null;
        try {
            ClassLoader api = l.getClass().getClassLoader();
            Class<?> reference = Class.forName("org.osgi.framework.BundleReference", false, api);
            if (framework != null && reference.isInstance(l)) {
                Object bundle = reference.getMethod("getBundle").invoke(l);
                Class<?> bundleType = Class.forName("org.osgi.framework.Bundle", false, api);
                return framework + "ClassLoader for " + bundleType.getMethod("getSymbolicName").invoke(bundle);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // no OSGi framework behind this loader
        }
        return l.toString();
    }

    /** Sends record 2 for every class that the garbage collector has unloaded since the last call. */
    synchronized void reportUnloaded() throws IOException {
        ClassRef r;
        while ((r = (ClassRef) unloaded.poll()) != null) {
            refs.remove(r);
            wire.record(2, new Wire.Payload().id(r.id));
        }
    }

    private void sendClass(ClassEntry e) throws IOException {
        Wire.Payload p = new Wire.Payload().id(e.id).str(e.name)
                .str(e.sourceFile == null ? "<no debug info>" : e.sourceFile).id(e.loaderId).id(e.superId);
        p.i32(e.interfaceIds.length);
        for (int i : e.interfaceIds) {
            p.id(i);
        }
        p.i32(e.size).i32(e.methods.size());
        for (MethodEntry m : e.methods) {
            p.id(m.id).str(m.name).str(m.descriptor);
        }
        fields(p, e.staticFields);
        fields(p, e.instanceFields);
        wire.record(1, p);
    }

    private static void fields(Wire.Payload p, List<FieldEntry> list) {
        p.i32(list.size());
        for (FieldEntry f : list) {
            p.u8(f.type).str(f.name);
        }
    }

    static String descriptor(Class<?>[] params, Class<?> ret) {
        StringBuilder b = new StringBuilder("(");
        for (Class<?> c : params) {
            b.append(descriptor(c));
        }
        return b.append(')').append(descriptor(ret)).toString();
    }

    static String descriptor(Class<?> c) {
        if (c.isArray()) {
            return c.getName().replace('.', '/');
        }
        if (c.isPrimitive()) {
            return c == void.class ? "V" : c == boolean.class ? "Z" : c == char.class ? "C" : c == float.class ? "F"
                    : c == double.class ? "D" : c == byte.class ? "B" : c == short.class ? "S" : c == int.class ? "I" : "J";
        }
        return "L" + c.getName().replace('.', '/') + ";";
    }

    /** Basic type codes: 2 reference, 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long. */
    static int typeCode(Class<?> c) {
        return !c.isPrimitive() ? 2 : c == boolean.class ? 4 : c == char.class ? 5 : c == float.class ? 6
                : c == double.class ? 7 : c == byte.class ? 8 : c == short.class ? 9 : c == int.class ? 10 : 11;
    }

    static int fieldSize(int type) {
        switch (type) {
        case 4: case 8: return 1;
        case 5: case 9: return 2;
        case 7: case 11: return 8;
        default: return 4;
        }
    }

    // ---- threads ---------------------------------------------------------------------------

    /** The id of a live thread, announcing it with record 3 when new. */
    synchronized int threadId(Thread t) throws IOException {
        ThreadEntry e = threads.get(t.getId());
        if (e != null && e.thread.get() == t) {
            return e.id;
        }
        e = new ThreadEntry(newId(), t);
        threads.put(t.getId(), e);
        ThreadGroup g = t.getThreadGroup();
        ThreadGroup parent = g == null ? null : g.getParent();
        wire.record(3, new Wire.Payload().id(e.id).id(0).str(t.getName()).str(g == null ? "" : g.getName())
                .str(parent == null ? "" : parent.getName()).i32(status(t.getState(), t.isInterrupted()))
                .i32(wire.ticks()));
        return e.id;
    }

    synchronized int knownThreadId(long tid) {
        ThreadEntry e = threads.get(tid);
        return e == null ? 0 : e.id;
    }

    /** Announces the threads of a snapshot (record 3) that are new; ending them is the CPU sampler's. */
    synchronized void announceThreads(Set<Thread> live) throws IOException {
        for (Thread t : live) {
            threadId(t);
        }
    }

    /**
     * Announces new threads and sends record 4 for the ones missing from the snapshot live (a thread still in
     * it may have ended since, with frames not yet reported): the CPU sampler reports their frames first.
     */
    synchronized void refreshThreads(Set<Thread> live) throws IOException {
        announceThreads(live);
        for (java.util.Iterator<ThreadEntry> it = threads.values().iterator(); it.hasNext();) {
            ThreadEntry e = it.next();
            Thread t = e.thread.get();
            if (t == null || !live.contains(t)) {
                it.remove();
                wire.record(4, new Wire.Payload().id(e.id).i32(wire.ticks()));
            }
        }
    }

    /** Plain thread status: 1 running, 2 waiting for a monitor, 3 waiting on a condition, 0x4000 interrupted. */
    static int status(Thread.State s, boolean interrupted) {
        int v = s == Thread.State.BLOCKED ? 2 : (s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING) ? 3 : 1;
        return interrupted ? v | 0x4000 : v;
    }

    /** Frames as the plug-in reads them: u16 count, then method id and line (-3 native, -1 unknown). */
    void frames(Wire.Payload p, StackTraceElement[] stack, int depth, ClassLoader hint) throws IOException {
        int n = Math.min(stack.length, depth);
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = methodId(stack[i], hint);
        }
        p.u16(n);
        for (int i = 0; i < n; i++) {
            p.id(ids[i]).i32(line(stack[i]));
        }
    }

    static int line(StackTraceElement f) {
        return f.isNativeMethod() ? -3 : Math.max(f.getLineNumber(), -1);
    }
}
