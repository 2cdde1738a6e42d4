package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for an external JNI (Java Native Interface) global reference.
 */
public final class HeapRootJniGlobal extends HeapRoot {

    /**
     * Identifier of the JNI global reference pointing to the root object.
     */
    public final int refId;

    /**
     * Create a JNI global root from the values passed during dump creation.
     * @param record top-level tag of the record the structure was originally
     *                found in
     * @param refId reference identifier
     */
    public HeapRootJniGlobal(HeapRecord record, int refId) {
        // The reference id is stored as given, with no check.
        super(record);
        this.refId = refId;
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
    HeapRootJniGlobal(DataChannel reader, ProfileData data, HeapRecord record) {
        super(reader, data, record);
        // Reading order: the parent's fields, then the reference id.
        refId = reader.readId();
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
    HeapRootJniGlobal(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        super(in, version, data, record);
        // Must match write, which stores refId as an int after the parent's fields.
        refId = in.readInt();
    }

    /**
     * Write a binary dump of a heap dump structure to a stream.
     *
     * @param out
     *                destination stream
     */
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        // Written last, so readers must consume the parent's fields first.
        out.writeInt(refId);
    }

    /**
     * Builds its text directly, with no describe variant, because there is no trace or frame.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(NLSMessages.heapRootJniGlobal);
		buf.append('(');
		// The id is formatted as a reference, not as a plain id.
		buf.append(ProfilerLog.formatRef(this.refId));
        buf.append(')');
        return buf.toString();
    }

    byte getTag() {
        // Tag for JNI global roots in the binary form; it must stay unique.
        return 1;
    }

    public void printDetails(PrintStream ps, PrintOptions options) {
        // Only the parent's columns are printed; refId appears only in toString.
        super.printDetails(ps, "rootJNIGlobal", options);
    }
}
