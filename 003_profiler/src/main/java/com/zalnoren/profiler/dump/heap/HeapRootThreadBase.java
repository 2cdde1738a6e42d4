package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for a structure related to a java thread.
 */
public abstract class HeapRootThreadBase extends HeapRoot {

    /**
     * The single thread column label; printDetails puts it in front of the subclass labels.
     */
    private static final String[] threadLabels = { "thread" };

    /**
     * Stack trace information for the thread to which the root data applies.
     * This may be null, if the stack trace cannot be identified.
     */
    public final StackTrace stackTrace;

    /**
     * Create a thread related root from the values passed during dump creation.
     *
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     * @param stackTrace
     *                stack trace of the java thread
     */
    HeapRootThreadBase(HeapRecord record, StackTrace stackTrace) {
        super(record);
        // May be null when the thread cannot be identified; every use checks for null first.
        this.stackTrace = stackTrace;
    }

    /**
     * Read a dump of a heap dump structure.
     *
     * @param reader
     *                source of the record
     * @param data
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     */
    HeapRootThreadBase(DataChannel reader, ProfileData data, HeapRecord record) {
        super(reader, data, record);
        // Read after the parent's fields; subclasses read their own data only after this.
        stackTrace = StackTrace.fromReader(reader, data, record);
    }

    /**
     * Read a binary dump of a heap dump structure.
     *
     * @param in
     *                stream positioned before internal structure tag
     * @param version
     *                file version from "root" tag of file
     * @param data
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     * @throws IOException
     */
    HeapRootThreadBase(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        super(in, version, data, record);
        // Must mirror the order in write: parent fields first, then the trace.
        stackTrace = StackTrace.fromStream(in, version, data, record);
    }

    /**
     * Write a binary dump of a heap dump structure to a stream.
     *
     * @param out
     *                destination stream
     */
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        // Static helper, so a null trace is passed along instead of calling a method on null.
        StackTrace.write(out, stackTrace);
    }

    /**
     * Print the thread information on one line.
     * @see HeapRoot#toString()
     */
    public String toString() {
        return describe(true);
    }

    public String describe(boolean contextInfo) {
        // Without a trace there is no summary to show, only the unknown-trace text.
        if (stackTrace == null) {
            return NLSMessages.unknownTrace;
        }
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        buf.append(stackTrace.summary());
        buf.append(')');
        return buf.toString();
    }

    /**
     * Print the details, prefixed with the thread identifier.
     *
     * @param ps
     *                destination stream
     */
    void printDetails(PrintStream ps, String title, String[] labels, String[] values, PrintOptions options) {
        String[] labels2 = new String[threadLabels.length];
        // A null trace leaves the id cell null, but the thread column is still present.
        labels2[0] = (stackTrace == null) ? null :
        	ProfilerUtils.toUnsignedString(stackTrace.header.id);
        // The thread value goes first so values stay aligned with labels: thread label, then
        // subclass labels.
        String[] values2 = XmlWriter.concat(labels2, values);
        super.printDetails(ps, title, XmlWriter.concat(threadLabels, labels),
                values2, options);
    }
}
