package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for objects that have been acquired as a monitor.
 */
public final class HeapRootMonitorUsed extends HeapRoot {

	/**
     * Create a monitor root from the values passed during dump creation.
	 * @param record top-level tag of the record the structure was originally
	 *                found in
     */
    public HeapRootMonitorUsed(HeapRecord record) {
        // No fields of its own; all data comes from the parent.
        super(record);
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
    HeapRootMonitorUsed(DataChannel reader, ProfileData data, HeapRecord record) {
        // Reads nothing of its own; the record ends after the parent's fields.
        super(reader, data, record);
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
    HeapRootMonitorUsed(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        // Nothing of its own to read; this matches write, which adds no fields.
        super(in, version, data, record);
    }

    public void printSummary(PrintStream ps, PrintOptions options) {
        ps.print(toString());
        // The fixed text is followed by the first baseTime entry.
        ps.println(baseTime[0]);
    }

    public String toString() {
        // A fixed message, because this root has no trace or reference to show.
        return NLSMessages.heapRootMonitorUsed;
    }

	byte getTag() {
        // Tag for monitor-used roots in the binary form; it must stay unique.
        return 7;
    }

    public void printDetails(PrintStream ps, PrintOptions options) {
        super.printDetails(ps, "rootMonitorUsed", options);
    }
}
