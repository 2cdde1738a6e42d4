package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for objects referenced from a native stack.
 */
public final class HeapRootNativeStack extends HeapRootThreadBase {

	/**
     * Create a native stack root from the values passed during dump creation.
	 * @param record top-level tag of the record the structure was originally
     *                found in
     * @param stackTrace
     *                stack trace of the thread (may be null)
     */
	public HeapRootNativeStack(HeapRecord record, StackTrace stackTrace) {
        // A null trace is allowed; describe then prints the unknown-trace text.
        super(record, stackTrace);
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
    HeapRootNativeStack(DataChannel reader, ProfileData data, HeapRecord record) {
        // The trace is read by the parent; this class adds no fields.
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
    HeapRootNativeStack(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        super(in, version, data, record);
    }

    public String toString() {
        return describe(true);
    }

	public String describe(boolean contextInfo) {
		// Adds the native-stack prefix to the parent's "(summary)" text.
		return NLSMessages.heapRootNativeStack + super.describe(contextInfo);
	}

    byte getTag() {
        // Tag for native stack roots in the binary form; it must stay unique.
        return 4;
    }

	public void printDetails(PrintStream ps, PrintOptions options) {
		// The parent adds the thread column in front.
		super.printDetails(ps, "rootNativeStack", options);
	}
}
