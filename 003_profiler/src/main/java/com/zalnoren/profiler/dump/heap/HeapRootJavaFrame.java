package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for object referenced from some Java frame.
 */
public final class HeapRootJavaFrame extends HeapRootBaseFrame {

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
    public HeapRootJavaFrame(HeapRecord record, StackTrace trace, int frameIndex) {
        // The index must already be in the profile's frame order; it is not converted here.
        super(record, trace, frameIndex);
    }

    /**
     * Read a heap stack frame.
     *
     * @param reader
     *                source of the record
     * @param data
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     */
    HeapRootJavaFrame(DataChannel reader, ProfileData data, HeapRecord record) {
        // The frame number is read and reordered by the parent.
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
    HeapRootJavaFrame(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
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
        // Adds the Java-frame prefix to the parent's "(trace, frame)" text.
        return NLSMessages.heapRootJavaFrame + 
            super.describe(contextInfo);
    }

    byte getTag() {
        // Tag for Java frame roots in the binary form; it must differ from the other root tags.
        return 3;
    }

    public void printDetails(PrintStream ps, PrintOptions options) {
        // The title names the detail block; the parent adds the frame and thread columns.
        super.printDetails(ps, "rootJavaFrame", options);
    }
}
