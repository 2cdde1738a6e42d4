package com.zalnoren.stubs.agent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in agent's method triggers (command 112), in place of the real agent's, which hooks method entries
 * and exits. The stand-in sees them by sampling: every period the CPU sampler hands it the stacks of all
 * threads, and a trigger fires when a thread's stack newly holds the trigger's method (entry) or no longer holds
 * it (exit; an ended thread holds nothing). A method entered and left between two samples is not seen; a stack
 * frame shows no descriptor, so a trigger's method matches its overloads too. "Any method" (no method name)
 * matches every method of the class, each one on its own. The stacks of a trigger's first check are taken as
 * they are, not as entries.
 */
final class Triggers {
    /** What the agent does when a trigger fires on the method (its id). */
    interface Action {
        void fired(Trigger t, int method) throws IOException;
    }

    /** A trigger as command 112 gives it. */
    static final class Trigger {
        final int event; // 1 entry, otherwise exit
        final int action;
        final int kind; // the CPU session's kind and rate, for the actions that start one
        final int rate;
        private final String className; // with '/'
        private final String method; // null for any method
        private final String descriptor; // null when not given
        /** Per thread: the ids of the trigger's methods on its stack at the last check; null before the first. */
        private Map<Thread, Set<Integer>> held;

        /** The method as the plug-in writes it: empty (any method), a name, or a name and its descriptor. */
        Trigger(int event, int action, String className, String method, int kind, int rate) {
            this.event = event;
            this.action = action;
            this.className = className;
            int paren = method.indexOf('(');
            this.method = method.isEmpty() ? null : paren < 0 ? method : method.substring(0, paren);
            this.descriptor = paren < 0 ? null : method.substring(paren);
            this.kind = kind;
            this.rate = rate;
        }
    }

    private final Catalog catalog;
    private final Action action;
    private final List<Trigger> triggers = new CopyOnWriteArrayList<>();

    Triggers(Catalog catalog, Action action) {
        this.catalog = catalog;
        this.action = action;
    }

    void add(Trigger t) {
        triggers.add(t);
    }

    /** Compares the stacks with the last ones and carries out the action of each trigger that fires. */
    void check(Map<Thread, StackTraceElement[]> stacks) throws IOException {
        for (Trigger t : triggers) {
            Map<Thread, Set<Integer>> now = new HashMap<>();
            for (Map.Entry<Thread, StackTraceElement[]> e : stacks.entrySet()) {
                if (!StandInAgent.isOwnThread(e.getKey())) {
                    now.put(e.getKey(), methodsOn(t, e.getValue(), e.getKey().getContextClassLoader()));
                }
            }
            Map<Thread, Set<Integer>> before = t.held;
            t.held = now;
            if (before == null) {
                continue;
            }
            // entry: held now and not before; exit: held before and not now
            Map<Thread, Set<Integer>> from = t.event == 1 ? now : before;
            Map<Thread, Set<Integer>> other = t.event == 1 ? before : now;
            for (Map.Entry<Thread, Set<Integer>> e : from.entrySet()) {
                Set<Integer> was = other.getOrDefault(e.getKey(), Collections.emptySet());
                for (int m : e.getValue()) {
                    if (!was.contains(m)) {
                        action.fired(t, m);
                    }
                }
            }
        }
    }

    private Set<Integer> methodsOn(Trigger t, StackTraceElement[] stack, ClassLoader hint) throws IOException {
        Set<Integer> ids = new HashSet<>();
        for (StackTraceElement f : stack) {
            if (f.getClassName().replace('.', '/').equals(t.className) && (t.method == null || t.method.equals(f.getMethodName()))) {
                ids.add(catalog.methodId(f.getClassName(), f.getMethodName(), t.descriptor, f.getFileName(), hint));
            }
        }
        return ids;
    }
}
