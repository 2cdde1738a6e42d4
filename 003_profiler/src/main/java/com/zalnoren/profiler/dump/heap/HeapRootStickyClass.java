package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for a system (sticky) class.
 */
public final class HeapRootStickyClass extends HeapRoot {

	/**
     * Create a sticky class root from the values passed during dump creation.
	 * @param record top-level tag of the record the structure was originally
	 *                found in
     */
    public HeapRootStickyClass(HeapRecord record) {
        // No fields of its own; all data comes from the parent.
        super(record);
    }

    /**
     * Read a heap dump structure.
     *
     * @param reader
     *                source of the record
     * @param data
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     */
    HeapRootStickyClass(DataChannel reader, ProfileData data, HeapRecord record) {
        // Reads nothing of its own beyond the parent's fields.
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
    HeapRootStickyClass(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        // Matches write, which this class leaves to the parent.
        super(in, version, data, record);
    }

    public void printSummary(PrintStream ps, PrintOptions options) {
        ps.print(toString());
        // Prints the first baseTime entry after the fixed text.
        ps.println(baseTime[0]);
    }

    public String toString() {
        // Uses the system-class message for sticky class roots.
        return NLSMessages.heapRootSystemClass;
    }

	byte getTag() {
        // Tag for sticky class roots in the binary form; it must stay unique.
        return 5;
    }

	public void printDetails(PrintStream ps, PrintOptions options) {
        super.printDetails(ps, "rootStickyClass", options);
    }
}
