package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for externally referenced objects in JNI method frames.
 */
public final class HeapRootJniLocal extends HeapRootBaseFrame {

	/**
     * Create a stack frame from the values passed during dump creation.
     *
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     * @param trace
     *                stack trace of java thread that created the frame
     * @param frameIndex
     *                index of the relevant java stack frame
     */
	public HeapRootJniLocal(HeapRecord record, StackTrace trace, int frameIndex) {
        // The frame index is stored without reordering.
        super(record, trace, frameIndex);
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
    HeapRootJniLocal(DataChannel reader, ProfileData data, HeapRecord record) {
        // The frame number is converted by the parent's reordering logic.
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
    HeapRootJniLocal(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        super(in, version, data, record);
    }

    /**
	 * Print the frame information on one line.
	 * @see HeapRoot#toString()
     */
	public String toString() {
        return describe(true);
    }

    public String describe(boolean contextInfo) {
        // Adds the JNI-local prefix to the parent's "(trace, frame)" text.
        return NLSMessages.heapRootJniLocal +
            super.describe(contextInfo);
    }

	byte getTag() {
        // Tag for JNI local roots in the binary form; it must stay unique.
        return 2;
    }

	public void printDetails(PrintStream ps, PrintOptions options) {
        // The parent adds the frame number and thread columns.
        super.printDetails(ps, "rootJNILocal", options);
    }
}
