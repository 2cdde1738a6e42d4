package com.zalnoren.profiler.model;

/**
 * What an export or print writes and how. The export dialogs fill every field they show; the
 * triggered and headless exports set only some, and the rest keep the defaults below: every
 * part of the data is exported, without system threads, stack traces, back traces or heap
 * references.
 */
public class PrintOptions {

    /** The file the export writes to. */
    public String fileName;

    /** Parts of the data to export: memory session, CPU sessions, VM, threads, heap and monitor dumps. */
    public boolean memory = true;
    /**
     * Every part defaults to true, so a triggered or headless export that never clears one still
     * writes it. Changing a default here changes what those exports write.
     */
    public boolean cpu = true;
    public boolean vm = true;
    public boolean threads = true;
    public boolean heap = true;
    public boolean monitors = true;

    /** The column separator of the text form; the header rows bind it between the column titles. */
    public String separator;

    /** Rows of system threads are printed only when this is set. */
    public boolean includeSystem;

    /** The text form of heap records lists their outgoing references. */
    public boolean heapOutRefs;

    /**
     * Stack traces are printed in full; otherwise the XML form leaves them out and the text form
     * prints only the top frame.
     */
    public boolean fullTraces;

    /** CPU hot spots are printed with their back traces (the call tree of their callers). */
    public boolean backTrace;

    /** The binary form of a session stores its elapsed time; otherwise -1 is stored. */
    public boolean includeElapsed = true;
}
